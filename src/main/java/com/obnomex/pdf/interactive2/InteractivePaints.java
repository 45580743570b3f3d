/*
 * Holds the paints and drawing state used by PageObjects.drawObjects: fills for the selected cell
 * and related cells, a centred paint for cell text, a bold monospace paint for direction arrows, a
 * badge fill and badge text paint, and the localized activation hint. The manager writes
 * selectedCell and selectedDirection here. drawObjects changes the size or colour of numberPaint,
 * arrowPaint and badgeTextPaint on each draw, so those values hold only the last setting.
 */
package com.obnomex.pdf.interactive2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.pdf.crossword.Crossword;

import de.tortador.pnpdigital.R;

public class InteractivePaints {
    protected Paint cellFillPaint;
    protected Paint selectedFillPaint;
    protected Paint numberPaint;
    protected Paint arrowPaint;
    protected Paint badgePaint;
    protected Paint badgeTextPaint;
    protected Crossword.Cell selectedCell;
    protected Crossword.Direction selectedDirection;
    /**
     * One rectangle shared by every badge draw; drawObjects sets its bounds before each use.
     */
    protected RectF hintRect = new RectF();

    protected String hintText;

    public InteractivePaints(Context ctx) {
        super();
        selectedFillPaint = new Paint();
        selectedFillPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        selectedFillPaint.setColor(1291911167);

        cellFillPaint = new Paint();
        cellFillPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        cellFillPaint.setColor(0x1A000000);

        // No text size is set here because drawObjects sets it per cell from the cell height.
        numberPaint = new Paint();
        numberPaint.setColor(-16777216);
        numberPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        // With centred alignment, the x passed to drawText is the horizontal centre, which is why
        // callers pass the cell's centre x.
        numberPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        numberPaint.setAntiAlias(true);

        arrowPaint = new Paint();
        arrowPaint.setColor(-16777216);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setTextAlign(Paint.Align.CENTER);
        arrowPaint.setAntiAlias(true);
        Typeface tp = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        arrowPaint.setTypeface(tp);

        badgePaint = new Paint();
        badgePaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        badgePaint.setColor(-2147483648);
        badgePaint.setAntiAlias(true);

        badgeTextPaint = new Paint();
        badgeTextPaint.setColor(-1);
        badgeTextPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        badgeTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        badgeTextPaint.setAntiAlias(true);

        // The hint text is read from resources once, when the paints are built.
        hintText = ctx.getText(R.string.interactiveObjectActivationHint).toString();
    }
}
