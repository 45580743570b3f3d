/*
 * Shows the downloadable archives in a grid, drives app initialization, and reacts to taps on
 * archive cells. On each resume it subscribes to "evAppInitDone" and may start initialization with
 * a progress indicator; handleInitResult then either opens a start document, shows an error
 * dialog, or fills the grid. A tap acts on the cell's download status: 0 starts a download, 3
 * opens the archive or re-downloads it when an update is needed. A long press on a status-3
 * archive opens a dialog with two zoom checkboxes whose state lives in fields shared with the
 * dialog listeners.
 */
package com.obnomex.pdftest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResultListener;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.TaskResult;
import com.obnomex.p4p.model.AppInitData;
import com.obnomex.p4p.model.Archive;
import com.obnomex.p4p.model.ArchiveEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment implements DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, com.obnomex.events.EventListener, InitResultListener {

	@SuppressLint("SimpleDateFormat")
	static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	List<ArchiveEntry> archives;

	String pageFormat  = null;

	GridView gridView;

	ArchiveSelectionMode selectionMode;
	ArchiveAdapter adapter;

	View loadingView;
	View errorView;
	View retryView;

	ProgressDialog progressDialog;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.archive_fragment, container, false);

		pageFormat = "%1$s / %2$s";

		gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		


		loadingView = view.findViewById(R.id.loading_view);
		errorView = view.findViewById(R.id.error_view);
		retryView = view.findViewById(R.id.retry_view);

		View[] errorAndRetryViews = { retryView, errorView };
		View[] loadingViews = { loadingView };

		// Indeterminate and not cancelable; whenever it is dismissed, onDismiss reloads the
		// archive list. The same dialog is handed to the selection mode.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.progress_message));
		progressDialog.setOnDismissListener(this);

		selectionMode = new ArchiveSelectionMode(this, loadingView,
				errorView, retryView, errorAndRetryViews, loadingViews,
				getText(R.string.selection_text), progressDialog);

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		loadArchives();
	}

	/**
	 * Each call fetches the archives for the configured group with the app's filter and builds a
	 * fresh adapter, so the grid always shows the latest list.
	 */
	private void loadArchives() {

		/*
		 * Loadind data
		 */
		archives = App.getInstance()
				.getArchiveManager().getArchives(
						App.getInstance().getConfig().getGroup(), false,
						App.getInstance().getArchiveFilter());

		adapter = new ArchiveAdapter(this, archives);
		gridView.setAdapter(adapter);
	}




	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Relies on every grid cell carrying an ArchiveViewHolder as its tag.
		ArchiveViewHolder viewHolder = (ArchiveViewHolder) view.getTag();
		if (selectionMode.isActive()) {
			// In selection mode, archives with download status 0 cannot be toggled.
			if (viewHolder.download.getStatus() != 0)
				selectionMode.toggle(viewHolder.archive);
		} else {
			int downloadStatus = viewHolder.download.getStatus();
			// Status 0 starts a download and status 3 opens the archive; any other status only
			// leads to the redraw below.
			if (downloadStatus == 0) {
				Log.i("PDF_DOWNLOAD", viewHolder.download.getUrl());
				App.getInstance().download(viewHolder.archive);

			} else if (downloadStatus == 3) {
				if (viewHolder.archive.needsUpdate()) {
					// When an update is needed, the stored archive is deleted and its download
					// state reset before downloading again, rather than opening the stale copy.
					App.getInstance().getArchiveManager().deleteArchive(viewHolder.archive);
					viewHolder.download.reset();
					App.getInstance().download(viewHolder.archive);

				} else {
					((PdfTestActivity) getActivity()).openArchive(
							viewHolder.archive, 0, false,
							viewHolder.archive
									.getMetadata()
									.getZoomSettings()
									.isPortrait50Zoom(),
							viewHolder.archive
									.getMetadata()
									.getZoomSettings()
									.isLandscape50Zoom());
				}
			}
		}
		// Redraws every cell so status and selection changes show up immediately.
		gridView.invalidateViews();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses are not handled while selecting, and only status-3 archives get the zoom
		// dialog.
		if (selectionMode.isActive())
			return false;
		ArchiveViewHolder viewHolder = (ArchiveViewHolder) view.getTag();
		if (viewHolder.download.getStatus() == 3) {
			// The archive's stored zoom settings seed the checkboxes; toggling changes only these
			// fields, never the archive's metadata.
			selectedArchive = viewHolder.archive;
			portrait50Zoom = selectedArchive.getMetadata().getZoomSettings().isPortrait50Zoom();
			landscape50Zoom = selectedArchive.getMetadata().getZoomSettings().isLandscape50Zoom();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMultiChoiceItems(new CharSequence[] {
					"pdfPortrait50zoom", "pdfLandscape50zoom" },
					new boolean[] { portrait50Zoom, landscape50Zoom },
					zoomChoiceListener);
			builder.setPositiveButton("Open", openClickListener);

			builder.create().show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shared state between onItemLongClick and the two dialog listeners; it holds the values of
	 * the most recent long press.
	 */
	Archive selectedArchive = null;

	boolean portrait50Zoom;
	boolean landscape50Zoom;

	/**
	 * Opens at page 0 using whatever zoom flags the checkboxes left in the fields.
	 */
	DialogInterface.OnClickListener openClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			((PdfTestActivity) getActivity()).openArchive(
					selectedArchive, 0, false, portrait50Zoom,
					landscape50Zoom);
		}
	};

	DialogInterface.OnMultiChoiceClickListener zoomChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			// Index 0 is the portrait checkbox; every other index is treated as landscape.
			if (which == 0)
				portrait50Zoom = isChecked;
			else
				landscape50Zoom = isChecked;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App app = App.getInstance();
        P4PActivity pdfTestActivity = (P4PActivity) getActivity();
        // Application setup runs once per fragment creation, ahead of the initialization that
        // onResume starts.
        app.setup();


	}


	/*
	 * Receive application initialization
	 */
	@Override
	public final boolean onEvent(String eventName, Object data) {
		// Events arriving while detached are ignored, since getActivity would be null.
		if (!isAdded()) {
			return false;
		}
		if (eventName.equals("evAppInitDone")) {
			handleInitResult((TaskResult) data);
			// Reports whether the fragment is still attached after handling the result.
			return isAdded();
		}
		return false;
	}

	@Override
	public final void handleInitResult(TaskResult result) {
		// handle result of initialization
        PdfTestActivity pdfTestActivity = (PdfTestActivity) getActivity();
        // Hides the progress indicator shown by onResume when initialization started.
        pdfTestActivity.hideProgress();

		// Code 100 opens the initial archive and page from the init data; -1 and -1000 show
		// dialogs whose buttons do nothing beyond closing; any other code loads the archive list.
		if (result.getCode() == 100) {
            AppInitData initData = result.getInitData();
            PdfTestActivity pdfTestActivity1 = (PdfTestActivity) getActivity();
            pdfTestActivity1.openStartDocument(null, initData.getInitialArchive(),
					initData.getInitialPage());
		} else if (result.getCode() == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getText(R.string.init_error_message)
					.toString());
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			builder.create().show();
		} else if (result.getCode() == -1000) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.no_internet_message);
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			builder.create().show();

		} else {
			loadArchives();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		com.obnomex.events.EventBus.register("evAppInitDone", this);
		// Progress is shown and the archive manager reloaded only when startInit reports that
		// initialization began; the outcome arrives later through the "evAppInitDone" event.
		if (App.getInstance().startInit(false)) {
			if (App.getInstance().getArchiveManager() != null)
				App.getInstance().getArchiveManager().reload();
            PdfTestActivity pdfTestActivity = (PdfTestActivity) getActivity();
            pdfTestActivity.showProgress();
		}

	}

}
