/*
 * Lays out two groups of PDF documents, beilagen and prospekte, in a GridLayout with a full-width
 * header row above each group. onCreateView reads the area widths and column counts from resources
 * and inflates both headers. setSupplements then picks the column counts and calls buildGrid,
 * which fills rows from left to right. A beilage cell spans prospekteColumnCountPerBeilage grid
 * columns and a prospekt cell spans one, so both groups share one grid width. setSupplements uses
 * the views created in onCreateView, so it must run after the view exists.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obnomex.p4p.model.PdfDoc;

import de.tortador.pnpdigital.R;

public class SupplementsFragment extends PNPFragment {

    /**
     * Pixel widths from dimension resources; on tablets setSupplements copies one of them into
     * selectedWidth.
     */
    protected int beilagenAreaWidth, prospekteAreaWidth;
    protected int beilagenColumnCount;
    protected int prospekteColumnCountPerBeilage;
    protected int beilagenColumns, prospekteColumns;
    protected TextView beilagenHeader, prospekteHeader;

    protected Supplements supplements;
    protected int selectedWidth;
    protected ScrollView gridScroll;
    protected GridLayout gridLayout;
    protected View rootView;

    /**
     * The row index li grows by one for each header and each filled row, and ci advances by the
     * cells placed in a row. Example with beilagenColumns 2 and prospekteColumnCountPerBeilage 2,
     * giving 4 grid columns, plus 3 beilagen and 5 prospekte: row 0 is a header, row 1 holds
     * beilagen at columns 0 and 2, row 2 one beilage at column 0, row 3 a header, row 4 prospekte
     * at columns 0 to 3, and row 5 the last prospekt at column 0.
     */
    private void buildGrid() {
        // each beilage spans several prospekt columns
        int pgc = prospekteColumnCountPerBeilage, li = 0;
        // Set before the headers are added, because their span reads getColumnCount.
        gridLayout.setColumnCount(prospekteColumns);
        if (supplements.getBeilagenCount() > 0) {
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams(GridLayout.spec(li, 1), GridLayout.spec(0, gridLayout.getColumnCount()));
            gridLayout.addView(beilagenHeader, gp);
            li++;
            for (int ci = 0; ci < supplements.getBeilagenCount();) {
                int ci2 = 0;
                // Stops at the end of the list or after beilagenColumns cells, so the last row may
                // be only partly filled.
                while (supplements.getBeilagenCount() > ci + ci2 && ci2 < beilagenColumns) {
                    int obg = ci2 * pgc;
                    gp = new GridLayout.LayoutParams(GridLayout.spec(li, 1), GridLayout.spec(obg, pgc));
                    PdfDoc pdf = (PdfDoc) supplements.getBeilagen().get(ci2 + ci);
                    gridLayout.addView(new BeilageItem(this, pdf).view, gp);
                    ci2++;
                }
                ci += ci2;
                li++;
            }
        }
        // From here on every cell spans a single column.
        pgc = 1;
        if (supplements.getProspekteCount() > 0) {
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams(GridLayout.spec(li, 1), GridLayout.spec(0, gridLayout.getColumnCount()));
            gridLayout.addView(prospekteHeader, gp);
            li++;
            for (int ci = 0; ci < supplements.getProspekteCount();) {
                int ci2 = 0;
                while (supplements.getProspekteCount() > ci + ci2 && ci2 < prospekteColumns) {
                    int obg = ci2 * pgc;
                    gp = new GridLayout.LayoutParams(GridLayout.spec(li, 1), GridLayout.spec(obg, pgc));
                    PdfDoc pdf = (PdfDoc) supplements.getProspekte().get(ci2 + ci);
                    gridLayout.addView(new ProspektItem(this, pdf).view, gp);
                    ci2++;
                }
                ci += ci2;
                li++;
            }
        }
    }

    public final void setSupplements(Supplements supplements) {
        this.supplements = supplements;
        // Null or empty supplements are stored but leave the existing grid untouched.
        if (supplements != null && supplements.hasItems()) {
            // Clearing first also detaches both reused header views; Android refuses to add a view
            // that still has a parent.
            gridLayout.removeAllViews();

            // Zero or one beilage gets the singular header text, more get the plural.
            beilagenHeader.setText(this.supplements.getBeilagenCount() <= 1 ? R.string.suppBeilagenHeaderSingle : R.string.suppBeilagenHeaderPlural);
            // Phones always take the resource column count and leave selectedWidth and the scroll
            // position unchanged.
            if (PNPApp.getInstance().isPhone()) {
                beilagenColumns = beilagenColumnCount;
                prospekteColumns = beilagenColumns * prospekteColumnCountPerBeilage;
            } else {
                gridScroll.scrollTo(0, 0);
                // few supplements fit into the narrow single-column area
                if (this.supplements.getBeilagenCount() == 1 || beilagenColumnCount == 1
                        || this.supplements.getBeilagenCount() <= 1 && (prospekteColumnCountPerBeilage == 1 ? this.supplements.getProspekteCount() == 1 : this.supplements.getProspekteCount() <= 2)) {
                    // Example: no beilagen and two prospekte, with two prospekt columns per
                    // beilage, take this branch, giving 1 beilage column, 2 prospekt columns and
                    // beilagenAreaWidth.
                    beilagenColumns = 1;
                    prospekteColumns = beilagenColumns * prospekteColumnCountPerBeilage;
                    selectedWidth = beilagenAreaWidth;
                } else {
                    beilagenColumns = beilagenColumnCount;
                    prospekteColumns = beilagenColumns * prospekteColumnCountPerBeilage;
                    selectedWidth = prospekteAreaWidth;
                }
            }
            buildGrid();
        }
    }

    public final int getAreaWidth() {
        // Chooses the width by orientation alone, independent of selectedWidth.
        return PNPApp.getInstance().isPortrait() ? beilagenAreaWidth : prospekteAreaWidth;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.supplement_fragment, container, false);
        gridScroll = (ScrollView) v.findViewById(R.id.suppGridScroll);
        gridLayout = (GridLayout) v.findViewById(R.id.suppGridLayout);

        beilagenAreaWidth = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth);
        prospekteAreaWidth = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth2);
        beilagenColumnCount = getResources().getInteger(R.integer.homeSuplBeilageColumnCount);
        prospekteColumnCountPerBeilage = getResources().getInteger(R.integer.homeSuplProspekteColumnCountPerBeilage);
        // Inflated without a parent so buildGrid can add them to the grid with its own layout
        // params.
        beilagenHeader = (TextView) (inflater.inflate(R.layout.supplement_header, null));
        prospekteHeader = (TextView) (inflater.inflate(R.layout.supplement_header, null));
        // Only the prospekte header text is fixed here; the beilagen header text depends on the
        // count and is set in setSupplements.
        prospekteHeader.setText(R.string.suppProspekteHeader);

        rootView = v;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
