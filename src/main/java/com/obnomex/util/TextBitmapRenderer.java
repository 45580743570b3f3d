/*
 * Renders a string into an ARGB_8888 bitmap by inflating a layout into an off-screen FrameLayout,
 * setting the text on its R.id.textView and drawing that view onto a canvas. Instances come from
 * builder(layoutResId).build(); width decides whether the container is measured at an exact width
 * or wraps its content, and every render measures again so the bitmap fits the current text.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import de.tortador.pnpdigital.R;

public class TextBitmapRenderer {
    protected TextView textView;
    protected FrameLayout container;
    protected int widthSpec, heightSpec;

    // a negative width means wrap content
    int width = -1;
    int layoutResId;

    /**
     * Only stores the layout id; nothing is inflated until build().
     */
    public static Builder builder(int layoutResId) {
        Builder b = new Builder();

        b.view = new TextBitmapRenderer();
        b.view.layoutResId = layoutResId;

        return b;
    }

    public static class Builder {
        TextBitmapRenderer view;

        public TextBitmapRenderer build() {
            view.container = new FrameLayout(App.getInstance());
            view.measureAndLayout();

            LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.get());
            // Passing the container as root attaches the inflated layout to it and returns the
            // container, which findViewById then searches.
            View desc = inflater.inflate(view.layoutResId, view.container);
            view.textView = (TextView) desc.findViewById(R.id.textView);

            return view;
        }
    }

    protected void measureAndLayout() {
        // Example: width -1 gives makeMeasureSpec(0, 0), which is UNSPECIFIED, so the text takes
        // its natural width; width 300 gives EXACTLY 300 and longer text wraps. Height is always
        // unspecified, so every line fits.
        widthSpec = ViewGroup.MeasureSpec.makeMeasureSpec(width < 0 ? 0 : width, width < 0 ? 0 : View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        container.setLayoutParams(new FrameLayout.LayoutParams(width < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.measure(widthSpec, heightSpec);
        // Laying out at the origin sets the views' real sizes, which renderToBitmap reads for the
        // bitmap dimensions.
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
    }

    public Bitmap renderToBitmap(String text) {
        textView.setText(text);
        measureAndLayout();

        Bitmap bitmap = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        textView.draw(canvas);

        return bitmap;
    }

    /**
     * Layout is redone only when the width really changes.
     */
    public void setWidth(int width) {
        int oldWidth = this.width;

        this.width = width;

        if (oldWidth != this.width) {
            measureAndLayout();
        }
    }
}
