package com.obnomex.p4p.compat;

import androidx.fragment.app.t;

/**
 * Declares nothing of its own; all behaviour comes from the superclass t.
 */
public class CompatFragment
    extends t {
}
