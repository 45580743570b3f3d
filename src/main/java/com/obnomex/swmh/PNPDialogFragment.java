package com.obnomex.swmh;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.P4PDialogFragment;

/**
 * PNP P4PDialogFragment with ablity to set position on screen
 */
public class PNPDialogFragment extends P4PDialogFragment {
    /**
     * Integer.MIN_VALUE marks a value as unset; onResume then keeps the window's own setting for
     * it.
     */
    private int posX = Integer.MIN_VALUE, posY = Integer.MIN_VALUE, gravity = Integer.MIN_VALUE, width = Integer.MIN_VALUE, height = Integer.MIN_VALUE;

    /**
     * Use this to set the dialog position. The values DO NOT represent the top left corner of the dialog, but the point of the screen you want the dialog to be located.
     * Position of the dialog will depend on gravity. For example LEFT|TOP will put the dialog left-up to it's left-up corner at the top left corner of the screen. The size of the dialog is important!
     */
    private void setPosition(int x, int y, int graw) {
        posX = x;
        posY = y;
        // The graw argument is ignored; gravity is reset to unset, so onResume uses LEFT|TOP.
        gravity = Integer.MIN_VALUE;
    }

    public final void setPosY(int y) {
        this.posY = y;
    }

    public final void setPosition(int x, int y) {
        setPosition(x, y, Integer.MIN_VALUE);
    }

    public final void setGravity(int gravity) {
        // The given gravity is applied to the window in onResume.
        this.gravity = gravity;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title-bar
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog d = getDialog();
        if (null != d) {
            d.setCanceledOnTouchOutside(true);

            // With nothing set, the window keeps its default placement.
            if (posX == Integer.MIN_VALUE && posY == Integer.MIN_VALUE && gravity == Integer.MIN_VALUE && width == Integer.MIN_VALUE && height == Integer.MIN_VALUE)
                return;

            // With gravity unset, LEFT|TOP makes x and y offsets from the top-left corner of the
            // screen.
            Window dw = getDialog().getWindow();
            dw.setGravity(gravity == Integer.MIN_VALUE ? Gravity.LEFT | Gravity.TOP : gravity);
            WindowManager.LayoutParams lp = dw.getAttributes();
            lp.x = posX == Integer.MIN_VALUE ? lp.x : posX;
            lp.y = posY == Integer.MIN_VALUE ? lp.y : posY;
            lp.width = width == Integer.MIN_VALUE ? lp.width : width;
            lp.height = height == Integer.MIN_VALUE ? lp.height : height;
            dw.setAttributes(lp);
        }
    }
}
