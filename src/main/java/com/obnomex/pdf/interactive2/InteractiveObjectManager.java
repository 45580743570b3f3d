/*
 * Keeps the interactive objects of each page of one PDF issue, such as crosswords. It loads them
 * from a cached JSON file per page, or detects them in a grayscale copy of the page bitmap, then
 * gives each object its saved state from a separate state directory. The shared instance runs load
 * and save tasks on a single-thread executor, so they run off the caller's thread in the order
 * they were queued. Loaded pages are stored in pageObjects by zero-based index and in
 * objectsByPage by one-based page number, and an event is posted for each one. When the selection
 * leaves a crossword, that crossword is saved, and PageObjects draws highlights, cell text and an
 * activation badge onto a canvas.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;

import support.util.enums.ItemTypeUtils;

import app.attrs.DateUtils2;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PageStateListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.interactive.DetectorConfig;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectParser;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.color.ColorDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance() fills in the executor, directories, parser and paints, so callers reach the
 * manager through it.
 */
public class InteractiveObjectManager implements PageStateListener {
    protected File objectsDir;
    protected File stateDir;
    protected int issueId;
    /**
     * Keyed by zero-based page index. It is also the lock under which both page maps are updated
     * together.
     */
    protected SparseArray<PageObjects> pageObjects;
    /**
     * Keyed by one-based page number, which matches the per-page file names and the keys of the
     * combined dump file.
     */
    protected HashMap<Integer, List<InteractiveObject>> objectsByPage;
    protected InteractiveObjectParser factory;
    protected ExecutorService executor = null;
    
    protected CellPaints state;
    protected InteractivePaints paints;
    /**
     * The currently selected crossword cell. Its owner crossword is the one saved when the
     * selection moves to another crossword or is cleared.
     */
    protected Crossword.Cell selectedCell;
    /**
     * Looked up in drawObjects under the CROSSWORD type. An entry of true turns off selection
     * highlighting, and a missing entry counts as false.
     */
    protected HashMap<InteractiveObject.ObjectType, Boolean> typeVisible = new HashMap<>();

    /**
     * Page files are numbered from one, so page index 0 maps to "1.json" in objectsDir.
     */
    protected File getPageFile(int pageIndex) {
        return new File(objectsDir, (new StringBuilder()).append(pageIndex + 1).append(".json").toString());
    }

    @Override
    public void onPageStateChanged(TileManager.TileResult tileResult, boolean flag) {}

    /**
     * Returns the cached objects, or null on a miss. A miss queues a load task without a bitmap,
     * so only an existing page file can fill the page. The result arrives later through the
     * "interactiveObjsLoadedForPage" event.
     */
    public PageObjects getPageObjects(int pageIndex) {
        PageObjects pobj = pageObjects != null ? pageObjects.get(pageIndex) : null;
        if(pobj == null){
            ObjectsLoadTask task = new ObjectsLoadTask(null, pageIndex);
            executor.execute(task);
        }

        return pobj;
    }

    /**
     * Returns false when nothing is selected. Otherwise it queues a save of every object on the
     * selected cell's page, and that task ends the process. Because the executor is
     * single-threaded, tasks queued earlier run first.
     */
    public boolean saveAllAndExit(){
        if(selectedCell == null){
            return false;
        }else {
            // The crossword's user data is the PageObjects holder that claimed it in the
            // PageObjects constructor.
            InteractiveObjectManager.PageObjects po = (InteractiveObjectManager.PageObjects)selectedCell.getOwner().getUserData();
            ObjectsSaveAllTask task = new ObjectsSaveAllTask(po, true);
            executor.execute(task);
            return true;
        }
    }

