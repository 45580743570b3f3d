/*
 * Shows a dialog for picking a region from the app's search groups, sorted by name, with a mark on
 * the chosen one. On tablets a tap saves the region at once and tells the main activity. On phones
 * a tap only updates the title image, and the confirm button saves the region and closes the
 * dialog. Saving writes the region's short name under "selectedRegionCode" and reloads the main
 * documents.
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

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.ProductGroup;

import de.tortador.pnpdigital.R;

import java.util.Collections;
import java.util.List;

public class RegionDialogFragment extends PositionDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	View confirmButton;
	ListView listView;
	RegionPopupAdapter adapter;
	protected ImageView titleImage;
	ProductGroup selectedRegion;
	/**
	 * Set only by a list tap; saveSelectedRegion reads this field, not selectedRegion.
	 */
	ProductGroup pendingRegion;

	public RegionDialogFragment() {

	}

	protected void saveSelectedRegion() {
		try {
			// A failure while writing is swallowed, and reloadMainDocs still runs afterwards.
			App.getPreferencesEditor().putString("selectedRegionCode", pendingRegion.getShortName()).commit();
		} catch (Exception e) {
		}
		PNPApp.getInstance2().reloadMainDocs();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.regionals_fragment, container, false);
		// Only phones get the close, cancel and background-layer dismiss buttons.
		if(PNPApp.getInstance2().isPhone()) {
			addDismissBtn(v, R.id.regionalsPopupCloseBtn);
			addDismissBtn(v, R.id.regionalsPopupCancelBtn);
			addDismissBtn(v, R.id.closeLayer);
		}
		confirmButton = v.findViewById(R.id.regionalsPopupConfirmBtn);
		// The confirm button may be absent from the layout, so the listener is attached only if
		// the view exists.
		if(confirmButton!=null) {
			confirmButton.setOnClickListener(this);
		}
		listView = (ListView) v.findViewById(R.id.regionalsPopupList);
		List<ProductGroup> region = PNPApp.getInstance2().searchGroups;
		// The list held by PNPApp is sorted in place, not copied, so its order changes for other
		// users too.
		Collections.sort(region, ProductGroup.NAME_ORDER);
		adapter = new RegionPopupAdapter(region);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		titleImage = (ImageView) v.findViewById(R.id.regionalTitleImage);
		// The title image shows the region that is selected when the dialog is created, if there
		// is one.
		if(selectedRegion!=null) {
			titleImage.setImageResource(PNPApp.getInstance2().getGroupPosition(selectedRegion));
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		if(v==confirmButton) {
			saveSelectedRegion();
			if (PNPApp.getInstance2().isPhone()) {
				dismiss();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PNPApp.getInstance2().isPhone()) {
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
		}
		selectedRegion = PNPApp.getInstance2().getSelectedGroup();
		getString(R.string.regionNamePreffix);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		// The tag is the holder set in getView, which carries the region of the tapped row.
		RegionPopupViewHolder vh = (RegionPopupViewHolder) view.getTag();
		selectedRegion = pendingRegion = vh.region;
		// On tablets the tap saves the choice at once; on phones it waits for the confirm button.
		if(PNPApp.getInstance2().isTablet2()) {
			saveSelectedRegion();
			getMainActivity().onRegionSelected();
		} else {
			titleImage.setImageResource(PNPApp.getInstance2().getGroupPosition(selectedRegion));
		}
		if(adapter!=null) {
			// Redrawing moves the selected mark to the tapped row.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any list selection left from a previous showing.
		listView.clearChoices();
	}

	class RegionPopupViewHolder {
		ProductGroup region;
		TextView nameText;
		View selectedMark;

		public RegionPopupViewHolder(View v) {
			nameText = (TextView) v.findViewById(R.id.regionNameText);
			selectedMark = v.findViewById(R.id.regionSelectedMark);
		}
	}

	class RegionPopupAdapter extends BaseAdapter {

		List<ProductGroup> regions;

		public RegionPopupAdapter(List<ProductGroup> regions) {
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
				convertView.setTag(new RegionPopupViewHolder(convertView));
			}

			RegionPopupViewHolder vh = (RegionPopupViewHolder) convertView.getTag();
			ProductGroup region = regions.get(position);
			vh.region = region;
			vh.nameText.setText(region.getGroupName());
			// Regions are compared by identity, so only the same ProductGroup object as
			// selectedRegion gets the mark.
			vh.selectedMark.setVisibility(region == selectedRegion ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}

	}

}
