/*
 * Binds one row of a RecyclerView list to a TmgsListItem and reacts to taps on the row and its
 * bookmark button. The constructor picks a date format and looks up child views based on the
 * layout id it is given. bind stores the item, reads its delete mark from the adapter's listener,
 * and then fills whichever of those views the layout actually contains. onClick works on the item
 * stored by the last bind, so bind must run before any click is handled. Bookmark state lives in
 * item.download, which bind and onClick both refresh through TMGSManager2.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;

import common.types.util.ItemTypeUtils;

import de.tortador.pnpdigital.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TmgsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Set once per holder in the constructor from a string resource, so the pattern differs
     * between separator rows and content rows; the pattern may contain the star markers that
     * setDateText turns into bold tags.
     */
    protected SimpleDateFormat dateFormat;

    // elements of raw view
    protected View rootView;
    protected TextView dateText;
    protected TextView subtitleText;
    protected TextView titleText;
    protected TextView groupNameText;
    protected TextView bodyText;
    protected View buyMark;
    protected View bookmarkButton;
    protected View imageContainer;
    protected ImageView imageView;

    /**
     * The adapter; its own listener field receives the delete-mode queries and click callbacks.
     */
    protected TMGSContentAdapter listener;
    /**
     * Replaced on every bind; onClick reads its type, so a click arriving before the first bind
     * would dereference null.
     */
    protected TmgsListItem item;

    protected View deleteMarkSpacing;
    protected View deleteMark;
    /**
     * Copy of the listener's mark taken in bind and flipped locally in onClick, so repeated clicks
     * between binds keep alternating.
     */
    protected boolean markedForDelete = false;

    public TmgsItemViewHolder(TMGSContentAdapter callback, View view, int type) {
        super(view);
        this.listener = callback;
        this.rootView = view;
        rootView.setOnClickListener(this);

        // Separator layouts look up only the date text, so every other view field stays null; this
        // is why bind checks each view for null before using it.
        if (type == R.layout.p4p_tmgs_item_date_sep) {
            dateFormat = new SimpleDateFormat(view.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
            dateText = (TextView) view.findViewById(R.id.tmgs_item_date_text);
        } else {
            dateFormat = new SimpleDateFormat(view.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());

            dateText = (TextView) view.findViewById(R.id.tmgs_item_date_text);
            subtitleText = (TextView) view.findViewById(R.id.tmgs_item_subtitle_text);
            titleText = (TextView) view.findViewById(R.id.tmgs_item_title_text);
            groupNameText = (TextView) view.findViewById(R.id.tmgs_item_groupname_text);
            bodyText = (TextView) view.findViewById(R.id.tmgs_item_text);
            buyMark = view.findViewById(R.id.tmgs_item_buy_mark);
            bookmarkButton = view.findViewById(R.id.tmgs_item_bookmark_btn);
            // The bookmark button is optional even in content layouts, and this holder handles its
            // clicks as well as clicks on the row.
            if (bookmarkButton != null)
                bookmarkButton.setOnClickListener(this);
            imageContainer = view.findViewById(R.id.p4p_tmgs_item_image_container);
            imageView = (ImageView) view.findViewById(R.id.p4p_tmgs_item_image);

            deleteMarkSpacing = view.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
            deleteMark = view.findViewById(R.id.p4p_tmgs_delete_mark);
        }
    }

    // "**" closes and "*" opens bold text in the formatted date
    private void setDateText(TextView dateView, Date dateToDisplay, String endingText) {

        String dateDisplayText;
        dateDisplayText = dateFormat.format(dateToDisplay);
        // The double star must be replaced first. Otherwise each of its two stars would become an
        // opening tag, and "*X**" would give "<b>X<b><b>" instead of "<b>X</b>".
        dateDisplayText = dateDisplayText.replace("**", "</b>");
        dateDisplayText = dateDisplayText.replace("*", "<b>");
        // endingText is appended after the replacements, so any stars in it are not turned into
        // tags.
        dateView.setText(Html.fromHtml(dateDisplayText+endingText), TextView.BufferType.SPANNABLE);


    }

    public void bind(TmgsListItem item
    ) {
        this.item = item;
        // Read before the switch so both the delete-mark view and a later onClick start from the
        // listener's current state.
        markedForDelete = listener.listener.itemMarkedForDelete(this.item);

        // Only indices 0 to 4 update the views; any other index leaves the recycled row showing
        // whatever it was last bound to.
        switch (ItemTypeUtils.typeIndex(this.item.type)) {
            // date separator
            case 4:
                // Separator rows show the bare date; content rows get a trailing ", " so the date
                // runs into the text that follows it.
                setDateText(dateText, item.date, "");
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                if (dateText != null)
                    setDateText(dateText, item.date, ", ");
                if (groupNameText != null) {

                    PdfDocument issue = null;

                    // Any Throwable while resolving the document only sets issue to null, so the
                    // title falls back to the plain name chain further down.
                    try {
                        issue = this.item.issue != null ? this.item.issue.getDocument() : null;
                        if (issue == null && this.item.download != null) {
                            issue =  this.item.download.issue;
                        }
                    } catch ( Throwable th) {
                        issue = null;
                    }

                    String newsPapertitle = "";
                    if (TMGSManager2.get().getAppCallback().showExtendedGroupName()
                            && issue != null) {
                        final ProductGroup group = issue.getGroup();
                        final String groupName = group != null && group.getGroupName() != null? group.getGroupName() : "";
                        // The group name is prefixed only when it is non-empty and differs from
                        // the issue name ignoring case. For example, group "Daily" with issue
                        // "Sunday" gives "Daily Sunday", but an issue named "daily" falls back to
                        // the plain name.
                        if (!groupName.isEmpty() && !groupName.equalsIgnoreCase(issue.getName())) {
                            newsPapertitle = groupName + " " + issue.getName();
                        } else {
                            // Fallback order is the download's issue name, then the download
                            // item's document name, then the list item's document name, and
                            // finally "".
                            newsPapertitle = this.item.download != null && this.item.download.issue != null
                                    ? this.item.download.issue.getName()
                                    : this.item.download != null && this.item.download.item != null
                                    ? this.item.download.item.getDocument().getName()
                                    :   this.item.issue != null && this.item.issue.getDocument() != null
                                    ? this.item.issue.getDocument().getName()
                                    : "";
                        }
                    } else {
                        newsPapertitle = this.item.download != null && this.item.download.issue != null
                                ? this.item.download.issue.getName()
                                : this.item.download != null && this.item.download.item != null
                                ? this.item.download.item.getDocument().getName()
                                :   this.item.issue != null && this.item.issue.getDocument() != null
                                ? this.item.issue.getDocument().getName()
                                : "";
                    }

                    groupNameText.setText(newsPapertitle);
                }
                if (titleText != null)
                    titleText.setText(Html.fromHtml(item.subtitle));
                if (subtitleText != null) {
                    if (item.detail == null || item.detail.isEmpty()) {
                        subtitleText.setVisibility(View.GONE);
                    } else {
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(Html.fromHtml(item.detail));
                    }
                }
                if (bodyText != null)
                    bodyText.setText(Html.fromHtml(item.url));


                if (buyMark != null) {
                    // Stays -1 when the item has neither a download nor an issue, and the app
                    // callback decides whether even that id counts as accessible.
                    int docId = -1;
                    if (this.item.download != null)
                        docId = this.item.download.getDocumentId();
                    else if (this.item.issue != null)
                        docId = this.item.issue.documentId;
                    if (TMGSManager2.get().getAppCallback().isIssueAccessible(docId)) {
                        // INVISIBLE rather than GONE, so the row keeps the mark's space and its
                        // layout does not shift.
                        buyMark.setVisibility(View.INVISIBLE);
                    } else {
                        buyMark.setVisibility(View.VISIBLE);
                    }
                }
                if (bookmarkButton != null) {
                    // For type 1, bind reloads the bookmark from the manager so the button
                    // reflects the current stored state. For other types, download is left as it
                    // is and the button is never activated.
                    if (this.item.type == 1)
                        this.item.download = TMGSManager2.get().getBookmark(this.item.issue);
                    bookmarkButton.setActivated(this.item.type == 1 && this.item.download != null);
                }
                if (imageContainer != null && imageView != null) {
                    // Rows without a resolvable file hide the image container and clear the
                    // bitmap, so a recycled row does not keep showing an earlier image.
                    if (this.item.resolveFilePath() == null) {
                        imageContainer.setVisibility(View.GONE);
                        imageView.setImageBitmap(null);
                    } else {
                        imageContainer.setVisibility(View.VISIBLE);
                        // The third argument is the issue document's PDF update timestamp when one
                        // exists. Otherwise it is the download's issueName for type indices 1 to 3
                        // and "" for the rest; the index-0 branch repeats the null check that has
                        // already failed, so it also yields "".
                        TMGSManager2.get().getAppCallback().loadImage(listener.listener, this.item.resolveFilePath(),
                                this.item.issue != null && this.item.issue.getDocument() != null ? this.item.issue.getDocument().getPdfUpdateTimestamp() :
                                        (ItemTypeUtils.typeIndex(this.item.type)) == 0 ? (this .item.issue != null && this.item.issue.getDocument() != null ?
                                                this.item.issue.getDocument().getPdfUpdateTimestamp() :
                                                    "" ) : ItemTypeUtils.typeIndex(this.item.type) == 1
                                                || ItemTypeUtils.typeIndex(this.item.type) == 2
                                                || ItemTypeUtils.typeIndex(this.item.type) == 3 ? this.item.download.issueName : "",
                                imageView);
                    }
                }

                // In delete mode the mark and its spacing take the bookmark button's place, and
                // the mark's activated state shows the cached selection.
                if (listener.listener.isDeleteModeActive()) {
                    if (deleteMarkSpacing != null)
                        deleteMarkSpacing.setVisibility(View.VISIBLE);
                    if (deleteMark != null) {
                        deleteMark.setVisibility(View.VISIBLE);
                        deleteMark.setActivated(markedForDelete);
                    }
                    if (bookmarkButton != null)
                        bookmarkButton.setVisibility(View.GONE);
                } else {
                    if (deleteMarkSpacing != null)
                        deleteMarkSpacing.setVisibility(View.GONE);
                    if (deleteMark != null)
                        deleteMark.setVisibility(View.GONE);
                    if (bookmarkButton != null) {
                        // Outside delete mode, type 1 shows the button. Other types set it to
                        // INVISIBLE unless it is already GONE, so a button hidden by delete mode
                        // stays hidden for them after delete mode ends.
                        if (this.item.type == 1)
                            bookmarkButton.setVisibility(View.VISIBLE);
                        else
                            if (bookmarkButton.getVisibility() != View.GONE)
                                bookmarkButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Type indices 4, 5 and 6 ignore every click; all other indices fall through to the row
        // and bookmark handling.
        switch (ItemTypeUtils.typeIndex(this.item.type)) {
            case 4:
            case 5:
            case 6:
                break;
            default:
                if (view == rootView) {
                    if (listener.listener.isDeleteModeActive()) {
                        // The new state is derived from the cached mark and pushed to the
                        // listener. The local field is updated too, so a second click before the
                        // next bind flips the mark back.
                        boolean isNowMarked = !markedForDelete;
                        markedForDelete = isNowMarked;
                        listener.listener.setItemMarkedForDelete(this.item, isNowMarked);
                        if (deleteMark != null) {
                            deleteMark.setActivated(isNowMarked);
                            deleteMark.postInvalidate();
                        }
                    } else {
                        // A plain tap reports the issue when there is no bookmark download, and
                        // otherwise reports the download.
                        if (this.item.download == null)
                            listener.listener.onArticleClicked(this.item.issue);
                        else
                            listener.listener.onBookmarkClicked(this.item.download);
                    }
                } else if (view == bookmarkButton) {
                    if (this.item.type == 1) {
                        // The bookmark is re-read from the manager rather than trusting
                        // item.download from bind, so the toggle acts on the current stored state.
                        this.item.download = TMGSManager2.get().getBookmark(this.item.issue);
                        if (this.item.download == null) {
                            this.item.download = TMGSManager2.get().addBookmark(this.item.issue);
                        } else {
                            // The download reference is cleared only when removal reports success,
                            // so a failed removal leaves the button activated.
                            if (TMGSManager2.get().removeBookmark(this.item.download)) {
                                this.item.download = null;
                            }
                        }
                        bookmarkButton.setActivated(this.item.download != null);
                    } else {
                        // Only type 1 items can hold bookmarks, so tapping the button on any other
                        // item just keeps it inactive.
                        bookmarkButton.setActivated(false);
                    }
                }
        }
    }
}