    /**
     * A crossword is queued for saving when the selection is cleared or moves to a cell owned by a
     * different crossword. The selection is mirrored into paints because drawObjects reads it from
     * there.
     */
    public void setSelection(Crossword.Cell cell, Crossword.Direction direction){
        if(selectedCell != null && (cell == null || selectedCell.getOwner() != cell.getOwner())){
            Crossword crossword = selectedCell.getOwner();
            ObjectsSaveTask task = new ObjectsSaveTask(crossword);
            executor.execute(task);
        }

        selectedCell = cell;
        paints.selectedCell = cell;
        paints.selectedDirection = direction;
    }

    /**
     * Loads one page's objects from its page JSON file, or else by detection on the supplied
     * bitmap. Both paths end in applyObjects.
     */
    public class ObjectsLoadTask implements Runnable {
        protected int pageIndex;
        protected Bitmap pageBitmap = null;

        /**
         * Registers objs in both maps, writes them out when dumpObjects is set, gives each object
         * its saved state, then posts the loaded event with the new holder.
         */
        private void applyObjects(List<InteractiveObject> objs, boolean dumpObjects){
            PageObjects po = new PageObjects(issueId, pageIndex, objs);
            // Both maps change under one lock, so a page is never present in one map and missing
            // from the other.
            synchronized (pageObjects) {
                pageObjects.put(pageIndex, po);
                objectsByPage.put(pageIndex + 1, objs);
            }

            // Only freshly detected objects are dumped, so the next load of this page reads the
            // file instead of running detection again.
            if(dumpObjects){
                File file = null;
                JSONArray arr = null;
                try{
                    file = getPageFile(pageIndex);
                    arr = DateUtils2.toJsonArray(objs);
                    PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    w.print(arr.toString());
                    w.flush();
                    w.close();
                }catch(Throwable e){
                    e.printStackTrace();
                }

                //dump all
                file = new File(objectsDir, "interactiveObjects.json");
                // The combined file is rebuilt from every page loaded so far. For example, after
                // pages 3 and 1 are loaded, it is visited as keys "1" then "3".
                HashMap<Integer, List<InteractiveObject>> objs_total = objectsByPage;
                try{
                    ArrayList<Integer> pages = new ArrayList<>(objs_total.keySet());
                    Collections.sort(pages);
                    JSONObject outObj = new JSONObject();
                    for(int pIdx = 0; pIdx < pages.size(); pIdx++){
                        Integer page = pages.get(pIdx);
                        arr = DateUtils2.toJsonArray(objs_total.get(page));
                        outObj.put(page.toString(), arr);
                    }

                    String jsonStr = outObj.toString();
                    PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    w.print(jsonStr);
                    w.flush();
                    w.close();
                }catch (Throwable e){
                    e.printStackTrace();
                }

            }

            // Each object's state file is found through getObjectFile. If the file fails to read
            // or parse, obj_spec stays null and is still passed to validateSpecData.
            for(int idx = 0; idx < objs.size(); idx++){
                InteractiveObject obj = objs.get(idx);
                File objectFile = getObjectFile(obj);
                if(objectFile.exists() && objectFile.canRead()){
                    JSONObject obj_spec = null;
                    try{
                        String jsonString = DateUtils2.readFile(objectFile, "utf-8");
                        obj_spec = new JSONObject(jsonString);
                    }catch(Throwable e){
                        e.printStackTrace();
                    }
                    obj.validateSpecData(obj_spec);
                }
            }

            // Releases the bitmap reference once the page is applied.
            pageBitmap = null;
            EventBus.post("interactiveObjsLoadedForPage", po);
        }

