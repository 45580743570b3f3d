package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/**
 * Declares nothing of its own; all behaviour comes from the superclass Fragment.
 */
public class CompatFragment
    extends Fragment {
}
