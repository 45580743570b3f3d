/*
 * Runs the first-start screen for choosing a region from a name-sorted copy of the app's search
 * groups. A tap selects the region, saves its short name under "selectedRegionCode", reloads the
 * main documents and switches the header from the prompt to the chosen view with a confirm button.
 * Confirming hands control to the main activity. On resume with no region code stored, the header
 * returns to the prompt.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.ProductGroup;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegionStartFragment extends BaseDocFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected View confirmButton;
	protected ListView listView;
	RegionListAdapter adapter;
	protected List<ProductGroup> regions;
	protected ProductGroup selectedRegion;
	protected View titleView;
	protected ImageView titleImage;
	protected View subtitleView;
	protected View chosenTitleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.regional_start_fragment, container, false);
		confirmButton = v.findViewById(R.id.regionStartConfirmBtn);
		confirmButton.setOnClickListener(this);
		listView = (ListView) v.findViewById(R.id.regionalStartList);
		// Copying keeps the sort from reordering the list held by PNPApp.
		regions = new ArrayList<ProductGroup>(PNPApp.getInstance2().searchGroups);
		Collections.sort(regions, ProductGroup.NAME_ORDER);
		adapter = new RegionListAdapter(regions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		titleView=v.findViewById(R.id.regionalStartTitle);
		subtitleView=v.findViewById(R.id.regionalStartSubTitle);
		chosenTitleView=v.findViewById(R.id.regionalChosenTitle);
		titleImage = (ImageView) v.findViewById(R.id.regionalTitleImage);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		// The tag is the holder set in getView, which carries the region of the tapped row.
		RegionViewHolder vh = (RegionViewHolder) view.getTag();
		selectedRegion = vh.region;
		titleImage.setImageResource(PNPApp.getInstance2().getGroupPosition(selectedRegion));
		// Shows the chosen-region header and the confirm button in place of the prompt.
		setSelectionVisible(true);
		// persist the chosen region
		try {
			// Unlike the dialog, the region is saved on every tap, before any confirm. A failed
			// write is swallowed.
			App.getPreferencesEditor().putString("selectedRegionCode", selectedRegion.getShortName()).commit();
		} catch (Exception e) {
		}
		PNPApp.getInstance2().reloadMainDocs();
		// Redrawing moves the selected mark to the tapped row.
		adapter.notifyDataSetChanged();
	}

	/**
	 * true swaps the title and subtitle for the confirm button, chosen title and region image;
	 * false does the reverse.
	 */
	private void setSelectionVisible(boolean v) {
		if(v) {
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

	@Override
	public void onClick(View v) {
		if(v==confirmButton) {
			// Only the confirm button is handled; the main activity decides what follows.
			getMainActivity().confirmRegionStart();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a stored region code, the screen returns to its prompt state and clears any list
		// selection.
		if((PNPApp.getInstance2().getSelectedRegionCode())==null) {
			setSelectionVisible(false);
			listView.clearChoices();
		}

	}

	class RegionViewHolder {
		ProductGroup region;
		TextView nameText;
		View selectedMark;

		public RegionViewHolder(View v) {
			nameText = (TextView) v.findViewById(R.id.regionNameText);
			selectedMark = v.findViewById(R.id.regionSelectedMark);
		}
	}

	class RegionListAdapter extends BaseAdapter {

		List<ProductGroup> regions;

		public RegionListAdapter(List<ProductGroup> regions) {
			super();
			this.regions = regions;
		}

		@Override
		public int getCount() {
			return regions.size();
		}

		@Override
		public Object getItem(int position) {
			return regions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item, parent, false);
				convertView.setTag(new RegionViewHolder(convertView));
			}

			RegionViewHolder vh = (RegionViewHolder) convertView.getTag();
			ProductGroup region = regions.get(position);
			vh.region = region;
			vh.nameText.setText(region.getGroupName());
			// Regions are compared by identity. selectedRegion is null until the first tap, so at
			// first no row is marked.
			vh.selectedMark.setVisibility(region ==selectedRegion ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}

	}

}