        @Override
        public void run() {
            try {
                File file = getPageFile(pageIndex);
                // A page file that cannot be read or parsed is deleted, so detection on a bitmap
                // can replace it.
                if(file.exists()){
                    InteractiveObjectParser parser = factory;
                    JSONArray arr = null;
                    List<InteractiveObject> objs = null;
                    try{
                        String jsonString = DateUtils2.readFile(file, "utf-8");
                        arr = new JSONArray(jsonString);
                        objs = parser.parseObjects(arr);
                    }catch(Throwable e){
                        e.printStackTrace();
                    }

                    if(objs != null){
                        applyObjects(objs, false);
                        return;
                    } else {
                        file.delete();
                    }
                }

                // Without a bitmap, as when queued from getPageObjects, there is nothing to detect
                // and the page stays unloaded.
                if (pageBitmap == null){
                    return;
                }

                // The bitmap is released right after conversion, before detection runs on the
                // matrix.
                int[][] gsMatrix = toGrayscaleMatrix(pageBitmap);
                pageBitmap = null;

                applyObjects(factory.detectObjects(gsMatrix), true);

            } catch (Throwable throwable) {
                Log.e("Interactive", "InteractiveObjectsLoadTask.run()", throwable);
            }
        }

        public ObjectsLoadTask(Bitmap pageBitmap, int pageIndex){
            this.pageBitmap = pageBitmap;
            this.pageIndex = pageIndex;
        }
    }

    /**
     * Builds the state file name from the object hash, the issue id and the one-based page. For
     * example, hash "ab", issue 7 and page index 2 give "ab-7-3.json", and stateDir is created on
     * demand. The object's user data must be a PageObjects.
     */
    protected File getObjectFile(InteractiveObject object){
        PageObjects po = (PageObjects)object.getUserData();
        String fileName = new StringBuilder(object.getHash()).append('-').append(po.issueId).append('-').append(po.pageIndex + 1).append(".json").toString();
        if(!stateDir.exists() || !stateDir.isDirectory())
            stateDir.mkdirs();

        File out = new File(stateDir, fileName);
        return out;
    }

    /**
     * Writes each given object as JSON to its state file. An exception stops the loop, so later
     * objects are not written.
     */
    public class ObjectsSaveTask implements Runnable {
        protected InteractiveObject[] objects;

