/*
 * Inflates the gallery layout, copies four string lists out of the fragment's arguments into
 * fields, then passes a new GalleryPageChangeListener built from this fragment to the pager.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.resources.Id;
import com.obnomex.resources.Layout;
import com.obnomex.p4p.compat.P4PFragmentBase;

import java.util.List;

public class GalleryFragment extends P4PFragmentBase {

    protected ViewPager pager;

    /**
     * Filled only in onCreateView; Bundle.getStringArrayList gives null for an absent key, so each
     * list may be null.
     */
    protected List<String> fileUriList;
    protected List<String> itemNumberList;
    protected List<String> creditList;
    protected List<String> descriptionList;


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(Layout.fragment_gallery, container, false);

        Bundle b = getArguments();

        fileUriList = b.getStringArrayList("galleryFileUriList");
        itemNumberList = b.getStringArrayList("galleryItemNumberList");
        creditList = b.getStringArrayList("galleryCreditList");
        descriptionList = b.getStringArrayList("galleryDescriptionList");

        pager = v.findViewById(Id.gallery_pager);
        pager.a(new GalleryPageChangeListener(this));

        return v;

    }

}
