/*
 * Shows the archived PDF issues from the app's download store in a grid. Each cell shows a cover
 * thumbnail, the group title, the release date, the size and the download state. A tap starts a
 * download, re-downloads a modified copy, opens the reader or toggles a delete selection,
 * depending on the cell's state and on edit mode. EditModeController collects the selection and
 * runs ArchiveDeleteTask; when its progress dialog is dismissed, the grid reloads. On resume the
 * fragment listens for "evAppInitDone" and starts login, and the handler for that event then loads
 * the documents or shows a dialog.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.catalog.AppConfig;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ProgressListener;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.thumbs.ThumbCallback;
import com.obnomex.util.thumbs.ThumbRequest;
import com.obnomex.util.thumbs.ThumbsManager;

import de.tortador.pnpdigital.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the grid's click and long-click listener, as the dismiss listener of the delete progress
 * dialog and as an EventBus listener for the app-init event.
 */
public class ArchiveFragment extends P4PFragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,DialogInterface.OnDismissListener,EventListener{
    GridView mGrid;
    DocsAdapter mGridAdapter;
    /**
     * Replaced on each loadDocs call, and each replacement gets a new DocsAdapter, so adapter and
     * field always hold the same list.
     */
    List<MergedPdfDocument> mDocs;
    View mEditButton;
    View mEditCancelButton;
    View mEditConfirmButton;
    /**
     * Shared with EditModeController, which hands it to ArchiveDeleteTask; this fragment is its
     * dismiss listener.
     */
    ProgressDialog mDeleteProgressDialog;
    EditModeController mEditCtrl;
    
    private static DateFormat mItemDescSdf=new SimpleDateFormat("dd.MM.yyyy");
    String mItemDescTemplate=null;
    
    /**
     * One holder per inflated cell, kept as the view's tag. Each bind replaces doc, docState and
     * thumbRequest, so the async callbacks compare against these fields to drop results meant for
     * an earlier binding of a recycled view.
     */
    class ItemViewHolder implements ThumbCallback,ProgressListener{
        ImageView cover;
        ImageView delMark;
        TextView progressText;
        TextView detailsText;
        View overlay;
        View newLabel;
        View updateLabel;
        View coverContainer;
        ProgressBar progressBar;
        /**
         * Download state object for the bound doc; the download callbacks match it by identity
         * against dwn.getZipDir().
         */
        ZipDir docState;
        /**
         * Matched by identity in thumbAvailable, so a bitmap for a previous binding is ignored.
         */
        ThumbRequest thumbRequest;
        MergedPdfDocument doc;
        
        /**
         * Looks each child view up once, so that bind can set them without repeated searches.
         */
        ItemViewHolder(View v){
            cover=(ImageView)v.findViewById(R.id.archItemCoverImageView);
            delMark=(ImageView)v.findViewById(R.id.archItemDelMarkImageView);
            progressText=(TextView)v.findViewById(R.id.archItemProgressText);
            detailsText=(TextView)v.findViewById(R.id.archItemDetailsTextView);
            overlay=v.findViewById(R.id.archItemOverlay);
            newLabel=v.findViewById(R.id.archItemNewLabel);
            updateLabel=v.findViewById(R.id.archItemUpdateLabel);
            progressBar=(ProgressBar)v.findViewById(R.id.archItemProgressBar);
            coverContainer=v.findViewById(R.id.coverContainer);
        }
        