        @Override
        public void run() {
            try {
                for (int idx = 0; idx < objects.length; idx++) {
                    InteractiveObject obj = objects[idx];
                    File file = getObjectFile(obj);

                    DateUtils2.writeJson(file, obj);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        public ObjectsSaveTask(InteractiveObject ... objects){
            this.objects = objects;
        }
    }

    /**
     * Writes every object of one page to its state file. When exitAfterSave is set it then calls
     * System.exit(0), whether or not the writes succeeded.
     */
    public class ObjectsSaveAllTask implements Runnable{
        protected PageObjects pageObjects;
        protected boolean exitAfterSave = false;

        @Override
        public void run(){
            try{
                for(int idx = 0; idx < pageObjects.objects.size(); idx++){
                    InteractiveObject obj = pageObjects.objects.get(idx);
                    File file = getObjectFile(obj);

                    DateUtils2.writeJson(file, obj);
                }
            }catch(Throwable t){
                t.printStackTrace();
            }

            if(exitAfterSave){
                System.exit(0);
            }
        }

        public ObjectsSaveAllTask(PageObjects pObjects, boolean exit){
            this.pageObjects = pObjects;
            this.exitAfterSave = exit;
        }
    }

    /**
     * Its fields are final. The constructor claims each object by setting its user data to this
     * holder, which getObjectFile and saveAllAndExit rely on.
     */
    public class PageObjects {
        public final int issueId;
        public final int pageIndex;
        public final List<InteractiveObject> objects;

        protected PageObjects(int issueId, int pageIndex, List<InteractiveObject> objects) {
            this.issueId = issueId;
            this.pageIndex = pageIndex;
            this.objects = objects;
            for (InteractiveObject io : objects) {
                io.setUserData(this);
            }
        }

        /**
         * Hit test that returns only CROSSWORD objects containing the point. It passes bActive
         * through to containsPoint, and the list is empty when nothing matches.
         */
        public List<InteractiveObject> findCrosswordsAt(float x, float y, boolean bActive) {
            ArrayList<InteractiveObject> ret = new ArrayList<>();
            Iterator<InteractiveObject> iterator = objects.iterator();
            while (iterator.hasNext()) {
                InteractiveObject obj = iterator.next();
                if (obj.containsPoint(x, y, bActive) && obj.getType() == InteractiveObject.ObjectType.CROSSWORD)
                    ret.add(obj);
            }

            return ret;
        }

        /**
         * Passes the scale and vertical offset to every object on the page.
         */
        public void offsetObjects(int scaleFactor, int deltaH) {
            Iterator<InteractiveObject> iterator = objects.iterator();
            while (iterator.hasNext()) {
                InteractiveObject obj = iterator.next();
                obj.setScale(scaleFactor, deltaH);
            }
        }

        /**
         * Walks the page objects: BOX objects are only counted, CROSSWORD objects get cell
         * overlays and possibly a badge, and other types are skipped. The labelled loops end only
         * when the iterator runs out.
         */
        public void drawObjects(Canvas c) {
            InteractivePaints paints = InteractiveObjectManager.this.paints;
            List<InteractiveObject> objects = this.objects;
            Iterator<InteractiveObject> iterator = objects.iterator();
            int i = 0;
            label0:
            do {
                InteractiveObject obj;
                do {
                    if (!iterator.hasNext()){
                        break label0;
                    }

                    obj = iterator.next();
                    switch (obj.getType()) {
                        case BOX: {
                            Integer.toString(i);
                            i++;
                            break;
                        }

                        default: {
                        }
                        break;

                        case CROSSWORD:
                        if (obj.getType() != InteractiveObject.ObjectType.CROSSWORD)
                            throw new IllegalArgumentException();
                        // Canvas state is saved here and restored after the badge, so each
                        // crossword draws independently.
                        c.save();
                        Crossword.Cell cellarray[][] = ((Crossword) obj).getCells();
                        int cellCount = 0;
                        int widthSum = 0;
                        // widthSum and cellCount collect over the non-null cells to size the
                        // badge.
                        for (int row = 0; row < cellarray.length; row++) {
                            for (int col = 0; col < cellarray[row].length; col++) {
                                boolean bRecalculate = getInstance().typeVisible.containsKey(obj.getType()) ? ((Boolean)getInstance().typeVisible.get(obj.getType())).booleanValue() : false;
                                Crossword.Cell cell = cellarray[row][col];
                                if (cell == null) {
                                    continue;
                                }

                                widthSum = (widthSum + cell.getRightPx()) - cell.getLeftPx();
                                cellCount++;

                                // The selected cell gets the selected fill. An arrow is drawn in
                                // the neighbouring cell in the current direction, sized to 80% of
                                // that cell's height, with its baseline moved down by a fraction
                                // of the text size.
                                if(cell == paints.selectedCell && !bRecalculate){
                                    c.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(), paints.selectedFillPaint);
                                    if(paints.selectedDirection == Crossword.Direction.HORIZONTAL && cell.getRightCell() != null){
                                        paints.arrowPaint.setTextSize(cell.getRightCell().getHeight() * .8f);
                                        c.drawText("\u21e8", cell.getRightCell().getCenterX(), cell.getRightCell().getCenterY() + (0.16f * paints.arrowPaint.getTextSize()), paints.arrowPaint);
                                    } else if(paints.selectedDirection == Crossword.Direction.VERTICAL && cell.getDownCell() != null){
                                        paints.arrowPaint.setTextSize(cell.getDownCell().getHeight() * .8f);
                                        c.drawText("\u21e9", cell.getDownCell().getCenterX(), cell.getDownCell().getCenterY() + (.3f * paints.arrowPaint.getTextSize()), paints.arrowPaint);
                                    }
                                } else if(paints.selectedCell != null && !bRecalculate && paints.selectedCell.indexIn(cell) >= 0){
                                    c.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(), paints.cellFillPaint);
                                }


                                // Picks the text colour by the ordinal of the cell kind. Only
                                // ordinal 2 draws content, at 80% of the cell height, and its
                                // continue skips cells with no content.
                                switch (ItemTypeUtils.ordinalOf(cell.getKind())) {
                                    case 1: {
                                        paints.numberPaint.setColor(-1711276288);
                                        break;
                                    }

                                    case 0: {
                                        paints.numberPaint.setColor(-1711341568);
                                    }
                                    break;

                                    case 2: {
                                        paints.numberPaint.setColor(-16777216);
                                        paints.numberPaint.setTextSize(cell.getHeight() * 0.8f);
                                        if (cell.getContent() == null) {
                                            continue;
                                        }
                                        c.drawText(cell.getContent(), cell.getCenterX(), cell.getCenterY() + (0.4f * paints.numberPaint.getTextSize()), paints.numberPaint);
                                        break;
                                    }

                                }
                            }

                        }

                        // activation hint badge, sized from the average cell width
                        if (!obj.isActive()) {
                            // The sizes use integer maths. For example, widthSum 300 over 10 cells
                            // gives avgWidth 30, so the badge is 180×60, centred on the object,
                            // with corner radius 30 and text size 15+7=22.
                            int avgWidth = widthSum / cellCount;
                            int badgeWidth = avgWidth * 6;
                            int badgeHeight = avgWidth * 2;
                            int left = obj.getCenterX() - (badgeWidth >> 1);
                            int top = obj.getCenterY() - (badgeHeight >> 1);
                            paints.hintRect.set(left, top, left + badgeWidth, top + badgeHeight);
                            paints.badgeTextPaint.setTextSize((avgWidth >> 1) + (avgWidth >> 2));
                            c.drawRoundRect(paints.hintRect, avgWidth, avgWidth, paints.badgePaint);
                            c.drawText(((InteractivePaints) (paints)).hintText, obj.getCenterX(), obj.getCenterY() + 0.4f * paints.badgeTextPaint.getTextSize(), paints.badgeTextPaint);
                        }
                        c.restore();
                    }
                } while (true);
            } while (true);
        }
    }

