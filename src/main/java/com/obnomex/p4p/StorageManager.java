/*
 * Tracks the app's external storage volumes, keeps the default and primary volume as cached state
 * in a lazily created singleton, and saves the user's chosen primary path in the app preferences.
 * StorageOptionsDialog lets the user pick a volume from radio buttons that carry the volumes as
 * tags. StorageMigrationTask asks how old data should be handled, stops PDF and download work,
 * then on a background executor switches the primary volume and copies or deletes the ".zips"
 * folder, restoring the old primary on low space or cancel. File operation progress arrives as
 * EventBus events and drives a MigrationProgressDialog, and a result dialog follows.
 * StorageStateMonitor shows unmount dialogs for the events that the strict storage lookups post.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOperation;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.PreviewDownloadManager;

import androidx.core.os.EnvironmentCompat;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Class provides access to local storage (SD-Cards) and tracks state of the default and primary storage paths;
 * <p>
 * Handles migration / change of primary storage
 * <p>
 * Visual presentation of on available storage changes
 */
public class StorageManager {

	/**
	 * Wraps the app-specific files directory on one volume, with a display label and an optional
	 * cache directory. Equality and hashing use only the path, so two wrappers for the same
	 * directory count as the same volume.
	 */
	public class StorageVolume {

		/**
		 * May be null, because ContextCompat.getExternalFilesDirs can return null entries for
		 * volumes that are not available.
		 */
		File path;
		/**
		 * Set after construction, by getStorageVolumes or getDefaultStorage; it stays null when no
		 * cache directory on the same volume is found.
		 */
		File cacheDir;
		String label;

		/**
		 * Free bytes are block size times available blocks, e.g. 4096 * 262144 = 1073741824 (1
		 * GiB). Any failure, including a null path, is swallowed and gives -1, which stays
		 * negative after the migration subtracts its margin and so fails the space check.
		 */
		public long getAvailableBytes() {

			try {
				StatFs stat = new StatFs(this.path.getAbsolutePath());
				return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

			} catch (Throwable t) {
			}

			return -1;
		}

		protected StorageVolume(File p, String l) {
			this.path = p;
			this.label = l;
		}

		public File getPath() {
			return this.path;
		}

		/**
		 * Both read and write permission are required; a volume that can only be read is treated
		 * as unusable.
		 */
		public boolean isAccessible() {
			if (this.path == null)
				return false;

			final boolean isAccessible = this.path.canRead() && this.path.canWrite();
			return isAccessible;
		}

		/**
		 * Only the exact MEDIA_MOUNTED state counts, so a read-only mount is reported as not
		 * mounted.
		 */
		public boolean isMounted() {
			if (this.path == null)
				return false;

			return EnvironmentCompat.getStorageState(this.path).equals(android.os.Environment.MEDIA_MOUNTED);
		}

		@Override
		public boolean equals(Object o) {
			// Identity is checked first, so a volume with a null path still equals itself; two
			// distinct volumes with null paths are unequal.
			if (this == o) return true;
			if (o == null || StorageVolume.class != o.getClass()) return false;

			StorageVolume volume = (StorageVolume) o;

			return this.path != null && volume.path != null && this.path.equals(volume.path);
		}

		@Override
		public int hashCode() {
			// Consistent with equals: equal volumes share a non-null path and so the same hash.
			return this.path == null ? 0 : this.path.hashCode();
		}

	}

	/**
	 * Chosen by the user in the migration prompt and passed as the single argument to
	 * StorageMigrationTask.
	 */
	enum MigrationMode {
		LEAVE_OLD_UNTOUCHED,        // just don't touch old data, user will manage old data on his own
		MOVE_OLD_TO_NEW,            // move files to new location and have old storage cleared
		DELETE_OLD                  // just delete what's on old storage, don't touch new
	}

	/**
	 * doInBackground keeps the new primary for the three *_OK values and restores the old one for
	 * the low-space and canceled values; NEW_STORAGE_COULD_NOT_BE_SELECTED never changed the
	 * stored preference.
	 */
	enum MigrationResult {

		MOVE_OK,                                // all files successfully moved to new loc
		DELETE_OK,                              // all files successfully deleted
		LEAVE_OK,                               // nothing happened

		NEW_STORAGE_COULD_NOT_BE_SELECTED,      // failed setting up new primary storage
		MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,  // can't use newly selected storage; not enough space
		CANCELED_CLEAN,                         // canceled by user; no changes to old or new storage
		CANCELED_DIRTY                          // canceled by user; partial data moved to new storage
	}

	/**
	 * Each radio button in the group must be a RadioButton whose tag is a StorageVolume, and the
	 * dialog field must be assigned before the dialog is shown, because onShow reads it.
	 */
	public class StorageOptionsDialog implements OnShowListener, OnCheckedChangeListener {

		protected Context context;
		protected View rootView;
		protected AlertDialog dialog;
		protected Button okButton;
		protected RadioGroup radioGroup;
		protected StorageVolume originalStorage;
		protected StorageVolume selectedStorage;

