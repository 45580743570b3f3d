package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Base dialog fragment of the app's dialogs (P4PDialogFragment).
 */
public class BaseDialogFragment
    extends DialogFragment {
}
