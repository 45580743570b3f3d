/*
 * Makes a group of views act as mutually exclusive options, with each view's activated state
 * marking the selection. The constructor installs this object as every view's click listener. A
 * click asks the optional listener whether to switch, while select() switches from code and only
 * informs the listener.
 */
package com.obnomex.uilib;

import android.view.View;

public class ExclusiveSwitch implements View.OnClickListener {

    protected View[] options;
    protected OnSwitchListener listener;

    /**
     * The boolean return works as a veto only for clicks; select() ignores it.
     */
    public interface OnSwitchListener {
        boolean onSwitch( ExclusiveSwitch exclSwitch, int toIndex, int fromIndex );
    }

    public void select( int which, boolean fireListener ) {
        // Stays -1 when no option is activated, and the listener then receives -1 as fromIndex.
        int actI = -1;
        for(int i=0; i < options.length; i++)
            if( options[i].isActivated() ) {
                actI = i;
                break;
            }
        for( int i=0; i < options.length; i++) {
            options[i].setActivated( i == which );
        }

        if( fireListener && listener != null )
            listener.onSwitch( this, which, actI );
    }

    public ExclusiveSwitch( int initialIndex, View... optionViews) {
        options = new View[optionViews.length];
        for( int i=0; i < optionViews.length; i++ ) {
            options[i] = optionViews[i];
            if( optionViews[i] == null )
                throw new IllegalArgumentException("SwitchExcl: optionView["+i+"] is NULL!");
            options[i].setOnClickListener( this );
            // An out-of-range initialIndex leaves every option unactivated.
            options[i].setActivated( i==initialIndex );
        }
    }

    public void setListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int which = -1;
        int wasDown = -1;
        for( int i=0; i < options.length; i++) {
            if( options[i] == v )
                which = i;
            if( options[i].isActivated() )
                wasDown = i;
        }
        boolean ok;
        try {

            // The listener is asked only when one is set and the click changes the selection, so
            // clicking option 2 while 2 is active gives ok=true without a call.
            ok = !(listener != null && which != wasDown) || listener.onSwitch(this, which, wasDown);
            if( ok ) for( int i=0; i < options.length; i++) {
                options[i].setActivated( i == which );
            }
        }
        catch(Throwable t) { t.printStackTrace(); }
    }
}