		public StorageOptionsDialog(Context context) {
			this.context = context;

			// The throwaway FrameLayout supplies layout params for inflation without attaching the
			// view.
			this.rootView = LayoutInflater.from(context).inflate(R.layout.p4pstorage_manager_options_dialog, new FrameLayout(this.context), false);
			// Lets code holding only the inflated view get back to this dialog object.
			this.rootView.setTag(this);

			this.radioGroup = this.rootView.findViewById(R.id.p4pstorageDialogRadioGroup);

			// detect original storage
			this.originalStorage = StorageManager.this.getPrimaryStorage(false);
			// Selection starts equal to the original, which is why onShow disables OK until a
			// different volume is checked.
			this.selectedStorage = this.originalStorage;
		}

		/**
		 * Scans all children instead of trusting checkedId, taking the volume from the checked
		 * button's tag; onShow must have run first, since okButton is set there.
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// detect selected storage
			for (int n = 0; n < group.getChildCount(); n++) {

				final RadioButton ch = (RadioButton) group.getChildAt(n);
				if (ch.isChecked()) {
					this.selectedStorage = (StorageVolume) ch.getTag();
				}
			}

			// With no original storage, any change enables OK; otherwise re-selecting the original
			// volume disables it again.
			this.okButton.setEnabled(this.originalStorage == null || !this.originalStorage.equals(this.selectedStorage));
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// initialize the button when dialog is actually visible

			this.okButton = this.dialog.getButton(Dialog.BUTTON_POSITIVE);
			this.okButton.setEnabled(false);
		}
	}

	/**
	 * AsyncTask used to move files from old storage to new storage
	 *
	 */
	public static class StorageMigrationTask extends P4PAsyncTask2<MigrationMode, Integer, MigrationResult> implements EventListener, Application.ActivityLifecycleCallbacks {

		/**
		 * Current copy or delete operation; created on the background thread and cancelled from
		 * the UI thread through cancelAllChanges.
		 */
		protected FileOperation mFileOp;
		/**
		 * Latest progress snapshot; built from the first event payload, then updated in place, and
		 * reset on resume so the stored payload can be replayed.
		 */
		protected FileOperation.EventData mFOP;
		protected MigrationProgressDialog mProgressDialog;
		protected StorageVolume mOld;
		protected StorageVolume mNew;
		/**
		 * Filled from the operation once start() has counted the files; until then both are 0, so
		 * early messages show a zero size and count.
		 */
		protected long mMigrationDataSize = 0;
		protected int mMigrationFilesCount = 0;
		/**
		 * Volatile because onPostExecute writes it on the UI thread while progress events may read
		 * it on another thread; once set, uiEvent ignores further progress.
		 */
		protected volatile MigrationResult mMigrationStatus = null;

		/**
		 * Weak so the task does not keep an activity alive; replaced on every resume and cleared
		 * when the tracked activity stops.
		 */
		private WeakReference<Activity> mActivity;

		/**
		 * 10 * 1024 * 1024 = 10485760 bytes kept free on the target.
		 */
		private static final long TARGET_STORAGE_SIZE_MARGIN = 10 * 1024 * 1024; // free space kept in reserve on the target storage
		public static final int MAX_PROGRESS = 10000;
		/**
		 * 0 and -1 are sentinels for updateProgress and onProgressUpdate, so a real progress value
		 * of 0 is shown as indeterminate.
		 */
		public static final int INDETERMINATE_PROGRESS = 0;
		public static final int HIDE_PROGRESS = -1;
		/**
		 * Time of the last published real progress, used for throttling.
		 */
		private long mLastProgressUpdate = 0;

		/**
		 * The new primary is stored before any file moves, so work during migration already
		 * resolves to the new volume; on success the DownloadManager is re-initialised on the new
		 * path and listeners are told, and on low space or cancel the old volume is stored again.
		 */
		@Override
		protected final MigrationResult doInBackground(MigrationMode... args) {

			// Only the first argument is read; proceedWithMigration passes exactly one mode.
			final MigrationMode mode = args[0];

			if (!getInstance().setPrimaryStorage(this.mNew)) {
				return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
			}

			final MigrationResult status = p4pStorageRunPrimaryStorageDataMigration(this.mOld, this.mNew, mode);

			switch (status) {
				case MOVE_OK:
				case DELETE_OK:
				case LEAVE_OK:
					DownloadManager.init(App.getInstance().getApplicationContext(), this.mNew.path);
					EventBus.post("evP4PStoragePrimaryStorageChanged", this.mNew);
					break;

				case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
				case CANCELED_CLEAN:
				case CANCELED_DIRTY:
					getInstance().setPrimaryStorage(this.mOld);
					break;
			}

			return status;
		}

		protected String getFormattedMsg(int id) {
			return getFormattedMsg(App.getInstance().getString(id));
		}

		/**
		 * The string resource receives its arguments in this order: old label ("" without an old
		 * volume), new label, formatted data size, file count.
		 */
		protected String getFormattedMsg(String msgTempl) {
			String msg = String.format(msgTempl,
					this.mOld == null ? "" : this.mOld.label,       // old storage label
					this.mNew.label,                                // new storage label
					FileSizeFormat.format(this.mMigrationDataSize),  // size of data to move/delete
					this.mMigrationFilesCount);                     // files count

			return msg;
		}

