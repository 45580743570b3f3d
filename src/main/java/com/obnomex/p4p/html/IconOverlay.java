/*
 * Describes one icon drawn over a media area. The constructor reads the type, resolution, position
 * and icon file name from a JSON entry. draw decodes the icon lazily, scales it by the zoom and
 * places it in a corner or the center of the given rectangle. The decoded bitmap is kept for later
 * draws, and a failed decode is tried again on the next call.
 */
package com.obnomex.p4p.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IconOverlay {

    // 1 = center, 2 = top-left, 3 = top-right, 4 = bottom-left, 5 = bottom-right, 0 = unknown
    private int position;
    private int density;

    private File file;
    private Bitmap bitmap;

    private String mediaType;

    public IconOverlay(JSONObject dao, File dir) throws JSONException {

        mediaType = dao.getString("media_type");
        String s = "Standard";
        if (dao.has("resolution"))
            s = dao.getString("resolution");
        // Only a resolution of Retina, in any case, gives density 2; a missing or other value
        // gives 1.
        density = ("Retina".equalsIgnoreCase(s) ? 2 : 1);


        s = "center";
        if (dao.has("position"))
            s = dao.getString("position");

        // A position string that matches none of these leaves position at 0, which no case in draw
        // handles, so the icon lands at the rectangle's top-left.
        if (s.equals("center"))
            position = 1;
        else if (s.equals("top-left"))
            position = 2;
        else if (s.equals("top-right"))
            position = 3;
        else if (s.equals("bottom-left"))
            position = 4;
        else if (s.equals("bottom-right"))
            position = 5;

        String iconSource = null;
        if (dao.has("icon"))
            iconSource = dao.getString("icon");

        if (iconSource != null)
            file = new File(dir, iconSource);
        else
            file = null;
    }

    public boolean draw(Canvas canvas, RectF r, float bmpZoom) {

        if (bitmap == null && file != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A density-2 icon is declared at 264 and decoded for 132, so BitmapFactory halves it:
            // a 200x100 file becomes 100x50.
            opt.inDensity = (density == 1 ? 132 : 264);
            opt.inTargetDensity = 132;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        }

        if (bitmap == null)
            return false;

        Rect s = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        int w = (int) (s.width() * bmpZoom);
        int h = (int) (s.height() * bmpZoom);

        int rx = (int) r.left;
        int ry = (int) r.top;

        switch (position) {
            case 1:
                // Example: r from (10,20) to (110,220), a 40x30 bitmap and zoom 1.5 give w=60 and
                // h=45, so rx=10+50-30=30 and ry=20+100-22=98.
                rx += (int) (r.width() / 2) - (int) (w / 2);
                ry += (int) (r.height() / 2) - (int) (h / 2);
                break;
            case 2:
                break;
            case 4:
                ry += (int) (r.height()) - h;
                break;
            case 5:
                rx += (int) (r.width()) - w;
                ry += (int) (r.height()) - h;
                break;
            case 3:
                rx += (int) (r.width()) - w;
                break;
        }

        Rect d = new Rect(rx, ry, rx + w, ry + h);

        canvas.drawBitmap(bitmap, s, d, null);

        return true;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getDensity() {
        return density;
    }
}
