/*
 * Lets the user pick a regional from a sorted list and hands the choice to the app singleton,
 * which stores it and is then told the regional changed. onCreate reads the current regional,
 * onCreateView builds the list and the title image, and a row click sets both currentRegion and
 * pendingRegion. On phones a click applies the choice at once and closes the drawer. Otherwise it
 * only previews the title image, and the confirm button applies it, also dismissing the dialog on
 * tablets.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnomex.p4p.model.Regional;

import de.tortador.pnpdigital.R;

import java.util.Collections;
import java.util.List;

public class RegionalsFragment extends PNPDialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    String titlePrefix;

    View confirmButton;
    ListView listView;

    protected ImageView titleImage;

    /**
     * currentRegion drives the title image and pendingRegion is what gets applied; pendingRegion
     * stays null until a row is clicked, so confirming without a choice changes nothing.
     */
    Regional currentRegion, pendingRegion;

    RegionalsAdapter adapter;

    private void applySelectedRegion() {
        if (pendingRegion == null)
            return;
        PNPApp.getInstance().setRegional(pendingRegion);
        PNPApp.getInstance().onRegionalChanged();
    }

    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            applySelectedRegion();
            if (PNPApp.getInstance().isTablet())
                dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frameless Holo light dialog style is set only on tablets; on phones the fragment
        // keeps its default style.
        if (PNPApp.getInstance().isTablet())
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);

        currentRegion = PNPApp.getInstance().getRegional();

        titlePrefix = getString(R.string.regionNamePreffix) + " - ";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.regionals_fragment, container, false);
        // Close, cancel and the close layer get listeners only on tablets; the confirm button is
        // optional in the layout, hence the null check.
        if (PNPApp.getInstance().isTablet()) {
            setClickListenerById(v, R.id.regionalsPopupCloseBtn);
            setClickListenerById(v, R.id.regionalsPopupCancelBtn);
            setClickListenerById(v, R.id.closeLayer);
        }
        confirmButton = v.findViewById(R.id.regionalsPopupConfirmBtn);
        if (confirmButton != null)
            confirmButton.setOnClickListener(this);
        listView = (ListView) v.findViewById(R.id.regionalsPopupList);

        List<Regional> regionals = PNPApp.getInstance().getRegionals();
        // Sorts the list returned by getRegionals in place with Regional.COMPARATOR before the
        // adapter receives it.
        Collections.sort(regionals, Regional.COMPARATOR);
        listView.setAdapter(adapter = new RegionalsAdapter(this, regionals));
        listView.setOnItemClickListener(this);

        titleImage = (ImageView) v.findViewById(R.id.regionalTitleImage);
        // Without a current regional the title image keeps whatever the layout defines.
        if (currentRegion != null)
            titleImage.setImageResource(PNPApp.getInstance().getRegionalImage(currentRegion));

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row view carries a RegionalViewHolder tag whose regional field identifies the
        // clicked entry.
        RegionalViewHolder vh = (RegionalViewHolder) view.getTag();
        pendingRegion = vh.regional;
        currentRegion = pendingRegion;
        // on phones the selection is applied immediately, otherwise only the title image is updated
        if (PNPApp.getInstance().isPhone()) {
            applySelectedRegion();
            ((MainActivity) getActivity()).closeDrawer();
        } else
            titleImage.setImageResource(PNPApp.getInstance().getRegionalImage(vh.regional));

        // Redraws the rows after the selection fields changed; the adapter was built with this
        // fragment.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any checked rows the ListView kept, each time the fragment resumes.
        listView.clearChoices();
    }
}
