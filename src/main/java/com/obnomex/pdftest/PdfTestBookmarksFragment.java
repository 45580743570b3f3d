/*
 * Lists the user's bookmarks in a grid and opens the bookmarked archive page on tap. Bookmarks are
 * reloaded from the BookmarkManager singleton when the view is created, on every resume and
 * whenever the progress dialog is dismissed. A tap either toggles the bookmark in selection mode
 * or opens the bookmark's archive at its page using that archive's zoom settings.
 */
package com.obnomex.pdftest;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.Archive;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Beinhaltet ein Gridview. Dort werden die Lesezeichen rein geladen.
 *
 */
public class PdfTestBookmarksFragment extends P4PFragment implements DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener {

	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	String title;

	GridView gridView;

	List<com.obnomex.p4p.bookmarks.Bookmark> bookmarks;

	View loadingView;
	View errorView;
	View retryView;

	ProgressDialog progressDialog;
	BookmarkSelectionMode selectionMode;
	BookmarkAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
		title = this.getString(R.string.bookmarks_title);

		gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(this);

		loadingView = view.findViewById(R.id.loading_view);
		errorView = view.findViewById(R.id.error_view);
		retryView = view.findViewById(R.id.retry_view);

		View[] errorAndRetryViews = { retryView, errorView };
		View[] loadingViews = { loadingView };

		// Dismissing this non-cancelable dialog triggers a reload through onDismiss.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.progress_message));
		progressDialog.setOnDismissListener(this);

		selectionMode = new BookmarkSelectionMode(this, loadingView,
				errorView, retryView, errorAndRetryViews, loadingViews,
				getText(R.string.selection_text), progressDialog);

		/*
		 * Loadind data
		 */
		com.obnomex.p4p.bookmarks.BookmarkManager.getInstance().load((com.obnomex.p4p.TaskResult) null);
		// Only the list is filled here; the grid adapter is attached in loadBookmarks, which
		// onResume calls.
		bookmarks = com.obnomex.p4p.bookmarks.BookmarkManager.getInstance().getBookmarks();

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		loadBookmarks();
	}

	/**
	 * Reloads from the manager with no task result, then replaces the adapter so the grid reflects
	 * the current list.
	 */
	private void loadBookmarks() {

		com.obnomex.p4p.bookmarks.BookmarkManager.getInstance().load((com.obnomex.p4p.TaskResult) null);
		bookmarks = com.obnomex.p4p.bookmarks.BookmarkManager.getInstance().getBookmarks();

		adapter = new BookmarkAdapter(this, bookmarks);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();
		// In selection mode a tap only toggles the bookmark and redraws the cells.
		if (selectionMode.isActive()) {
			selectionMode.toggle(holder.bookmark);
			gridView.invalidateViews();
		} else {
			int id2 = holder.bookmark.getArchiveId();
			// The archive is looked up by the bookmark's archive id and opened at the bookmark's
			// page.
			Archive archive = App.getInstance().getArchiveManager().getArchive(id2);
			((PdfTestActivity) getActivity()).openArchive(archive,
					holder.bookmark.getPage(), false, archive.getMetadata()
					.getZoomSettings().isPortrait50Zoom(), archive.getMetadata().getZoomSettings()
							.isLandscape50Zoom());

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up bookmarks that changed while the fragment was hidden.
		loadBookmarks();
	}

}