		/**
		 * Must run before the task executes: it registers the lifecycle callbacks that
		 * onPostExecute removes, then starts the mode prompt.
		 */
		protected void initMigration(Activity activity, StorageVolume oldStorage, StorageVolume newStorage) {
			this.mOld = oldStorage;
			this.mNew = newStorage;

			this.mActivity = new WeakReference<Activity>(activity);
			App.getInstance().registerActivityLifecycleCallbacks(this);

			p4pStorageOnInitPrimaryStorageMigration(this.mOld, this.mNew);
		}

		/**
		 * Before a file operation exists mFileOp is null; the resulting exception is swallowed, so
		 * a cancel at that point does nothing.
		 */
		public synchronized void cancelAllChanges() {
			try {
				this.mFileOp.cancel(true);
			}
			catch (Throwable t) {
				// ignored
			}
		}

		/**
		 * With no old volume, or an old volume that is not mounted, there is nothing to move or
		 * delete, so the prompt is skipped. Otherwise the prompt is posted to the main looper
		 * because this may be called off the UI thread; each button starts the migration with its
		 * mode.
		 */
		public void p4pStorageOnInitPrimaryStorageMigration(final StorageVolume oldStorage, final StorageVolume newStorage) {

			if (oldStorage == null || !oldStorage.isMounted()) {
				proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
				return;
			}

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {

					final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

					b.setTitle(App.getInstance().getString(R.string.p4pstorageChooseMigrationMode));
					b.setMessage(Html.fromHtml(String.format(App.getInstance().getString(R.string.p4pstorageChooseMigrationModeDescription), oldStorage.label, newStorage.label)));

					b.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							proceedWithMigration(MigrationMode.MOVE_OLD_TO_NEW);
							dialog.dismiss();
						}

					});

