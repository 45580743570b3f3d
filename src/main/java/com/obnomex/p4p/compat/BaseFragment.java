package com.obnomex.p4p.compat;

/**
 * Base fragment of the app's fragments (P4PFragment); the same as CompatFragment.
 */
public class BaseFragment
    extends CompatFragment {
}
