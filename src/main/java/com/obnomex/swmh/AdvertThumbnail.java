/*
 * Holds an advert's link and image, loading the image through ThumbsManager and showing it in a
 * bound ImageView once it is ready. The three-argument constructor requests the thumbnail and
 * keeps any bitmap that is already available. bindView stores the view through a weak reference
 * and tags the view with this object. thumbAvailable later stores the delivered bitmap and posts a
 * UI update that fades the image in.
 */
package com.obnomex.swmh;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;
import com.obnomex.util.thumbs.ThumbRequest;

import de.tortador.pnpdigital.R;

import java.lang.ref.WeakReference;

public class AdvertThumbnail implements ThumbListener {
    private String url;
    private String imageUrl;
    private String modified;
    private ThumbRequest thumbRequest;
    private Bitmap bitmap;
    private WeakReference<ImageView> imageViewRef;

    // Test advert built from the bundled drawables
    public AdvertThumbnail() {
        // Chooses one of three bundled drawables from isPhone and isPortrait, sets a fixed url,
        // and requests no thumbnail.
        if (PNPApp.getInstance2().isPhone()) {
            if (PNPApp.getInstance2().isPortrait())
                bitmap = BitmapFactory.decodeResource(PNPApp.getInstance2().getResources(), R.drawable.test_ad_tablet_pm);
            else
                bitmap = BitmapFactory.decodeResource(PNPApp.getInstance2().getResources(), R.drawable.test_ad_tablet_ls);
        } else {
            bitmap = BitmapFactory.decodeResource(PNPApp.getInstance2().getResources(), R.drawable.test_ad_smartphone);
        }
        url = "http://google.de";
    }

    public AdvertThumbnail(String url, String imageUrl, String modified) {
        this.url = url;
        this.imageUrl = imageUrl;
        this.modified = modified;
        if (imageUrl != null) {
            thumbRequest = ThumbsManager.getInstance().requestThumb(imageUrl, modified, this);
            // The bitmap may still be null here; thumbAvailable fills it in when the request
            // completes.
            bitmap = thumbRequest.getBitmap();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getUrl() {
        return url;
    }

    public void bindView(ImageView imageView) {
        imageView.setTag(this);
        // A view with no image yet starts transparent so the later alpha animation fades it in; a
        // view already showing an image stays visible.
        if (imageView.getDrawable() == null)
            imageView.setAlpha(0.0f);
        imageViewRef = new WeakReference<>(imageView);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.animate().alpha(1f);
        }
    }

    @Override
    public boolean thumbAvailable(ThumbRequest request) {
        try {
            // Only the request this object started counts; any other request returns false.
            if (thumbRequest == request) {
                bitmap = request.getBitmap();
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been bound to another advert since the post, and
                            // this tag check stops a stale bitmap from replacing that advert's
                            // image.
                            if (imageView.getTag() != AdvertThumbnail.this)
                                return;
                            imageView.setImageBitmap(bitmap);
                            imageView.animate().alpha(1f);
                        }
                    });
                }
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public String toString() {
        return "Advert{" +
                "mUrl='" + url + '\'' +
                ", mImageUrl='" + imageUrl + '\'' +
                ", mModified='" + modified + '\'' +
                '}';
    }
}
