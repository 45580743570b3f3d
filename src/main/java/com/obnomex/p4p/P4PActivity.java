/*
 * Base activity shared by the app's screens: it opens issues in the PDF reader, shows hello,
 * update, end-of-life and in-app message dialogs, handles issue-update prompts and keeps App
 * pointed at the foreground activity. Each instance pushes itself on a static stack when resumed
 * and leaves it when stopped or destroyed, and App.setActivity receives the stack's top or null.
 * Opening an issue goes from handleIssueOpen or showIssueUpdatePopup to openIssue, which asks
 * createPdfReader for an intent builder and starts it. onCreate must run first, since it builds
 * the dialogs, the input method manager and the storage monitor that later callbacks use.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.HelloMessages;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.p4p.cloud.BookmarkItem;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.push.PushManager;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.uilib.InappMessageDialog;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.gui.BlockingProgressListener;

import app.pay.PaymentLibrary;
import core.permission.sync.PermissionLock;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements BlockingProgressListener {
	/**
	 * Static, so every instance shares it: onResume pushes, onStop pops only when this instance is
	 * on top, and onDestroy removes it wherever it sits. The top entry is what App is told is the
	 * current activity.
	 */
	private static final Stack<P4PActivity> activityStack = new Stack<P4PActivity>();
	protected static boolean enabled = true;
	
	//helper to get device display metrics
	DisplayMetrics displayMetrics;
	
	/**
	 * Created in onCreate and driven from onStart and onStop, so those callbacks rely on onCreate
	 * having run.
	 */
	protected StorageManager.StorageStateMonitor lifecycleHelper;
	
	//indicating if activity is visible
	private boolean resumed = false;
	
	/**
	 * Last dialog shown by layoutShowNewInappMessages, kept so the next call can dismiss it before
	 * showing a new one.
	 */
	protected InappMessageDialog inappDialog = null;
	
	private InputMethodManager inputMethodManager;
	AlertDialog updateIssueDialog;
	
	/**
	 * pendingArgument and pendingIssue are set by showIssueUpdatePopup just before the update
	 * dialog is shown; pendingCallback is set on every call to that method.
	 */
	Object pendingArgument;
	PdfDocument pendingIssue;
	P4PFragment pendingCallback;
	
	private ProgressDialog loadingDialog;
	
	/**
	 * Set by exitApp and showLinkDialog; onDestroy then ends the process with System.exit(0).
	 */
	private boolean exitRequested = false;

	/**
	 * Shows the given views if hello, update or end-of-life messages are available, otherwise applies the given visibility
	 */
	public void updateHelloMessageViews( View parent, int[] viewIds, int hiddenVisibility ) {
		HelloMessages messages = App.getInstance().getAppState().getConfig().getHelloMessages();
		// Starts true so that the one case no branch overwrites, an end-of-life text alone for a
		// subscriber, keeps the views visible.
		boolean hasMessages = true;
		if( messages != null ) {
			boolean hasHelloOrUpdate = messages.getHelloMessage() != null || messages.getUpdateMessage() != null;
			if( ! hasHelloOrUpdate && messages.getEolMessage() != null ) {
				//the end-of-life message only counts for users with a purchased subscription
				boolean hasSubscription = false;
				try {
					// If reading purchases fails, hasSubscription stays false and the views are
					// hidden. Example: no hello or update text, an end-of-life text and one
					// PendingSubscription leave hasMessages true; without a subscription it
					// becomes false.
					Iterator<DataCache.PendingPurchase> iterator = App.getInstance().getIssueStore().getAllPurchases().iterator();
					while( iterator.hasNext() ) {
						DataCache.PendingPurchase purchase = iterator.next();
						// A purchase counts only if it is a subscription (a period of a group's
						// product). One match is enough.
						if( purchase instanceof DataCache.PendingSubscription ) {
							hasSubscription = true;
						}
					}
				} catch( Throwable e ) {
					
				}
				if( ! hasSubscription )
					hasMessages = hasHelloOrUpdate;
			} else {
				hasMessages = hasHelloOrUpdate;
			}
		} else {
			hasMessages = false;
		}
		
		// A null parent searches this activity's own layout; ids that are not found are skipped.
		for( int i=0; i<viewIds.length; ++i ) {
			View v;
			if( parent == null )
				v = findViewById(viewIds[i]);
			else
				v = parent.findViewById(viewIds[i]);
			
			if( v != null ) {
				if( hasMessages )
					v.setVisibility(View.VISIBLE);
				else
					v.setVisibility(hiddenVisibility);
			}
		}
	}
	
	/**
	 * Shows the given views if in-app messages are available, otherwise applies the given visibility
	 */
	public void updateInappMessageViews( View parent, int[] viewIds, int hiddenVisibility ) {
		// Visible only when the manager is enabled and holds at least one message.
		boolean hasMessages = InappMessageManager.isEnabled() && InappMessageManager.getInstance().getMessages().size() > 0;
		
		for( int i=0; i<viewIds.length; ++i ) {
			View v;
			if( parent == null )
				v = findViewById(viewIds[i]);
			else
				v = parent.findViewById(viewIds[i]);
			
			if( v != null ) {
				if( hasMessages )
					v.setVisibility(View.VISIBLE);
				else
					v.setVisibility(hiddenVisibility);
			}
		}
	}
	
	public void layoutShowAllHelloMessages( View view ) {
		// A layout id of 0 switches the hello dialog off entirely.
		if( AppConfig.notifyLayout == 0 )
			return;
		
		AppState state = App.getInstance().getAppState();
		if( state != null && state.isValid() ) {
			HelloMessages messages = App.getInstance().getAppState().getConfig().getHelloMessages();
			if( messages != null ) {
				String helloMsg = messages.getHelloMessage();
				// Hello and update texts are marked shown as soon as they are read, even when null
				// or when no dialog ends up shown; the end-of-life text is marked only for
				// subscribers.
				messages.markHelloMessageShown();
				String updateMsg = messages.getUpdateMessage();
				messages.markUpdateMessageShown();
				String eolMsg = messages.getEolMessage();
				
				if( eolMsg != null ) {
					//the end-of-life message is only shown to users with a purchased subscription
					boolean hasSubscription = false;
					try {
						Iterator<DataCache.PendingPurchase> iterator = App.getInstance().getIssueStore().getAllPurchases().iterator();
						while( iterator.hasNext() ) {
							DataCache.PendingPurchase purchase = iterator.next();
							if( purchase instanceof DataCache.PendingSubscription ) {
								hasSubscription = true;
							}
						}
					} catch( Throwable e ) {
						
					}
					if( hasSubscription )
						messages.markEolMessageShown();
					else
						eolMsg = null;
				}
				
				// Each text goes into the bundle even when null; the fullscreen flag is added only
				// for the fullscreen layout.
				if( updateMsg != null || helloMsg != null || eolMsg != null ) {
					InappMessageDialog dialog = createDialogFragment();
					Bundle args = new Bundle();
					args.putInt("dialogLayoutResId", AppConfig.notifyLayout);
					args.putString("updateMessageString", updateMsg);
					args.putString("helloMessageString", helloMsg);
					args.putString("eolMessageString", eolMsg);
					if( AppConfig.notifyLayout == R.layout.hello_message_dialog_fullscreen )
						args.putBoolean("shouldDialogBeFullScreen", true);
					
					dialog.setArguments(args);
					dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
					dialog.show(getSupportFragmentManager(), "");
				}
			}
		}
	}
	
	public void layoutShowAllInappMessages( View view ) {
		// Unlike layoutShowNewInappMessages, coupons are kept, an earlier dialog is not dismissed
		// and the new one is not stored in inappDialog.
		if( AppConfig.dialogLayout == 0 )
			return;
		
		AppState state = App.getInstance().getAppState();
		if( state != null && state.isValid() ) {
			// The messages travel to the dialog as a parcelable array list, hence the cast to
			// ArrayList.
			ArrayList<InappMessage> messages = (ArrayList<InappMessage>) InappMessageManager.getInstance().getMessages();
			if( messages != null && messages.size() > 0 ) {
				InappMessageDialog dialog = createDialogFragment();
				Bundle args = new Bundle();
				args.putInt("dialogLayoutResId", AppConfig.dialogLayout);
				args.putParcelableArrayList("pendingMessages", messages);
				if( AppConfig.dialogLayout == R.layout.in_app_message_dialog_fullscreen )
					args.putBoolean("shouldDialogBeFullScreen", true);
				
				dialog.setArguments(args);
				dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
				dialog.show(getSupportFragmentManager(), "");
			}
		}
	}
	
	public void layoutShowNewHelloMessages( View view ) {
		if( AppConfig.notifyLayout == 0 )
			return;
		
		AppState state = App.getInstance().getAppState();
		if( state != null && state.isValid() ) {
			HelloMessages messages = state.getConfig().getHelloMessages();
			if( messages != null ) {
				// On the first start a stored first-start text, when present, replaces the
				// config's hello text and still marks the hello message shown.
				String firstStartMsg = App.getInstance().getStorage().getText("FIRST_START_MESSAGE");
				String updateMsg = null;
				String helloMsg;
				if( firstStartMsg != null && App.getInstance().firstStart ) {
					helloMsg = App.getInstance().getStorage().getText("FIRST_START_MESSAGE");
					messages.markHelloMessageShown();
				} else if( ! messages.hasNewHelloMessage() ) {
					helloMsg = null;
				} else {
					helloMsg = messages.getHelloMessage();
					messages.markHelloMessageShown();
				}
				
				String eolMsg;
				// The end-of-life text counts only if it is new and the user holds a subscription;
				// a subscriber's text is marked shown, a non-subscriber's is dropped and stays
				// unmarked.
				if( messages.hasNewEolMessage() ) {
					eolMsg = messages.getEolMessage();
					if( eolMsg != null ) {
						//the end-of-life message is only shown to users with a purchased subscription
						boolean hasSubscription = false;
						try {
							Iterator<DataCache.PendingPurchase> iterator = App.getInstance().getIssueStore().getAllPurchases().iterator();
							while( iterator.hasNext() ) {
								DataCache.PendingPurchase purchase = iterator.next();
								if( purchase instanceof DataCache.PendingSubscription ) {
									hasSubscription = true;
								}
							}
						} catch( Throwable e ) {
							
						}
						if( hasSubscription )
							messages.markEolMessageShown();
						else
							eolMsg = null;
					}
				} else {
					eolMsg = null;
				}
				
				// Taken and marked only if new, so a repeat call with nothing new shows no dialog.
				if( messages.hasNewUpdateMessage() ) {
					updateMsg = messages.getUpdateMessage();
					messages.markUpdateMessageShown();
				}
				
				if( updateMsg != null || helloMsg != null || eolMsg != null ) {
					InappMessageDialog dialog = createDialogFragment();
					Bundle args = new Bundle();
					args.putInt("dialogLayoutResId", AppConfig.notifyLayout);
					args.putString("updateMessageString", updateMsg);
					args.putString("helloMessageString", helloMsg);
					args.putString("eolMessageString", eolMsg);
					if( AppConfig.notifyLayout == R.layout.hello_message_dialog_fullscreen )
						args.putBoolean("shouldDialogBeFullScreen", true);
					
					dialog.setArguments(args);
					dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
					dialog.show(getSupportFragmentManager(), "");
				}
			}
		}
	}
	
	public void layoutShowNewInappMessages( View view ) {
		if( AppConfig.dialogLayout == 0 )
			return;
		
		// Closes the dialog from an earlier call, only while it is still attached, before building
		// a new one.
		if( inappDialog != null && inappDialog.isAdded() ) {
			inappDialog.dismiss();
			inappDialog = null;
		}
		
		AppState state = App.getInstance().getAppState();
		if( state != null && state.isValid() ) {
			ArrayList<InappMessage> messages = (ArrayList<InappMessage>) InappMessageManager.getInstance().getNewMessages();
			
			//coupons are not shown in this dialog
			Iterator<InappMessage> iterator = messages.iterator();
			while( iterator.hasNext() ) {
				// Removal goes through the iterator so the list can change during the loop; this
				// edits the list returned by getNewMessages.
				if( iterator.next().getType().equals("COUPON") )
					iterator.remove();
			}
			
			if( messages.size() > 0 ) {
				InappMessageDialog dialog = createDialogFragment();
				Bundle args = new Bundle();
				args.putInt("dialogLayoutResId", AppConfig.dialogLayout);
				args.putParcelableArrayList("pendingMessages", messages);
				if( AppConfig.dialogLayout == R.layout.in_app_message_dialog_fullscreen )
					args.putBoolean("shouldDialogBeFullScreen", true);
				
				dialog.setArguments(args);
				dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
				dialog.show(getSupportFragmentManager(), "");
				// Remembered so the next call can dismiss it.
				inappDialog = dialog;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept for hideKeyboard, which therefore needs onCreate to have run.
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The update prompt is built once here and only shown later by showIssueUpdatePopup;
		// picking an option goes to UpdatePopupClickListener.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(R.array.updateIssuePopupOptions, new UpdatePopupClickListener(this) );
		b.setTitle(R.string.updateIssuePopupMessage);
		this.updateIssueDialog = b.create();
		
		// Loading dialog shared by showBlockingProgressDialog and hideBlockingProgressDialog;
		// touches outside it do not close it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage( getText(R.string.app_loading) );
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		
		lifecycleHelper = new StorageManager.StorageStateMonitor(this);
		
		// Handles a push notification that launched this activity; onNewIntent does the same for
		// intents reaching an existing instance.
		PushManager.get().processPushOpen(this, getIntent());
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Entering and leaving the shared permission lock makes this callback wait until any
		// thread holding that lock releases it before the result is passed on.
		synchronized (PermissionLock.getLock()) {
			
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	protected void handleIssueOpen( PdfDocument frg ) {
		
		// PDF issues open in the PDF reader at page 0; other issues go to the HTML reader.
		if( frg.isPdf() ) {
			openIssue( frg, 0,false );
		} else {
			
			openHtmlReader( frg, 0,false );
			
		}
	}
	
	/**
	 * Opens the pdf reader for the specified publication
	 * @param issue the object
	 */
	public boolean openIssue( PdfDocument issue, int pageIndex,boolean isFound ) {
		// Returns false when no builder can be made, otherwise whatever starting the reader
		// returns.
		PdfConfig.ReaderIntentBuilder builder = createPdfReader(issue, pageIndex,false, isFound );
		if( builder == null )
			return false;
		
		return builder.start();
	}
	
	public HtmlReader openHtmlReader( PdfDocument issue, int pageIndex, boolean isFound ) {
		ProductGroup group = issue.getGroup();
		// Same preview rule as createPdfReader: a found issue whose group allows zero preview
		// pages yields null.
		if( isFound && group.getProperties().getPreviewMaxPages() == 0 )
			return null;

		App app = App.getInstance();
		ZipDir pdfDir = isFound ? app.createDownload(issue) : app.createIssueDownload(issue);
		pdfDir.getDir();
		
		throw new IllegalStateException("HtmlReader not initialized!");
		
	}
	
	/**
	 * Creates appropriate intent builder based on download state and issue settings
	 * @param issue the object
	 */
	public PdfConfig.ReaderIntentBuilder createPdfReader( PdfDocument issue, int pageIndex,boolean isBookmark, boolean isFound ) {
		ProductGroup group = issue.getGroup();
		
		// The template thread starts before any check, so it runs even when this method returns
		// null.
		AvHtmlTemplateThread thread = new AvHtmlTemplateThread(group.getRootGroup());
		thread.start();
		
		// A found issue whose group allows zero preview pages cannot be opened, so the caller gets
		// null.
		if( isFound && group.getProperties().getPreviewMaxPages() == 0 )
			return null;
		
		App app = App.getInstance();
		ZipDir pdfDir = isFound ? app.createDownload(issue) : app.createIssueDownload(issue);
		PdfConfig.ReaderIntentBuilder builder = null;
		
		boolean downloadSecurity = App.getInstance().isSecureDownload();
		// First attempt, only for a non-found page-by-page issue whose group has a pages map and
		// only while AppConfig.logEnabled is set: the reader gets the whole directory if it holds
		// PagesMap.json.
		if( ! isFound && issue.isPageByPage() && group.getProperties().hasPagesMap() && AppConfig.logEnabled ) {
			boolean hasZooms = false;
			File[] file = pdfDir.listFiles();
			
			for( int i=0; i<file.length; ++i )
				if( file[i].getName().equals("PagesMap.json" ) ) {
					hasZooms = true;
					break;
				}
			
			if( hasZooms ) {
				builder = PdfConfig.createIntentBuilder( this, pdfDir.getDir() );
				builder.getIntent().putExtra("ppdUrlTemplate", issue.getZipNamePattern() );
				
				if( issue.isDownloadable() ) {
					builder.getIntent().putExtra( "ppdAkamaiUrlTemplate", issue.getZipUrl());
				}
				
				//pass the download security setting
				builder.getIntent().putExtra("ppdSecureDownload", downloadSecurity);
					
			}
		} 
			
		// Fallback scan: whichever comes first in the listing, the issue's own PDF or
		// PagesMap.json, decides the builder. Example: issue id 4711 looks for 4711.pdf; a
		// directory holding only PagesMap.json opens as a directory with the same extras as above.
		if ( builder == null ) {
			File[] file = pdfDir.listFiles();
			String targetName = Integer.toString(issue.getId())+".pdf";
			
			for( int i=0; i<file.length; ++i ) {
				File f = file[i];
				
				if( f.getName().equals(targetName) ) {
					builder = PdfConfig.createIntentBuilder( this, f );	
					break;
					
				} else if( f.getName().equals("PagesMap.json" ) ) {
					builder = PdfConfig.createIntentBuilder( this, pdfDir.getDir() );
					builder.getIntent().putExtra("ppdUrlTemplate", issue.getZipNamePattern() );
					
					if( issue.isDownloadable() ) {
						builder.getIntent().putExtra( "ppdAkamaiUrlTemplate", issue.getZipUrl());
					}
					
					//pass the download security setting
					builder.getIntent().putExtra("ppdSecureDownload", downloadSecurity);
					break;
					
				}
			}
		}
		
		// Neither file was found, so there is nothing to open.
		if( builder == null )
			return null;
		
		builder.setPortrait50Zoom(group.getProperties().isPortrait50Zoom());
		builder.setLandscape50Zoom(group.getProperties().isLandscape50Zoom());

		builder.setHasMedia(issue.hasMedia());

		builder.setSendPageByEmail(group.getProperties().isSendPageByEmail());

		// The bookmark prefix is built from group id, issue id and release time in milliseconds.
		builder.setBookmarksPrefix( PageCache.formatGroupName( issue.getGroupId(), issue.getId(), issue.getReleaseDateFull().getTime() ) );
		
		//start from last read position?
		if( pageIndex == -1 ) {
			// -1 means resume: the last read raw page comes from cloud bookmarks, only while
			// AppConfig.pushEnabled is set, and a negative result leaves the reader's default
			// start.
			if( AppConfig.pushEnabled ) {
				pageIndex = CloudBookmarkManager.get().getLastReadRawPageIdx(issue.getId());
				if( pageIndex >= 0 )
					builder.setStartRawPageIndex(pageIndex);
			}
		} else {
			// Values from 0 up are logical page numbers, except for bookmarks, which pass raw
			// indexes; values below -1 set no start page. Example: pageIndex 5 with isBookmark
			// false starts at logical page 5.
			if( pageIndex >= 0 ) {
				if( ! isBookmark )
					builder.setStartLogicalPageIndex(pageIndex);
				else
					builder.setStartRawPageIndex(pageIndex);
			}
		}
		
		// Because a limit of zero already returned null above, disablePreview is reached only for
		// a negative limit.
		if( isFound ) {
			int maxPages = group.getProperties().getPreviewMaxPages();
			if( maxPages > 0 ) {
				builder.setPreviewMaxPages(maxPages);
			} else {
				builder.disablePreview();
			}
		}
		
		builder.setTitle(group.getGroupName()+" "+AppConfig.dottedDateFormat.format(issue.getReleaseDateFull()));
		builder.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
		builder.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDateFull().getTime());
		
		builder.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());
		
		// The custom AV template directory is passed only when the group has a template zip URL.
		if(group.getAvTemplateZipUrl()!=null){
				builder.getIntent().putExtra("pdfAVCustomTemplatePath", PdfConfig.getIndexedTemplateDir(group.getRootId()).getAbsolutePath());
		}
		
		return builder;
	}
	
	private void initDisplayMetrics(){
		// Metrics are read once and then reused by getDisplayHeight and getDisplayWidth.
		if(displayMetrics==null){
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 	
		}
	}
	
	@Override
	public void hideBlockingProgressDialog() {
		// Null before onCreate has run, in which case nothing happens.
		if(loadingDialog==null) 
			return;
		
		if ( loadingDialog.isShowing())
			loadingDialog.dismiss();
		
	}
	
	public void hideKeyboard(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	/**
	 * True between onResume and onPause.
	 */
	protected boolean isResumedAux(){
		return resumed;
	}
	
	/**
	 * Every message dialog in this class comes from here, so an override changes the dialog used
	 * by all four layoutShow methods.
	 */
	protected InappMessageDialog createDialogFragment() {
		return new InappMessageDialog();
	}
	
	public void exitApp(){
		// The flag makes onDestroy end the process once finish has torn this activity down.
		exitRequested = true;
		finish();
	}
	
	public int getDisplayHeight(){
		initDisplayMetrics();
		return displayMetrics.heightPixels;
	}
	
	/**
	 * @return displays width in Pixel
	 */
	public int getDisplayWidth(){
		initDisplayMetrics();
		return displayMetrics.widthPixels;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Throws NullPointerException when the payment library has no instance, before the result
		// reaches the base class.
		Objects.requireNonNull(PaymentLibrary.getInstance());
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// remove deletes the first matching entry and reports whether one was there; only then is
		// App moved to the new top or to null.
		if( activityStack.remove( this ) ) {
			App.getInstance().setActivity( activityStack.isEmpty() ? null : activityStack.peek() );
		}
		
		// Runs after cleanup, so exitApp and showLinkDialog end the whole process here.
		if (exitRequested)
			System.exit(0);
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		PushManager.get().processPushOpen(this, intent);
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		// Each resume pushes this instance and makes it App's current activity; onStop and
		// onDestroy undo this.
		activityStack.push( this );
		App.getInstance().setActivity( this );

	}
	@Override
	public boolean onSearchRequested() {
		//prevent user from starting search
		return false;
	}
	@Override
	protected void onStart() {
		super.onStart();
		//register this activity as global monitor
		GlobalAppMonitor.register(this);		
		
		// lifecycleHelper exists here because onCreate always runs before onStart.
		lifecycleHelper.onStart();
		
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		
		GlobalAppMonitor.unregister(this);
		
		// Pops only when this instance is on top; otherwise its entry stays until onDestroy
		// removes it.
		if( activityStack.size() > 0 && activityStack.peek() == this ) {
			activityStack.pop();
			App.getInstance().setActivity( activityStack.isEmpty() ? null : activityStack.peek() );
		}
		
		lifecycleHelper.onStop();
	}
	
	protected void showNoNetworkDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage( getText(R.string.errorLoadingAppNoNetwork).toString() );
			// Both the button and cancelling call exitApp, so the dialog cannot be closed without
			// exiting.
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					exitApp();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlgInt) {
					exitApp();
				}
			});
			
			
		builder.create().show();
		} catch( Throwable e ) {
			
		}
	}
	
	public void onAppStateReady( final AppState state ) {
		
	}
	
	protected void applyIssueUpdate( PdfDocument object ) {
		try {
			// The issue is queued and committed, its old download deleted and its cached pages
			// dropped before the new download starts.
			App.getInstance().getDownloadStore().enqueue(object);
			App.getInstance().getDownloadStore().commit();
			App.getInstance().createIssueDownload(object).delete();
			if( PageCache.getInstance() != null )
				PageCache.getInstance().removeGroup(object.getId());
			App.getInstance().startDownload(object);
			
			// Merged documents lose their modified flag only after the download has been started.
			if( object instanceof MergedPdfDocument )
				( (MergedPdfDocument)object ).resetModified();
			
		} catch( Throwable th ) {
			Log.e( P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", th );
		}
	}
	
	@Override
	public void showBlockingProgressDialog() {
		if(loadingDialog==null) 
			return;

		// The message is set again on every show.
		loadingDialog.setMessage( getText(R.string.app_loading) );
		loadingDialog.show();
	}
	
	public AlertDialog showMsgOkDialog( int strTitle, int strMessage, int strBtnText, android.content.DialogInterface.OnClickListener okListener ) {
		AlertDialog.Builder b = new AlertDialog.Builder( P4PActivity.this );
		// A resource id of 0 leaves out the title or message; a button text of 0 falls back to the
		// platform's OK label.
		if( strTitle != 0 )
			b.setTitle(strTitle);
		if( strMessage != 0 )
			b.setMessage(strMessage);
		if( strBtnText == 0 )
			b.setPositiveButton(android.R.string.ok,okListener);
		else 
			b.setPositiveButton(strBtnText,okListener);
		
		AlertDialog d = b.create();
		
		d.show();
		return d;
	}
	
	/**
	 * @return Returns true if the user has to wait for the issue update download to finish
	 */
	protected boolean showIssueUpdatePopup(P4PFragment callback, PdfDocument object, Object argument) {
		// Stored on every call, even on the paths that never show the dialog.
		this.pendingCallback = callback;
		
		try {
			// Offline, the copy already on the device opens at once and no update is attempted.
			if (!AppSession.isNetworkAvailable()) {
				handleIssueOpen( object );
				return false;
			}
			
			ZipDir zip = App.getInstance().createIssueDownload( object );
			//state 3: an update of the issue is available
			if ( zip.getState() == 3 ) {
				// If the dialog is already showing, nothing is stored or shown and false is
				// returned.
				if ( updateIssueDialog != null && ! updateIssueDialog.isShowing() ) {
					pendingArgument = argument;
					pendingIssue = object;
					updateIssueDialog.show();
					return true;
				}
			} else {
				// Any other state starts a fresh download the same way as applyIssueUpdate,
				// without resetting merged documents.
				App.getInstance().getDownloadStore().enqueue( object );
				App.getInstance().getDownloadStore().commit();
				App.getInstance().createIssueDownload(object).delete();
				if (PageCache.getInstance() != null)
					PageCache.getInstance().removeGroup(object.getId());
				App.getInstance().startDownload( object );
			}
			
		} catch( Throwable th ) {
			Log.e( P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", th );
		}
		
		return false;
	}
	
	protected void showLinkDialog( String title, String txt, String link ) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage( txt );
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// With a non-empty link, OK opens it in a new task; in every case the activity
					// then finishes.
					if (link != null && link.length() > 0) {
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						intent.setData(Uri.parse(link));
						startActivity(intent);
						
						
					} else if (link == null || link.length() == 0) {
						
					}
					finish();
				}
			});
			// Not cancelable, so only the OK button closes it.
			builder.setCancelable(false);
			builder.create().show();
		} catch( Throwable e ) {
			
		}
		// Set right after showing, so the process ends once this activity is destroyed.
		exitRequested = true;
	}
	
	public boolean openCloudIssue(BookmarkItem item) {
		//open reader at the page
		PdfConfig.ReaderIntentBuilder it = createPdfReader( item.getPage(), item.getPageIndex(),true,false );
		
		// Bookmarks hold raw page indexes, hence isBookmark true; the result is what starting the
		// reader reports.
		boolean ok = it.start();
		if( !ok )
			return false;
		
		return true;
	}
	
}