					b.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							proceedWithMigration(MigrationMode.DELETE_OLD);
							dialog.dismiss();
						}

					});

					b.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
							dialog.dismiss();
						}

					});

					final Dialog dialog = b.create();
					dialog.show();
				}

			});

		}

		/**
		 * Runs after the mode is chosen; only modes that touch files get a cancelable progress
		 * dialog.
		 */
		protected void proceedWithMigration(final MigrationMode mode) {

			switch (mode) {
				case MOVE_OLD_TO_NEW:
				case DELETE_OLD:
					this.setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
					break;
			}

			final Context context = App.getInstance();
			final String CANCEL_TAG = PdfPPDService.CANCEL_ALL_TASKS;
			try {
				// The extras ask the PDF service to cancel all tasks; any exception from starting
				// it is ignored so the migration still proceeds.
				Intent cancelIntent = new Intent(context.getApplicationContext(), PdfPPDService.class);
				cancelIntent.putExtra("ppdPdfDirPath", "CANCEL_ALL_TASKS");
				cancelIntent.putExtra("ppdFlagCancel", true);
				context.startService(cancelIntent);
			}
			catch (Throwable t) {
				// ignored
			}
			// Downloads are stopped so nothing writes into the folders being moved or deleted.
			DownloadManager.getInstance().stopAll();

			// announce operation - for anyone being interested
			EventBus.post("evP4PStoragePrimaryStorageWillChange", this);

			// run on the zip download executor
			executeOnZipDownloadExecutor(mode);
		}

		/**
		 * Runs on the background executor and handles only the ".zips" folder of each volume. Copy
		 * and delete both count files with start() and then run(), telling cancel during counting
		 * apart from other failures.
		 */
		public MigrationResult p4pStorageRunPrimaryStorageDataMigration(StorageVolume oldStorage, StorageVolume newStorage, MigrationMode mode) {

			if (mode == MigrationMode.LEAVE_OLD_UNTOUCHED) {
				return MigrationResult.LEAVE_OK;
			}

			// Indeterminate while files are counted; this sentinel is published at once, without
			// throttling.
			updateProgress(INDETERMINATE_PROGRESS, 0);

			updateProgressMessage(this.getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));

			if (mode == MigrationMode.MOVE_OLD_TO_NEW) {
				File sourceDir = new File(oldStorage.path, ".zips");
				File targetDir = new File(newStorage.path, ".zips");
				// The result of mkdirs is not checked; an existing directory is fine.
				targetDir.mkdirs();

				this.mFileOp = FileOperation.createCopy(sourceDir, targetDir);
				// Progress events are handled in uiEvent, which filters them by name and stops
				// once a result is set.
				EventBus.register("eventFileCopyStatuUpdate", this);

				// Free space is sampled before copying, e.g. 500 MiB free minus 10 MiB margin
				// gives 490 MiB, so copying 495 MiB returns MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET.
				final long availableTargetStorage = this.mNew.getAvailableBytes() - TARGET_STORAGE_SIZE_MARGIN;

				// start() counts the data; false means counting was canceled or failed.
				boolean statsOk = this.mFileOp.start();

				this.mMigrationDataSize = this.mFileOp.getTotalSize();
				this.mMigrationFilesCount = this.mFileOp.getTotalFiles();

				// stop if counting the files was canceled
				if (!statsOk && mFileOp.isCanceled()) {

					if (mFileOp.getState() == FileOperation.OperationState.CANCELED)
						return MigrationResult.CANCELED_CLEAN;

					if (mFileOp.getState() == FileOperation.OperationState.CANCELED_DIRTY)
						return MigrationResult.CANCELED_DIRTY;
				}

				// A counting failure that is not a cancel is reported as low space, as is a total
				// larger than the free space after the margin.
				if (!statsOk || availableTargetStorage < this.mFileOp.getTotalSize()) {
					return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
				}

				this.mFileOp.setKeepPartial(false);
				boolean success = this.mFileOp.run();
				if (success) {
					return MigrationResult.MOVE_OK;
				}
				else if (mFileOp.getState() == FileOperation.OperationState.CANCELED)
					return MigrationResult.CANCELED_CLEAN;

				else if (mFileOp.getState() == FileOperation.OperationState.CANCELED_DIRTY)
					return MigrationResult.CANCELED_DIRTY;

				// A copy that failed without a cancel state is also reported as low space.
				return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
			}
			else if (mode == MigrationMode.DELETE_OLD) {
				// Delete has no space check, and reads its totals only after the cancel check.
				File sourceDir = new File(oldStorage.path, ".zips");
				this.mFileOp = FileOperation.createDelete(sourceDir);
				EventBus.register("eventFileCopyStatuUpdate", this);

				boolean statsOk = this.mFileOp.start();

				if (!statsOk && this.mFileOp.isCanceled()) {
					if (this.mFileOp.getState() == FileOperation.OperationState.CANCELED)
						return MigrationResult.CANCELED_CLEAN;
					else if (this.mFileOp.getState() == FileOperation.OperationState.CANCELED_DIRTY)
						return MigrationResult.CANCELED_DIRTY;
				}

				this.mMigrationDataSize = this.mFileOp.getTotalSize();
				this.mMigrationFilesCount = this.mFileOp.getTotalFiles();

				this.mFileOp.setKeepPartial(true);
				boolean success = this.mFileOp.run();
				if (success) {

					return MigrationResult.DELETE_OK;
				}
				else if (mFileOp.getState() == FileOperation.OperationState.CANCELED)
					return MigrationResult.CANCELED_CLEAN;
				else if (mFileOp.getState() == FileOperation.OperationState.CANCELED_DIRTY)
					return MigrationResult.CANCELED_DIRTY;
			}

			// fallback when no other result applies
			return MigrationResult.LEAVE_OK;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the UI thread: drops the lifecycle callbacks, records the result so later
		 * progress events are ignored, then shows the outcome.
		 */
		@Override
		protected void onPostExecute(MigrationResult result) {
			App.getInstance().unregisterActivityLifecycleCallbacks(this);

			this.mMigrationStatus = result;
			this.p4pStorageOnPrimaryStorageMigrationDone(this.mOld, this.mNew, result);
		}

		/**
		 * values[1] exists only for real progress, because updateProgress publishes a second value
		 * only then. Exceptions are swallowed, which also covers mProgressDialog still being null:
		 * setupProgressDialog creates it in a later UI-thread pass, or not at all when there is no
		 * activity.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {

			final int val = values[0];

			try {
				if (val == HIDE_PROGRESS) {
					this.mProgressDialog.progressBar.setVisibility(View.GONE);
				}
				else if (val == INDETERMINATE_PROGRESS) {
					this.mProgressDialog.showIndeterminate();
				}
				else {
					final int max = values[1];
					this.mProgressDialog.updateProgress2(val, max);
				}
			}
			catch (Throwable t) {

			}
		}

		/**
		 * Without an activity, both the result dialog and the evAppInitDone event are skipped.
		 * Otherwise the progress dialog is dismissed and a non-cancelable dialog is built, titled
		 * success, failed or canceled by group, with a message per result.
		 */
		public void p4pStorageOnPrimaryStorageMigrationDone(StorageVolume old, StorageVolume newStorage, MigrationResult status) {
			Activity a = getActivity();
			if (a == null)
				return;

			a.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (StorageMigrationTask.this.mProgressDialog != null && StorageMigrationTask.this.mProgressDialog.dialog != null && StorageMigrationTask.this.mProgressDialog.dialog.isShowing()) {
						StorageMigrationTask.this.mProgressDialog.dialog.dismiss();
					}

					final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setCancelable(false);

					switch (status) {
						case MOVE_OK:
							b.setTitle(R.string.p4pstorageSuccessDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
							break;

						case DELETE_OK:
							b.setTitle(R.string.p4pstorageSuccessDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
							break;

						case LEAVE_OK:
							b.setTitle(R.string.p4pstorageSuccessDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
							break;

						case NEW_STORAGE_COULD_NOT_BE_SELECTED:
							b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
							break;

						case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
							b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
							break;

						case CANCELED_CLEAN:
							b.setTitle(R.string.p4pstorageCanceledDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
							break;

						case CANCELED_DIRTY:
							b.setTitle(R.string.p4pstorageCanceledDialogTitle);
							b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
							break;
					}

					// A null listener means the button only closes the dialog.
					b.setPositiveButton("Ok", null);

					final Dialog result = b.create();
					result.setCanceledOnTouchOutside(false);
					result.show();
				}
			});

			// Posted right after the dialog is scheduled, with the app's current state, so
			// initialisation listeners rerun on the new storage.
			EventBus.post("evAppInitDone", App.getInstance().getAppState());
		}

		/**
		 * @param msg msg for progress dialog
		 */
		protected void setupProgressDialog(final String msg, final boolean allowCancel) {
			// Each call builds a new dialog and replaces the previous reference, on the UI thread;
			// without an activity nothing is created.
			Activity a = getActivity();
			if (a == null)
				return;

			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog = new MigrationProgressDialog(StorageMigrationTask.this, msg, allowCancel);
					mProgressDialog.show2();
				}
			});
		}

		/**
		 * Returns true for an event received while no activity is attached, but mFOP is not
		 * updated then, so a later resume replays the snapshot from before the stop. update
		 * returning false means nothing new to show.
		 */
		@Override
		public boolean uiEvent(String name, final Object body) {

			if (name.equals("eventFileCopyStatuUpdate") == false) {
				return false;
			}

			if (this.mMigrationStatus != null)
				return false;

			if (this.mActivity.get() == null)
				return true;

			if (this.mFOP == null) {
				this.mFOP = new FileOperation.EventData((Object[]) body);
			}

			boolean updated = this.mFOP.update((Object[]) body);
			if (updated == false)
				return false;

			switch (this.mFOP.state) {

				case CALCULATING:
					this.mProgressDialog.show2();
					if (this.mFOP.stateChanged) {
						this.mProgressDialog.showIndeterminate();
					}
					// While counting, the file line shows the running size and file count.
					this.mProgressDialog.showFileProgress((int) this.mFOP.totalSize, this.mFOP.totalFiles);
					return true;

				case COPY:
					this.mProgressDialog.show2();

					if (this.mFOP.stateChanged) {
						this.updateProgressMessage(this.getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
					}

					this.mProgressDialog.showFileProgress(this.mFOP.filesCopied, this.mFOP.totalFiles);
					// Shifting by 10 turns bytes into KiB so large totals fit the bar's int range,
					// e.g. 3 GiB = 3221225472 bytes becomes 3145728 and 1.5 GiB processed becomes
					// 1572864, a half-full bar.
					this.mProgressDialog.updateProgress2((int) (this.mFOP.sizeProcessed >> 10), (int) (this.mFOP.totalSize >> 10));
					return true;

				case DELETE:

					boolean changed = this.mFOP.stateChanged;

					this.mProgressDialog.show2();
					if (changed) {
						this.updateProgressMessage(this.getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
						// The cancel button's enabled state is set once, on entering DELETE, from
						// the operation's mode.
						this.mProgressDialog.positiveButton.setEnabled(this.mFOP.fileOp.getMode() == 4);
					}
					this.mProgressDialog.showFileProgress(this.mFOP.filesCopied, this.mFOP.totalFiles);
					this.mProgressDialog.updateProgress2((int) (this.mFOP.sizeProcessed >> 10), (int) (this.mFOP.totalSize >> 10));
					return true;

				// Opens a new dialog without a cancel button; until it exists, the calls below
				// still use the previous dialog. The count runs down: 40 files with 10 copied
				// shows 30 of 40.
				case REVERT:
					if (this.mFOP.stateChanged) {
						this.setupProgressDialog(this.getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles), false);
					}

					this.mProgressDialog.showFileProgress(this.mFOP.totalFiles - this.mFOP.filesCopied, this.mFOP.totalFiles);
					this.mProgressDialog.updateProgress2(this.mFOP.totalFiles - this.mFOP.filesCopied, this.mFOP.totalFiles);
					return true;
			}

			return false;
		}

		/**
		 * Sentinels go out at once; real values are published at most every 50 ms, and the ones in
		 * between are dropped, e.g. calls 30 ms and 60 ms after the last publish send only the
		 * second.
		 */
		private void updateProgress(final int val, final int max) {

			if (val == INDETERMINATE_PROGRESS || val == HIDE_PROGRESS) {
				publishProgress(val);
				return;
			}

			final long time = System.currentTimeMillis();
			if (time - this.mLastProgressUpdate > 50) {
				publishProgress(val, max);
				this.mLastProgressUpdate = time;
			}
		}

		/**
		 * mProgressDialog is read when the runnable runs on the UI thread, not when the message is
		 * queued.
		 */
		private void updateProgressMessage(final String msg) {

			final Activity a = this.getActivity();
			if (a == null) {
				return;
			}

			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.descriptionView.setText(msg);
				}
			});
		}

		/**
		 * Null after the tracked activity stops or is collected; callers check for this.
		 */
		protected Activity getActivity() {
			return this.mActivity.get();
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		/**
		 * Any resumed activity becomes the new host; resetting mFOP makes uiEvent rebuild the
		 * snapshot from the saved payload and redraw the dialog's progress.
		 */
		@Override
		public void onActivityResumed(Activity activity) {

			this.mActivity = new WeakReference<Activity>(activity);
			if (this.mFOP == null) {
				return;
			}
			Object[] tmp = this.mFOP.data;
			this.mFOP = null;
			uiEvent("eventFileCopyStatuUpdate", tmp);
		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Only the tracked activity matters; its progress dialog is dismissed and the
			// reference cleared, so events are absorbed without UI until the next resume.
			if (activity == this.mActivity.get()) {
				if (this.mProgressDialog != null && this.mProgressDialog.dialog != null && this.mProgressDialog.dialog.isShowing()) {
					this.mProgressDialog.dialog.dismiss();
				}
				this.mActivity.clear();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}
	}

	/**
	 * One instance per activity, from createStateMonitor; events are acted on only between onStart
	 * and onStop.
	 */
	public static class StorageStateMonitor implements EventListener {

		protected boolean mStarted;
		protected WeakReference<Activity> mActivity;

		protected String mCustomMainMsgText;
		protected String mCustomPrimaryMsgText;
		protected String mCustomChangeStorageText;
		protected String mCustomCloseBtnText;

		protected StorageStateMonitor(Activity activity) {
			this.mActivity = new WeakReference<Activity>(activity);
		}

		public void onStart() {
			// The flag is set and both events are registered before isStorageReady runs, so
			// unmount events posted by that check already reach this monitor.
			this.mStarted = true;
			EventBus.register("evP4PStorageMainStorageUnmounted", this);
			EventBus.register("evP4PStoragePrimaryStorageUnmounted", this);

			if (isStorageReady()) {

				DownloadManager mgr = DownloadManager.getInstance();
				// Only when the preview download manager is active is it re-initialised for the
				// primary storage and initialisation announced; any open storage dialog is then
				// dismissed.
				if (mgr instanceof PreviewDownloadManager) {
					StorageVolume primaryStorage = StorageManager.getInstance().getPrimaryStorage(true);
					DownloadManager.initForConfig(App.getInstance().getApplicationContext(), primaryStorage);

					AppState appState = App.getInstance().getAppState();
					if (appState != null) {
						EventBus.post("evAppInitDone", appState);
					}
				}

				if (storageDialog != null)
					storageDialog.dismiss();
				return;
			}
			else {

				// In case we start with no storage ready;
				DownloadManager.initForConfig(App.getInstance().getApplicationContext(), null);

				AppState appState = App.getInstance().getAppState();
				if (appState != null) {
					EventBus.post("evAppInitDone", appState);
				}
			}
		}

		public void onStop() {
			this.mStarted = false;
		}

		/**
		 * Each of these texts overrides its string resource in the unmount dialogs; null restores
		 * the resource text.
		 */
		public void setmCustomChangeStorageText(String mCustomChangeStorageText) {
			this.mCustomChangeStorageText = mCustomChangeStorageText;
		}

		public void setmCustomCloseBtnText(String mCustomCloseBtnText) {
			this.mCustomCloseBtnText = mCustomCloseBtnText;
		}

		public void setmCustomMainMsgText(String mCustomMainMsgText) {
			this.mCustomMainMsgText = mCustomMainMsgText;
		}

		public void setmCustomPrimaryMsgText(String mCustomPrimaryMsgText) {
			this.mCustomPrimaryMsgText = mCustomPrimaryMsgText;
		}

		/**
		 * Main-storage loss shows a dialog with only a close option (null change text);
		 * primary-storage loss adds a change-storage option. While started, any event name returns
		 * true unless no activity is attached.
		 */
		@Override
		public boolean uiEvent(String name, Object body) {

			if (this.mStarted == false) {
				return false;
			}

			if (name.equals("evP4PStorageMainStorageUnmounted") == true) {
				Activity a = this.mActivity.get();
				if (a == null)
					return false;

				final String initMsg = this.mCustomMainMsgText == null ? a.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp) : this.mCustomMainMsgText;
				final String closeBtnTxt = this.mCustomCloseBtnText == null ? a.getString(R.string.p4pstorageUnmountedCloseTheApp) : this.mCustomCloseBtnText;

				a.runOnUiThread(new ShowStorageUnmountedDialog(a, initMsg, closeBtnTxt, null));
			}
			else if (name.equals("evP4PStoragePrimaryStorageUnmounted") == true) {
				Activity a = this.mActivity.get();
				if (a == null)
					return false;

				final String initMsg = this.mCustomPrimaryMsgText == null ? a.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp) : this.mCustomPrimaryMsgText;
				final String closeBtnTxt = this.mCustomCloseBtnText == null ? a.getString(R.string.p4pstorageUnmountedCloseTheApp) : this.mCustomCloseBtnText;
				final String changeTxt = this.mCustomChangeStorageText == null ? a.getString(R.string.p4pstorageUnmountedChangeStorage) : this.mCustomChangeStorageText;

				a.runOnUiThread(new ShowStorageUnmountedDialog(a, initMsg, closeBtnTxt, changeTxt));
			}
			return this.mStarted;
		}

	}

	/**
	 * Owned by one migration task; built at construction with the task's activity, which must be
	 * non-null then. It cannot be closed by back or an outside touch, and its optional positive
	 * button cancels the file operation.
	 */
	static class MigrationProgressDialog implements OnClickListener, OnShowListener, OnDismissListener {

		protected StorageMigrationTask task;
		protected String message;
		protected boolean cancellable;
		protected AlertDialog dialog;
		protected Button positiveButton;
		protected TextView filesView;
		protected ProgressBar progressBar;
		protected TextView descriptionView;

		protected MigrationProgressDialog(StorageMigrationTask task, String msg, boolean cancellable) {
			this.task = task;
			this.message = msg;
			this.cancellable = cancellable;

			this.buildDialog();
		}

		protected void buildDialog() {
			View rootView = LayoutInflater.from(this.task.getActivity()).inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(this.task.getActivity()), false);

			this.descriptionView = rootView.findViewById(R.id.p4pstorageMigrationDialogDescription);
			this.descriptionView.setText(this.message);
			this.progressBar = rootView.findViewById(R.id.p4pstorageMigrationDialogProgress);
			this.filesView = rootView.findViewById(R.id.p4pstorageMigrationDialogFiles);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this.task.getActivity());
			builder.setView(rootView);

			builder.setTitle(R.string.p4pstorageMigrationScreenTitle);
			builder.setCancelable(false);

			// Only cancelable dialogs get a positive button; it says cancel despite being the
			// positive one.
			if (this.cancellable) {
				builder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
			}

			builder.setOnDismissListener(this);

			this.dialog = builder.create();
			this.dialog.setOnShowListener(this);
			this.dialog.setCanceledOnTouchOutside(false);
		}

		/**
		 * Make the dialog visible to the user; builds it first if it does not exist.
		 */
		public void show2() {

			// Does nothing while showing, reshows a dismissed dialog as it is, and builds only
			// when none exists.
			if (this.dialog != null) {
				if (this.dialog.isShowing()) {
					return;
				}
			}
			else {
				this.buildDialog();
			}

			this.dialog.show();
		}

		public void showIndeterminate() {
			this.progressBar.setIndeterminate(true);
			if (this.progressBar.getVisibility() != View.VISIBLE) {
				this.progressBar.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Both numbers go into the format resource in the given order.
		 */
		public void showFileProgress(int total, int files) {
			this.filesView.setText(this.filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile, total, files));
		}

		public void updateProgress2(final int total, final int max) {

			// The max is set before the progress because ProgressBar clamps progress to the
			// current max; progress 800 against an old max of 100 would stick at 100.
			this.progressBar.setMax(max);
			this.progressBar.setProgress(total);
			this.progressBar.setIndeterminate(false);

			if (this.progressBar.getVisibility() != View.VISIBLE) {
				this.progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {

		}

		/**
		 * positiveButton is null until the dialog has been shown.
		 */
		@Override
		public void onShow(DialogInterface dialog) {
			// initialize the button when dialog is actually visible

			this.positiveButton = this.dialog.getButton(Dialog.BUTTON_POSITIVE);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_POSITIVE) {
				task.cancelAllChanges();
			}
		}
	}

	/**
	 * Returns one entry per external files directory, in the platform's order. The entry equal to
	 * the default path gets the default label; others get the numbered external label with their
	 * index, e.g. the second entry uses 1.
	 */
	public StorageVolume[] getStorageVolumes(boolean emulatedStorageNotAllowed) {

		File[] cacheDirs = null;

		final Context context = App.getInstance();

		cacheDirs = ContextCompat.getExternalCacheDirs(context);
		File[] volumes = ContextCompat.getExternalFilesDirs(context, null);

		StorageVolume[] result = new StorageVolume[volumes.length];

		StorageVolume defStorage = this.getDefaultStorage(emulatedStorageNotAllowed);
		File defStoragePath = defStorage.path;

		for (int n = 0; n < volumes.length; n++) {

			final String label = defStoragePath.equals(volumes[n]) ? defStorage.label : (context.getString(R.string.p4pstorageExternalSdcardName, n).trim());
			result[n] = new StorageVolume(volumes[n], label);

			// A files directory and its cache directory share a parent, e.g.
			// .../Android/data/<package>/files and .../cache both sit under
			// .../Android/data/<package>, so the parent is the key for pairing.
			File rootVolumePath = result[n].path == null ? null : result[n].path.getParentFile();
			// /storage/emulated ; or /mnt/external sdcard1 - etc ...

			if (rootVolumePath != null) {
				for (int k = 0; k < cacheDirs.length; k++) {
					File cacheDir = cacheDirs[k];

					// /storage/emulated/0/Android/data/<package>/cache
					if (cacheDir != null && cacheDir.getParentFile() != null && cacheDir.getParentFile().equals(rootVolumePath)) {
						result[n].cacheDir = cacheDir;
						break;
					}
				}
			}
			else {
				// An entry with a null path borrows the default volume's cache directory.
				result[n].cacheDir = this.getDefaultStorage(false).cacheDir;
			}
		}

		return result;
	}

	/**
	 * Returns the default storage in the app's external files dir.
	 *
	 * @return null if the main storage has to be mounted and is not
	 */
	public StorageVolume getDefaultStorage(boolean emulatedStorageNotAllowed) {

		// In strict mode the primary shared storage must be mounted; otherwise the unmount event
		// is posted and null is returned without touching the cache. After the first build, the
		// cached volume is returned.
		if (emulatedStorageNotAllowed) {
			boolean mediaUnmounted = false;

			if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				mediaUnmounted = true;
				EventBus.post("evP4PStorageMainStorageUnmounted", null);
			}

			if (mediaUnmounted) {
				return null;
			}
		}

		if (this.defaultStorage != null) {
			return this.defaultStorage;
		}

		// App-specific directories on primary shared storage; either may be null when that storage
		// is unavailable.
		final File PDF_DIR_PPD = App.getInstance().getExternalFilesDir(null);
		final File PDF_DIR_CACHE = App.getInstance().getExternalCacheDir();

		// A removable primary storage gets the numbered external label with index 0; otherwise the
		// internal label.
		final String label = android.os.Environment.isExternalStorageRemovable() ?
				App.getInstance().getString(R.string.p4pstorageExternalSdcardName, 0).trim() : App.getInstance().getString(R.string.p4pstorageInternalSdcardName);

		this.defaultStorage = new StorageVolume(PDF_DIR_PPD, label);
		this.defaultStorage.cacheDir = PDF_DIR_CACHE;
		return this.defaultStorage;
	}

	/**
	 * Get app's primary storage.
	 */
	public StorageVolume getPrimaryStorage(boolean ensureMounted) {

		// Without a saved path, the default storage acts as primary, with the same mount check.
		String primaryStorageSettingPath = App.getAppPreferences().getString("prefP4PStoragePrimaryStoragePath", null);

		// no primary path stored - use the default storage
		if (primaryStorageSettingPath == null) {
			return this.getDefaultStorage(ensureMounted);
		}

		File path = new File(primaryStorageSettingPath);

		if (ensureMounted) {
			boolean primaryUnmounted = false;

			// In strict mode an unmounted saved path posts the event and returns null, leaving the
			// cache untouched.
			if (EnvironmentCompat.getStorageState(path).equals(android.os.Environment.MEDIA_MOUNTED) == false) {
				EventBus.post("evP4PStoragePrimaryStorageUnmounted", null);
				primaryUnmounted = true;
			}

			if (primaryUnmounted) {
				return null;
			}
		}

		// try to reuse

		if (this.primaryStorage == null) {
			StorageVolume[] volumes = this.getStorageVolumes(ensureMounted);
			for (int n = 0; n < volumes.length; n++) {
				if (volumes[n] == null || volumes[n].isMounted() == false) {
					continue;
				}

				if (volumes[n].path.equals(path)) {
					this.primaryStorage = volumes[n];
					break;
				}
			}
		}

		return this.primaryStorage;
	}

	/**
	 * Rejects null, unmounted or not read/write volumes without changing anything; otherwise
	 * updates the cache and saves the path.
	 */
	public boolean setPrimaryStorage(StorageVolume storage) {
		if (storage == null || storage.isMounted() == false || storage.isAccessible() == false)
			return false;

		this.primaryStorage = storage;

		// store
		String primaryStorageSettingPath = this.primaryStorage.path.getPath();
		// commit writes synchronously, so the choice is stored before doInBackground moves any
		// file.
		App.getPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath", primaryStorageSettingPath).commit();
		return true;
	}

	protected StorageManager() {
		// Builds the default volume in non-strict mode, which posts no event and never returns
		// null.
		this.getDefaultStorage(false);
	}

	public static StorageStateMonitor createStateMonitor(Activity activity) {
		return new StorageStateMonitor(activity);
	}

	protected static StorageManager sInstance;
	protected static StorageMigrationTask migrationTask;
	/**
	 * Cached primary volume, set by setPrimaryStorage or by a successful lookup.
	 */
	protected StorageVolume primaryStorage;
	protected StorageVolume defaultStorage;
	/**
	 * Shared by all activities; dismissed by StorageStateMonitor once storage is ready and
	 * forgotten through onDialogClosed.
	 */
	static AlertDialog storageDialog;

	/** Forgets the storage dialog after it was closed. */
	static void onDialogClosed() {
		storageDialog = null;
	}

	/**
	 * Created on first use; every caller shares this one instance and its cached volumes.
	 */
	public static StorageManager getInstance() {
		if (sInstance == null) {
			sInstance = new StorageManager();
		}
		return sInstance;
	}

	/**
	 * Checks the default volume first and the primary volume only if the default passes; both must
	 * be mounted, readable and writable. The strict lookups can post unmount events as a side
	 * effect. Without a saved primary path, the default volume is checked twice.
	 */
	public static boolean isStorageReady() {

		boolean ready = true;

		final StorageManager mgr = getInstance();

		// validate default storage
		StorageVolume def = mgr.getDefaultStorage(true);
		ready = def != null && def.isMounted() && def.isAccessible() == true;
		if (ready == false)
			return ready;

		StorageVolume primary = getInstance().getPrimaryStorage(true);
		ready = primary != null && primary.isMounted() && primary.isAccessible() == true;

		return ready;
	}
}