    /**
     * Returns a row-major [y][x] matrix. Each value is the integer mean of the red, green and blue
     * bytes with alpha ignored, e.g. r=90, g=60, b=30 gives 60, so values stay within 0..255.
     */
    public static int[][] toGrayscaleMatrix(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        int[][] result = new int[h][w];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) {
                int pixel = bitmap.getPixel(j, i);
                int gray = (((pixel) & 0xFF) + ((pixel >> 8) & 0xFF) + ((pixel >> 16) & 0xFF)) / 3;
                result[i][j] = gray & 0xFF;
            }
        }
        return result;
    }

    private static InteractiveObjectManager instance;
    /**
     * Creates the manager on the first call, under the class lock. The directories and issue id
     * come from the current PdfReaderActivity at that moment and stay fixed afterwards.
     */
    public static synchronized InteractiveObjectManager getInstance(){
        if(instance == null){
            instance = new InteractiveObjectManager();
            instance.executor = Executors.newSingleThreadExecutor();
            File pdfDir = PdfReaderActivity.get().getPdfDir();
            instance.issueId = PdfReaderActivity.get().getPdfIssueId();
            instance.objectsDir = new File(pdfDir, "interactiveObjects");
            instance.stateDir = new File(App.getInstance().getExternalStorageDir(), "interactiveObjectsState");
            // mkdir creates only the last level of the path, so pdfDir has to exist already.
            if(!instance.objectsDir.exists())
                instance.objectsDir.mkdir();

            DetectorConfig config = DetectorConfig.createDefault();
            instance.factory = new InteractiveObjectParser(new ColorDetector(config));
            instance.pageObjects = new SparseArray<>();
            instance.objectsByPage = new HashMap<>();
            instance.state = new CellPaints();
            instance.paints = new InteractivePaints(App.getInstance());
        }

        return instance;
    }
}
