/*
 * Shows a dialog click handler that closes the current screen of a push settings view when the
 * in-app switch state reads -1; the controller and state are fixed when the listener is built.
 */
package com.obnomex.swmh;

import android.content.DialogInterface;

import com.obnomex.p4p.push.PushManager;
import com.obnomex.uilib.clouddialog.ViewController;

public final class ControllerClickListener implements DialogInterface.OnClickListener {
   public final SettingsFragment.PushSettingView controller;
   public final PushManager.SwitchesState state;

   @Override
   public final void onClick(DialogInterface di, int i) {
      ViewController viewController = this.controller;
      PushManager.SwitchesState switchesState = this.state;

      try {
         // Only the value -1 leads to the pop; any other state leaves the screen as it is, and an
         // exception thrown here is dropped.
         if (switchesState.getState_INAPP() == -1) {
            viewController.getNavigationController().pop(true);
         }
      } catch (Exception e) {
      }

   }

   public ControllerClickListener(SettingsFragment.PushSettingView controller, PushManager.SwitchesState state) {
      this.controller = controller;
      this.state = state;
   }
}
