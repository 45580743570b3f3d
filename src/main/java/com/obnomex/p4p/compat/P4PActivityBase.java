package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the app's screens (P4PActivity).
 */
public class P4PActivityBase
    extends AppCompatActivity {
}
