/*
 * A frameless dialog fragment that can place its window at an explicit position, gravity and size.
 * The setters only store values, and onResume applies them. Integer.MIN_VALUE marks a value as
 * unset, and unset values leave the window's own attribute alone.
 */
package com.obnomex.swmh;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.P4PDialogFragment;

public class PositionDialog extends P4PDialogFragment {

    private int posX = Integer.MIN_VALUE;

    private int posY = Integer.MIN_VALUE;

    private int gravity = Integer.MIN_VALUE;

    private int width = Integer.MIN_VALUE;

    private int height = Integer.MIN_VALUE;


    /**
     * Clears gravity, so onResume falls back to TOP|LEFT and x, y become offsets from the top-left
     * corner.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.gravity = Integer.MIN_VALUE;
    }

    public MainActivity getMainActivity() {
        // Throws ClassCastException when the host activity is not a MainActivity.
        return (MainActivity) getActivity();
    }

    public void setPosY(int y) {
        this.posY = y;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created for the style to take effect.
        setStyle(STYLE_NO_FRAME, 0);
    }


    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if( dialog != null) {
            dialog.setCanceledOnTouchOutside(true);

            // When nothing is set, the window keeps its default placement.
            if(posX != Integer.MIN_VALUE || posY != Integer.MIN_VALUE || gravity != Integer.MIN_VALUE || width != Integer.MIN_VALUE || height != Integer.MIN_VALUE) {
                Window mWindow = getDialog().getWindow();

                mWindow.setGravity(gravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : gravity);

                WindowManager.LayoutParams attributes = mWindow.getAttributes();

                attributes.x = posX == Integer.MIN_VALUE ? attributes.x : posX;
                attributes.y = posY == Integer.MIN_VALUE ? attributes.y : posY;
                attributes.width = width == Integer.MIN_VALUE ? attributes.width : width;
                attributes.height = height == Integer.MIN_VALUE ? attributes.height : height;


                mWindow.setAttributes(attributes);
            }
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
