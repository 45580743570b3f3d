package com.obnomex.pdf.interactive2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Transparent text field that only collects keyboard input for crossword cells. It ignores
 * touches, draws neither text nor foreground, and asks the keyboard not to open a full-screen
 * editor.
 */
class CellEditText extends AppCompatEditText {
    public CellEditText(Context context) {
        super(context, null);
        setBackgroundColor(Color.TRANSPARENT);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves touches unhandled by this view.
        return false;
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }
}