        /**
         * Fills the details text and cover, then sets the labels, progress views and delete mark
         * by download state. States 1 and 2 are handled together; state 3 and unknown states
         * return early, so the closing background line runs only for states 0, 1 and 2. The detail
         * text is the group title, a line break, the formatted release date, " / " and the
         * formatted PDF size.
         */
        void bind(MergedPdfDocument doc){
            this.doc=doc;
            /*
             * description
             */
            detailsText.setText(this.doc.getGroup().getTitle()+"\n"+mItemDescSdf.format(this.doc.getReleaseDateFull())+" / "+FileSizeFormat.formatSize(doc.getPdfSize()));
            
            /*
             * cover
             */
            thumbRequest=ThumbsManager.getInstance().request(this.doc.getCoverUrl(false), Long.toString(this.doc.getPdfUpdate().getTime()), this);
            // The request is keyed by the cover URL plus the PDF update time in milliseconds as a
            // string; this holder is passed as the callback for later delivery.
            Bitmap tBmp=thumbRequest.getBitmap();
            // Clearing the image stops a recycled cell from showing the previous document's cover
            // until thumbAvailable delivers the new one.
            if(tBmp==null){
                cover.setImageBitmap(null);
            }
            else{
                cover.setImageBitmap(tBmp);
            }
            
            /*
             * progress
             */
            docState=App.getInstance().createIssueDownload(this.doc);
            
            // Hidden by default on every bind; only the modified branch of state 3 shows it again.
            updateLabel.setVisibility(View.INVISIBLE);
            
            switch(docState.getState()){
                case 1:
                case 2:
                {
                    // Registers this holder as listener of the running download, so onProgress and
                    // onStatus update this cell. The initial text comes from the current progress,
                    // so the cell doesn't wait for the next callback.
                    Downloader dwn=docState.obtainDownload(true);
                    dwn.setListener(this);
                    newLabel.setVisibility(View.INVISIBLE);
                    progressText.setText(FileSizeFormat.formatProgress(dwn.getProgress(), dwn.getProgressMax()));
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                    
                    // In edit mode the delete mark is shown, and its enabled state mirrors whether
                    // this doc is in the selection set.
                    if(mEditCtrl.isEditing()){
                        delMark.setVisibility(View.VISIBLE);
                        delMark.setEnabled(mEditCtrl.isSelected(this.doc));
                    }
                    else{
                        delMark.setVisibility(View.INVISIBLE);
                    }
                }
                break;
                
                case 3:{
                    progressText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // A modified on-device copy keeps the overlay, shows the update label and uses
                    // the normal background. The early return skips the shared code below, which
                    // would otherwise set the delete mark a second time.
                    if(this.doc.isModified()){
                        newLabel.setVisibility(View.INVISIBLE);
                        updateLabel.setVisibility(View.VISIBLE);
                        overlay.setVisibility(View.VISIBLE);
                        coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
                        if(mEditCtrl.isEditing()){
                            delMark.setVisibility(View.VISIBLE);
                            delMark.setEnabled(mEditCtrl.isSelected(this.doc));
                        }
                        else{
                            delMark.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }
                    else{
                        // An unmodified on-device copy drops the overlay and uses the on-device
                        // background.
                        newLabel.setVisibility(View.INVISIBLE);
                        overlay.setVisibility(View.INVISIBLE);
                        coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
                    }
                    
                    if(mEditCtrl.isEditing()){
                        delMark.setVisibility(View.VISIBLE);
                        delMark.setEnabled(mEditCtrl.isSelected(this.doc));
                    }
                    else{
                        delMark.setVisibility(View.INVISIBLE);
                    }
                }
                // Returning here keeps the closing setBackgroundResource from overwriting the
                // on-device background.
                return;
                
                // No delete mark is shown in state 0, even in edit mode, because onItemClick never
                // selects documents in this state.
                case 0:{
                    progressText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    newLabel.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.INVISIBLE);
                    delMark.setVisibility(View.INVISIBLE);
                }
                break;
                
                // Any other state returns without touching the progress, label, overlay or
                // delete-mark views.
                default:
                    return;
            }
            
            // Reached only from states 0, 1 and 2.
            coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
        }
        
        @Override
        public void onStatus(final Downloader dwn,int status){
            android.app.Activity act=getActivity();
            if(act==null)
                return;
            act.runOnUiThread(new Runnable(){
                public void run() {
                    if(dwn.getZipDir()==docState){
                        progressText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        newLabel.setVisibility(View.VISIBLE);
                        mGrid.invalidateViews();
                    }
                }
            });
        }
        
        @Override
        public void onProgress(final Downloader dwn,final int p,final int pMax){
            android.app.Activity act=getActivity();
            if(act==null)
                return;
            act.runOnUiThread(new Runnable(){
                public void run() {
                    if(dwn.getZipDir()==docState){
                        if(p<pMax){
                            progressText.setText(FileSizeFormat.formatProgress(p, pMax));
                            progressText.invalidate();
                        }
                        else{
                            progressText.setVisibility(View.INVISIBLE);
                            if(!mEditCtrl.isEditing()){
                                overlay.setVisibility(View.INVISIBLE);    
                            }
                            coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
                            overlay.postInvalidate();
                        }
                        progressBar.setMax(dwn.getProgressMax());
                        progressBar.setProgress(dwn.getProgress());
                        progressBar.invalidate();
                    }
                }
            });
        }
        
        /**
         * Returns true only when req is this holder's current request, even if its bitmap is still
         * null. A request from an earlier binding returns false and leaves the cover alone.
         */
        public boolean thumbAvailable(ThumbRequest req){
            if(thumbRequest==req){
                Bitmap tBmp=thumbRequest.getBitmap();
                if(tBmp!=null){
                    cover.setImageBitmap(tBmp);
                }
                return true;
            }
            else{
                return false;
            }
        }
    }
    
