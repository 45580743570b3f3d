/*
 * Shows the reader's raw pages as a grid of thumbnails and returns the tapped page to the caller
 * as a result code. onCreate takes the page list, the title formats and the reader instance from
 * PdfReaderActivity, then binds IndexAdapter and scrolls to the current page. Thumbnails come from
 * the reader's tile manager, and each cell's holder takes tiles that arrive later. In PPD mode, a
 * receiver registered in onStart redraws the whole grid when a page PDF becomes ready, and onStop
 * unregisters it.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.TileManager;

import de.tortador.pnpdigital.R;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PagePdfReadyListener{
	
	/**
	 * Indexed by grid position, and getCount returns its length.
	 */
	protected PdfPageItem pages[];
	protected String singlePageFormat;
	protected String doublePageFormat;
	
	// taken once from the PdfReaderActivity
	private PdfReaderActivity reader;
	protected GridView gridView;
	IndexAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_reader_index_activity);
		// Must be non-null here, since its strings and pages are read right away.
		reader = PdfReaderActivity.get();
		singlePageFormat  = reader.getString(R.string.pdf_singlePageFormat);
		doublePageFormat  = reader.getString(R.string.pdf_doublePageFormat);
		pages = reader.getAllPdfRawPages();
		gridView = (GridView) findViewById(R.id.pdfIndexGrid);
		adapter = new IndexAdapter();
		gridView.setAdapter(adapter);
		// Scrolls to the first current raw page index held by the base activity.
		gridView.setSelection(mCurrRawPagesIdx[0]);
		gridView.setOnItemClickListener(this);
	}
	
	public void finishWithAnimation(){
		finish();
		// Called after finish so the exit animation applies; 0 means no animation for the activity
		// coming back.
		overridePendingTransition(0, R.anim.slide_out);
	}
	
	public void layoutCloseIndex(View sender){
		// RESULT_CANCELED (0) tells the caller no page was picked.
		setResult(RESULT_CANCELED);
		finishWithAnimation();
	}
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finishWithAnimation();
	}

	/**
	 * Position 0 gives result 1, so the first page never collides with RESULT_CANCELED.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// result code carries the selected position, offset by one
		setResult(position+1);
		finishWithAnimation(); 
	}
	
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	@Override
	protected void onStart() {
		super.onStart();
		// listen for changes in the PPD state to update the grid
		if(isPPDMode()){
			// Kept in a field so onStop can unregister it.
			ppdReceiver = PdfPPDService.registerPageReceiver(this, getPdfDir(), this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(ppdReceiver!=null){
			unregisterReceiver(ppdReceiver);
		}
	}

	/**
	 * The arguments are ignored. runOnUiThread makes the adapter refresh happen on the UI thread.
	 */
	@Override
	public void ppdPagePdfReady(int pdfIdx, int pageIdx, boolean[] isPdfReady) {
		// just trigger a data change on all Rows of this grid-view
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}				
			}});		
	}
	
	/**
	 * getView reassigns page each time the cell is recycled.
	 */
	protected class PdfIndexItemHolder implements PageStateListener {
		View coverContainer;
		ImageView cover;
		TextView title;
		PdfPageItem page;
		View bookmark;
		
		public PdfIndexItemHolder(View convertView) {
			super();
			title = (TextView) convertView.findViewById(R.id.pdfIndexItemTitleText);
			cover = (ImageView) convertView.findViewById(R.id.pdfIndexCoverImageView);
			bookmark = (View) convertView.findViewById(R.id.pdfIndexBookmarkMark);
			coverContainer = (View) convertView.findViewById(R.id.pdfIndexCoverContainer);			
		}

		@Override
		public void onPageStateChanged(final TileManager.TileResult tileResult, boolean isPdf) {
			// Drops a tile that was requested for a page this recycled cell no longer shows.
			if(page.getPageIdx() == tileResult.pageIdx){
				if(tileResult.getBitmap()!=null){
					// Posting makes the bitmap get set on the UI thread.
					cover.post(new Runnable(){
						@Override
						public void run() {
							cover.setImageBitmap(tileResult.getBitmap());							
						}});
				}
			}
		}
	}	
	
	protected class IndexAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object getItem(int position) {
			// Clicks use only the position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled view; the holder rides along as the tag.
			if(convertView==null){
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				convertView = inflater.inflate(R.layout.pdf_index_item, parent,false);
				convertView.setTag(new PdfIndexItemHolder(convertView));
			}
			PdfIndexItemHolder holder = (PdfIndexItemHolder) convertView.getTag();
			PdfPageItem page = pages[position];
			holder.page = page;
			if(PdfReaderActivity.get().hasBookmark(page)){
				holder.bookmark.setVisibility(View.VISIBLE);
			}else{
				holder.bookmark.setVisibility(View.INVISIBLE);
			}
			
			// current page marking
			boolean currentPage = false;
			// Up to two current indexes, as for a double spread, are compared with the page index,
			// not the position.
			if(mCurrRawPagesIdx !=null){
				if(mCurrRawPagesIdx[0] == page.getPageIdx())
					currentPage = true;
				else if(mCurrRawPagesIdx.length>1 && mCurrRawPagesIdx[1] == page.getPageIdx())
					currentPage = true;
			}
			if(currentPage){
				holder.coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
			}else{
				// 0 is transparent, which clears a mark left on a recycled cell.
				holder.coverContainer.setBackgroundColor(0);
			}

			// title
			String s = "";
			int[] pageNos = page.getLogicalPageNos();
			// For example, one logical number uses singlePageFormat; otherwise the first two
			// numbers use doublePageFormat.
			if(pageNos.length == 1){
				s = String.format(singlePageFormat, pageNos[0]);
			}else{
				s = String.format(doublePageFormat, pageNos[0], pageNos[1]);
			}
			holder.title.setText(s);
			
			// cover
			TileManager.TileResult tile = PdfReaderActivity.get().getTileManager().getTile(position, holder);
			final ImageView coverView = holder.cover;
			if(tile!=null && tile.getBitmap()!=null){
				coverView.setImageBitmap(tile.getBitmap());
			}else{
				coverView.setImageBitmap(null);
			}		
			return convertView;
		}
		
	}

}
