/*
 * Holds two paints for cells: a 3-pixel outline stroke and a fill that also strokes, with colours
 * left unset here.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Paint;

public class CellPaints {

    protected Paint strokePaint;
    protected Paint fillPaint;

    public CellPaints() {
        super();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
}