    /**
     * Position 0 always uses one cached header view, inflated once and bound again on each call.
     * Other positions reuse convertView, except when that view is the header.
     */
    class DocsAdapter extends BaseAdapter{
        private List<MergedPdfDocument> docs;
        private View headerView;
        
        public DocsAdapter(List<MergedPdfDocument> docs){
            this.docs=docs;
        }
        
        public int getCount() {
            // The count comes straight from the list passed in; a new list needs a new adapter, as
            // loadDocs creates.
            return this.docs.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if(position==0){
                if(headerView==null){
                    headerView=LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, parent,false);
                    ItemViewHolder holder=new ItemViewHolder(headerView);
                    headerView.setTag(holder);
                }
                
                ItemViewHolder holder=(ItemViewHolder)headerView.getTag();
                MergedPdfDocument doc=this.docs.get(position);
                holder.bind(doc);
                
                return headerView;
            }
            else{
                View v;
                ItemViewHolder holder;
                // Refusing the header as convertView keeps the one cached view from showing at
                // position 0 and at another position at once.
                if(convertView==null||convertView==headerView){
                    v=LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, parent,false);
                    holder=new ItemViewHolder(v);
                    v.setTag(holder);
                }
                else{
                    v=convertView;
                }
                
                holder=(ItemViewHolder)v.getTag();
                MergedPdfDocument doc=this.docs.get(position);
                holder.bind(doc);
                return v;
            }
        }
    }
    
    /**
     * Switches between the normal views and the edit views, and keeps the set of documents chosen
     * for deletion. The yes and no buttons of the confirmation dialog both go to
     * onClick(DialogInterface, int).
     */
    class EditModeController implements View.OnClickListener,DialogInterface.OnClickListener{
        private View editButton;
        private View cancelButton;
        private View confirmButton;
        private View[] normalViews;
        private View[] editViews;
        private boolean editing=false;
        private AlertDialog confirmDialog;
        private ProgressDialog deleteProgressDialog;
        
        /**
         * Membership uses PdfDocument's equals and hashCode; isSelected takes any Object and is
         * called with MergedPdfDocument instances.
         */
        private HashSet<PdfDocument> selectedDocs=new HashSet<PdfDocument>();
        
        public EditModeController(View editButton,View cancelButton,View confirmButton,View[] editViews, View[] normalViews,CharSequence confirmText,ProgressDialog deleteProgressDialog){
            this.editButton=editButton;
            this.editButton.setOnClickListener(this);
            this.cancelButton=cancelButton;
            this.cancelButton.setOnClickListener(this);
            this.confirmButton=confirmButton;
            this.confirmButton.setOnClickListener(this);
            this.normalViews=normalViews;
            this.editViews=editViews;
            
            // Built once here and reused; it needs getActivity() to be non-null, so the controller
            // is created in onCreateView.
            this.confirmDialog=new AlertDialog.Builder(getActivity()).setMessage(confirmText).setPositiveButton(R.string.yes, this)
            .setNegativeButton(R.string.no, this).create();
            
            this.deleteProgressDialog=deleteProgressDialog;
        }
        
        /**
         * The edit button hides the normal views, shows the edit views and disables confirm until
         * something is selected. The cancel button reverses this and clears the selection. Both
         * invalidate the grid so cells add or drop their delete marks.
         */
        public void onClick(View v) {
            if(v==editButton){
                for(int i=0;i<normalViews.length;i++){
                    normalViews[i].setVisibility(View.GONE);
                }
                for(int i=0;i<editViews.length;i++){
                    editViews[i].setVisibility(View.VISIBLE);
                }
                
                confirmButton.setEnabled(false);
                editing=true;
                mGrid.invalidateViews();
            }
            else if(v==cancelButton){
                for(int i=0;i<editViews.length;i++){
                    editViews[i].setVisibility(View.GONE);
                }
                for(int i=0;i<normalViews.length;i++){
                    normalViews[i].setVisibility(View.VISIBLE);
                }
                editing=false;
                mGrid.invalidateViews();
                
                this.selectedDocs.clear();
            }
            else if(v==confirmButton){
                confirmDialog.show();
            }
        }

        public boolean isEditing(){
            return this.editing;
        }
        
        public boolean isSelected(Object key){
            return this.selectedDocs.contains(key);
        }
        
        /**
         * Returns true if doc is now selected. Confirm is enabled whenever the set is non-empty:
         * selecting A gives {A} and enables it; removing A leaves {} and disables it again.
         */
        public boolean toggleSelection(PdfDocument doc){
            if(this.selectedDocs.remove(doc)){
                if(this.selectedDocs.size()==0){
                    this.confirmButton.setEnabled(false);
                    this.confirmButton.postInvalidate();
                }
                return false;
            }
            else{
                this.selectedDocs.add(doc);
                this.confirmButton.setEnabled(true);
                this.confirmButton.postInvalidate();
                return true;
            }
        }

        /**
         * Only the positive button acts; the negative button just lets the dialog close. A delete
         * task starts only if something is selected, and then onClick(cancelButton) leaves edit
         * mode.
         */
        public void onClick(DialogInterface dialog, int which) {
            if(which==DialogInterface.BUTTON_POSITIVE){
                if(this.selectedDocs.size()>0){
                    ArchiveDeleteTask task=new ArchiveDeleteTask(this.selectedDocs,this.deleteProgressDialog);
                    task.execute((Void)null);
                }
                onClick(cancelButton);
            }
        }
    }
    
    /**
     * Loads the documents for the current routes from the download store, with the issue store
     * passed along, then sets a new adapter on the grid.
     */
    protected void loadDocs(){
        mDocs=App.getInstance().getDownloadStore().loadDocuments(App.getInstance().getAppState().getRoutes(),false,App.getInstance().getIssueStore());
        mGridAdapter=new DocsAdapter(mDocs);
        mGrid.setAdapter(mGridAdapter);
    }
    
    /**
     * In edit mode, a tap toggles selection for any state except 0. Otherwise, state 0 starts a
     * download. In state 3 a modified copy is removed from the store, its files are deleted and
     * the download starts again; an unmodified copy opens in the reader with the group's default
     * zoom flags. Other states do nothing. The grid is invalidated at the end so cells show the
     * new state.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        ItemViewHolder h=(ItemViewHolder)view.getTag();
        
        if(mEditCtrl.isEditing()){
            if(h.docState.getState()!=0){
                mEditCtrl.toggleSelection(h.doc);
            }
        }
        else{
            switch(h.docState.getState()){
                case 0:
                    Log.i("PDF_DOWNLOAD",h.docState.getCurrentFile());
                    App.getInstance().startDownload(h.doc);
                    break;
                case 3:
                    if(h.doc.isModified()){
                        App.getInstance().getDownloadStore().removeDocument(h.doc);
                        h.docState.delete();
                        (App.getInstance()).startDownload(h.doc);
                    }
                    else{
                        // The cast throws ClassCastException unless the host activity is a
                        // PdfTestActivity.
                        P4PActivity pdfAct=(PdfTestActivity)getActivity();
                        boolean p50Zoom=h.doc.getGroup().getProperties().isPortrait50Zoom();
                        boolean l50Zoom=h.doc.getGroup().getProperties().isLandscape50Zoom();
                        PdfConfig.ReaderIntentBuilder b=pdfAct.createPdfReader(h.doc, 0, false, false);
                        b.setPortrait50Zoom(p50Zoom);
                        b.setLandscape50Zoom(l50Zoom);
                        b.start();
                    }
                    break;
            }
        }
        mGrid.invalidateViews();
    }
    /**
     * Shared by onItemLongClick and the two dialog listeners: the long-press stores the document
     * and seeds the flags from its group, the checkboxes change the flags, and "Open" reads them.
     */
    PdfDocument mDocToOpenWithParams=null;
    boolean pdfPortrait50zoom,pdfLandscape50zoom;
    
    /**
     * Opens the stored document at page index 0 with the flags as left by the checkboxes.
     */
    DialogInterface.OnClickListener mOpenDialogClick=new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            P4PActivity pdfAct=(PdfTestActivity)getActivity();
            PdfDocument d=mDocToOpenWithParams;
            boolean p50Zoom=pdfPortrait50zoom;
            boolean l50Zoom=pdfLandscape50zoom;
            PdfConfig.ReaderIntentBuilder b=pdfAct.createPdfReader(d, 0, false, false);
            b.setPortrait50Zoom(p50Zoom);
            b.setLandscape50Zoom(l50Zoom);
            b.start();
        }
    };
    
    DialogInterface.OnMultiChoiceClickListener mOpenOptsClickListener=new DialogInterface.OnMultiChoiceClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which, boolean value) {
            // Index 0 and index 1 follow the order of the two items built in onItemLongClick.
            switch(which){
                case 0:
                    pdfPortrait50zoom=value;
                    break;
                case 1:
                    pdfLandscape50zoom=value;
                    break;
            }
        }
    };
    
    /**
     * Returns false, leaving the long-press unconsumed, in edit mode or for any state other than
     * 3. For state 3 it shows a dialog with two zoom checkboxes, preset from the group properties,
     * and an "Open" button.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id){
        if(mEditCtrl.isEditing())
            return false;
        
        ItemViewHolder h=(ItemViewHolder)view.getTag();
        if(h.docState.getState()==3){
            mDocToOpenWithParams=h.doc;
            pdfPortrait50zoom=mDocToOpenWithParams.getGroup().getProperties().isPortrait50Zoom();
            pdfLandscape50zoom=mDocToOpenWithParams.getGroup().getProperties().isLandscape50Zoom();
            AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
            b.setMultiChoiceItems(new CharSequence[]{
                "pdfPortrait50zoom","pdfLandscape50zoom"
            }, new boolean[]{
                pdfPortrait50zoom,pdfLandscape50zoom
            }, mOpenOptsClickListener);
            b.setPositiveButton("Open", mOpenDialogClick);
            b.create().show();
            return true;
        }
        else{
            return false;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Calls initArchive on the application object before any view is created.
        super.onCreate(savedInstanceState);
        App app=App.getInstance();
        getP4PActivity();
        app.initArchive();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.pdftest_act_archive, container,false);
        mItemDescTemplate="%1$s / %2$s";
        mGrid=(GridView)v.findViewById(R.id.archGridView);
        mGrid.setOnItemClickListener(this);
        mGrid.setOnItemLongClickListener(this);
        
        mEditButton=v.findViewById(R.id.archEditBtn);
        mEditCancelButton=v.findViewById(R.id.archEditCancelBtn);
        mEditConfirmButton=v.findViewById(R.id.archEditConfirmBtn);
        
        mDeleteProgressDialog=new ProgressDialog(getActivity());
        mDeleteProgressDialog.setIndeterminate(true);
        mDeleteProgressDialog.setCancelable(false);
        mDeleteProgressDialog.setMessage(getText(R.string.deleteProgressText));
        mDeleteProgressDialog.setOnDismissListener(this);
        
        mEditCtrl=new EditModeController(mEditButton, mEditCancelButton, mEditConfirmButton,new View[]{
            mEditConfirmButton,mEditCancelButton
        },new View[]{
            mEditButton
        },getText(R.string.deleteComfirmText),mDeleteProgressDialog);
        return v;
    }
    
    /**
     * Registered only on mDeleteProgressDialog, so the grid reloads each time that dialog is
     * dismissed.
     */
    public void onDismiss(DialogInterface dialog) {
        loadDocs();
    }

    @Override
    public void onResume(){
        super.onResume();
        EventBus.addListener("evAppInitDone",this);
        if(App.getInstance().startLogin(false)){
            if(App.getInstance().getDownloadStore()!=null){
                App.getInstance().getDownloadStore().reload();
            }
            ((PdfTestActivity)getActivity()).showBlockingProgressDialog();
        }
    }
    
    /**
     * Invalidates the app state before calling startLogin(true). When that returns true, it
     * reloads the download store and shows the blocking dialog.
     */
    public void refreshContent(View v){
        App.getInstance().getAppState().invalidate();
        
        if(App.getInstance().startLogin(true)){
            App.getInstance().getDownloadStore().reload();
            ((PdfTestActivity)getActivity()).showBlockingProgressDialog();
        }
    }
    
    /**
     * Events that arrive while the fragment is detached are ignored, because the handler needs
     * getActivity(). After handling, it returns isAdded(), since the handler may have finished the
     * activity.
     */
    public boolean uiEvent(String type,Object args){
        if(!isAdded())
            return false;
        
        if(type.equals("evAppInitDone")){
            onApplicationInitDone((AppState)args);
            return isAdded();
         }
        
        return false;
    }
    
    /**
     * Hides the blocking dialog, then acts on the status code. 100 shows a link dialog with the
     * config's update text and store link. -1 and -1000 show an error dialog that finishes the
     * activity on OK or on cancel. Any other code loads the documents.
     */
    public void onApplicationInitDone(AppState state){
        ((PdfTestActivity)getActivity()).hideBlockingProgressDialog();
        if(state.getStatusCode()==100){
            AppConfig cfg=state.getConfig();
            ((PdfTestActivity)getActivity()).showLinkDialog(null, cfg.getUpdateText(),cfg.getAndroidStoreLink());
        }
        else if(state.getStatusCode()==-1){
            AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
            b.setMessage(this.getText(R.string.networkError).toString());
            b.setNegativeButton("Ok", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
            b.create().show();
        }
        else if(state.getStatusCode()==-1000){
            AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
            b.setMessage(R.string.appLoadingError);
            b.setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
            b.create().show();
        }
        else{
            loadDocs();
        }
    }
}
