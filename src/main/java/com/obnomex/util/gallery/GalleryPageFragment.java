/*
 * Shows one gallery item by inflating the page layout and reading four strings from the fragment
 * arguments. It puts the file URI into a PictureView and the item number, credit and HTML
 * description into text views. With no arguments the inflated layout comes back unbound and every
 * field stays null.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.resources.Id;
import com.obnomex.resources.Layout;
import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.util.TextUtil;
import com.obnomex.util.gui.PictureView;

public class GalleryPageFragment extends P4PFragmentBase {

    protected PictureView pictureView;

    protected TextView itemNumberView;
    protected TextView creditView;
    protected TextView descriptionView;

    protected String fileUri;
    protected String itemNumber;
    protected String credit;
    protected String description;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(Layout.fragment_gallery_page, container, false);

        Bundle b = getArguments();

        if(b==null){
            return v;
        }

        // Bundle.getString returns null for a missing key, so any of these four fields may be
        // null.
        fileUri = b.getString("galleryFileUri");
        itemNumber = b.getString("galleryItemNumber");
        credit = b.getString("galleryCredit");
        description = b.getString("galleryDescription");

        pictureView = v.findViewById(Id.gallery_picture);
        pictureView.setImageUri(fileUri);

        itemNumberView = v.findViewById(Id.gallery_item_number);
        itemNumberView.setText(TextUtil.toDisplayText(itemNumber));

        creditView = v.findViewById(Id.gallery_credit);
        creditView.setText(TextUtil.toDisplayText(credit));

        descriptionView = v.findViewById(Id.gallery_description);
        // Html.fromHtml turns the markup into styled spans, and the SPANNABLE buffer type stores
        // the text as a Spannable so those spans can still be changed later.
        descriptionView.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);


        return v;

    }
}
