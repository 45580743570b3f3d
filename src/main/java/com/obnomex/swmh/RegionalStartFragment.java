/*
 * Lets the user pick a region from a sorted list. Choosing a row stores the region in PNPApp and
 * triggers onRegionChanged. It also switches the header to a chosen state with the region's image
 * and a confirm button that removes this fragment. On resume without a stored region, the screen
 * returns to its unchosen state.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnomex.p4p.model.Region;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.List;

public class RegionalStartFragment extends PNPFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    public static final String TAG5 = "RegionalStartFragment";

    protected View titleView, subtitleView, chosenTitleView;
    protected ListView regionList;
    protected View confirmButton;
    RegionListAdapter regionAdapter;
    protected ImageView titleImage;
    protected Region selectedRegion;

    protected List<Region> regions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View ret = inflater.inflate(R.layout.regional_start_fragment, container, false);

        confirmButton = ret.findViewById(R.id.regionStartConfirmBtn);
        confirmButton.setOnClickListener(this);

        regionList = (ListView) ret.findViewById(R.id.regionalStartList);

        // The app's regions are copied before sorting, so ordering them with Region.COMPARATOR
        // does not reorder the list PNPApp returned.
        regions = new ArrayList<>(PNPApp.getInstance().getRegions());
        java.util.Collections.sort(regions, Region.COMPARATOR);
        regionAdapter = new RegionListAdapter(this, regions);
        regionList.setAdapter(regionAdapter);
        regionList.setOnItemClickListener(this);

        titleView = ret.findViewById(R.id.regionalStartTitle);
        subtitleView = ret.findViewById(R.id.regionalStartSubTitle);
        chosenTitleView = ret.findViewById(R.id.regionalChosenTitle);

        titleImage = (ImageView) ret.findViewById(R.id.regionalTitleImage);

        return ret;
    }

    @Override
    public void onClick(View view) {

        if(view == confirmButton){
            //close fragment
            getActivity().getSupportFragmentManager().a().a(this).b();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> items, View view, int pos, long id) {

        // The region comes from the row view's tag, so the adapter must tag every row with a
        // RegionViewHolder; a missing or different tag fails here.
        RegionViewHolder selectedViewHolder = (RegionViewHolder) view.getTag();
        selectedRegion = selectedViewHolder.region;
        titleImage.setImageResource(PNPApp.getInstance().getRegionImage(selectedRegion));
        setChosenMode(true);

        // The choice is stored before onRegionChanged runs, and the adapter is refreshed last so
        // its rows redraw after the selection has changed.
        PNPApp.getInstance().setSelectedRegion(selectedRegion);

        PNPApp.getInstance().onRegionChanged();

        regionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets only when PNPApp holds no region, and clears the list choices too; with a stored
        // region the current views are left as they are.
        if(null==PNPApp.getInstance().getSelectedRegion()) {
            setChosenMode(false);
            regionList.clearChoices();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so the layout does not shift; invisible
     * views receive no clicks, so the confirm button cannot be tapped in unchosen mode.
     */
    private void setChosenMode(boolean chosen){
        if(chosen){
            titleView.setVisibility(View.INVISIBLE);
            subtitleView.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            chosenTitleView.setVisibility(View.VISIBLE);
            titleImage.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            chosenTitleView.setVisibility(View.INVISIBLE);
            titleImage.setVisibility(View.INVISIBLE);
        }
    }
}
