package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for objects placed on a PDF page: bounds are stored in original page units and mapped to
 * screen pixels by setScale.
 */
public abstract class InteractiveObject {

    public static enum ObjectType {
        BOX,
        CROSSWORD
    }

    protected ObjectType type;
    protected int pageWidth, pageHeight;    // original page size the box coordinates refer to;
    protected int startX, startY, endX, endY; // box coordinates, in unit pixels of that original page size;
    protected int left, top, right, bottom, scaledWidth; // int values for the actual object pixel values on screen;
    protected double scaleX = 1.0, scaleY = 1.0; // scaling factor values for the form pixels for this object on screen;
    protected Object userData;
    protected String cachedHash;
    protected boolean active = false;

    /**
     * Reads the layout written by toJson; any type string other than "CROSSWORD" becomes BOX, and
     * missing keys throw JSONException.
     */
    public InteractiveObject(JSONObject json) throws JSONException {
        JSONObject page = json.getJSONObject("page");
        type = json.getString("type").equals("CROSSWORD") ? ObjectType.CROSSWORD : ObjectType.BOX;
        pageWidth = page.getInt("w");
        pageHeight = page.getInt("h");
        JSONArray bounds = json.getJSONArray("b");
        startX = bounds.getInt(0);
        startY = bounds.getInt(1);
        endX = bounds.getInt(2);
        endY = bounds.getInt(3);
    }

    public InteractiveObject(ObjectType type) {
        this.type = type;
    }


    public static String typeName(InteractiveObject.ObjectType type) {
        return (type == InteractiveObject.ObjectType.CROSSWORD)
                ? "CROSSWORD" : "BOX";
    }

    public void activate() {
        active = true;
    }

    public int getEndY() {
        return endY;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * When includeUnscaledWidth is set, x is shifted left by one scaled page width first, so a
     * point on the second of two side-by-side pages can be tested.
     */
    public boolean containsPoint(float x, float y, boolean includeUnscaledWidth) {
        if (includeUnscaledWidth)
            x -= scaledWidth;
        return y>=top && y<=bottom && x>=left && x<=right;
    }

    public int getCenterX() {
        // Shift by one halves the sum, e.g. left 10 and right 31 give 20.
        return (left+right)>>1;
    }

    public int getCenterY() {
        return (top+bottom)>>1;
    }

    public abstract String computeHash();

    /**
     * The hash is computed once and cached, so it does not follow later changes to the bounds;
     * toJson calls computeHash directly instead.
     */
    public String getHash() {
        if (cachedHash==null)
            cachedHash = computeHash();
        return cachedHash;
    }

    /**
     * override this to change validation behaviour; (default: no specData to validate)
     * @param specData
     * @return false if required data is absent;
     */
    public boolean validateSpecData(JSONObject specData) {
        return true;
    }

    public Object getUserData() {
        return userData;
    }

    public ObjectType getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    // methods for extracting Java data pertaining to the InteractiveObject
    // these must be implemented to provide the logic for how the data will shape the subclass
    // and by extension how the object will be viewed and interacted with on the frontend
    protected abstract JSONObject createSpecData() throws JSONException;

    public int getStartX() {
        return startX;
    }

    public int getEndX() {
        return endX;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Fields are assigned before the check, so on IllegalArgumentException the object still holds
     * the rejected values.
     */
    protected void init(int pageWidth, int pageHeight, int startX, int startY, int endX, int endY) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        if (startX>endX || startY>endY || pageHeight<1 || pageWidth<1)
            throw new IllegalArgumentException();
    }

    /**
     * Must run before containsPoint or the centre getters, since those read the screen fields set
     * here; e.g. page width 600 shown at 1200 gives scaleX 2.0 and startX 50 becomes left 100.
     */
    public void setScale(int screenPageWidth, int screenPageHeight) {
        // A pageWidth or pageHeight of zero gives an infinite or NaN scale here.
        scaleX = (double)screenPageWidth / pageWidth;
        scaleY = (double)screenPageHeight / pageHeight;
        left = (int)Math.round(startX*scaleX);
        top = (int)Math.round(startY*scaleY);
        right = (int)Math.round(endX*scaleX);
        bottom = (int)Math.round(endY*scaleY);
        scaledWidth = (int)Math.round(pageWidth*scaleX);
        // The result is discarded; no scaled height field is kept.
        Math.round(pageHeight*scaleY);
    }

    public JSONObject getExtraSpecData() throws JSONException {
        return null;
    }

    /**
     * Returns null on any failure, including one thrown by a subclass createSpecData, so callers
     * must check for null.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", typeName(type));
            JSONObject page = new JSONObject();
            json.put("page", page);
            page.put("w", pageWidth);
            page.put("h", pageHeight);
            JSONArray bounds = new JSONArray();
            json.put("b", bounds);
            bounds.put(startX); bounds.put(startY);
            bounds.put(endX);   bounds.put(endY);
            json.put("hash", computeHash());
            JSONObject specData = createSpecData();
            if (specData!=null) {
                json.put("specData", specData);
            }
            return json;
        } catch (Throwable e) {
            return null;
        }
    }

    public int getStartY() {
        return startY;
    }

}
