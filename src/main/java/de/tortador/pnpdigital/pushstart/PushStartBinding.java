/*
 * Gives typed access to the views of the fragment_push_start layout. inflate creates the layout
 * and hands its root to bind. bind looks up eleven required views by id and throws
 * NullPointerException naming the first one missing. Only the root, the two check boxes, the next
 * button, the progress frame and the channel list are kept as fields; the other views are checked
 * for presence and then dropped.
 */
package de.tortador.pnpdigital.pushstart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import de.tortador.pnpdigital.R;

public final class PushStartBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatCheckBox newIssueCheckBox;

    @NonNull
    public final Button nextButton;

    @NonNull
    public final AppCompatCheckBox privacyCheckBox;

    @NonNull
    public final FrameLayout progressDialog;

    @NonNull
    public final RecyclerView pushChannelsList;

    /**
     * Receives the root plus eleven views but stores only six of the twelve.
     */
    private PushStartBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
                             @NonNull AppCompatCheckBox newIssueCheckBox,
                             @NonNull TextView newIssueTitle, @NonNull Button nextButton,
                             @NonNull AppCompatCheckBox privacyCheckBox,
                             @NonNull TextView privacyTitle, @NonNull FrameLayout progressDialog,
                             @NonNull RecyclerView pushChannelsList,
                             @NonNull NestedScrollView scrollContainer,
                             @NonNull LinearLayoutCompat textsContainer, @NonNull TextView title) {
        this.rootView = rootView;
        this.newIssueCheckBox = newIssueCheckBox;
        this.nextButton = nextButton;
        this.privacyCheckBox = privacyCheckBox;
        this.progressDialog = progressDialog;
        this.pushChannelsList = pushChannelsList;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PushStartBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attach false so the call returns the layout root rather than the parent,
        // which bind needs; attaching is done by hand below.
        View root = inflater.inflate(R.layout.fragment_push_start, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a ConstraintLayout, or the final cast throws ClassCastException.
     * findViewById searches rootView and its descendants.
     */
    @NonNull
    public static PushStartBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; a missing one breaks out with its id.
        int id;
        // The labeled block lets any failed lookup jump to the error path with a single break,
        // while full success returns from inside the block.
        missingId: {
            id = R.id.divider;
            View divider = rootView.findViewById(id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.new_issue_check_box;
            AppCompatCheckBox newIssueCheckBox = rootView.findViewById(id);
            if (newIssueCheckBox == null) {
                break missingId;
            }

            id = R.id.new_issue_title;
            TextView newIssueTitle = rootView.findViewById(id);
            if (newIssueTitle == null) {
                break missingId;
            }

            id = R.id.next_button;
            Button nextButton = rootView.findViewById(id);
            if (nextButton == null) {
                break missingId;
            }

            id = R.id.privacy_check_box;
            AppCompatCheckBox privacyCheckBox = rootView.findViewById(id);
            if (privacyCheckBox == null) {
                break missingId;
            }

            id = R.id.privacy_title;
            TextView privacyTitle = rootView.findViewById(id);
            if (privacyTitle == null) {
                break missingId;
            }

            id = R.id.progressDialog;
            FrameLayout progressDialog = rootView.findViewById(id);
            if (progressDialog == null) {
                break missingId;
            }

            id = R.id.push_channels_list;
            RecyclerView pushChannelsList = rootView.findViewById(id);
            if (pushChannelsList == null) {
                break missingId;
            }

            id = R.id.scroll_container;
            NestedScrollView scrollContainer = rootView.findViewById(id);
            if (scrollContainer == null) {
                break missingId;
            }

            id = R.id.texts_container;
            LinearLayoutCompat textsContainer = rootView.findViewById(id);
            if (textsContainer == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all eleven lookups succeeded.
            return new PushStartBinding((ConstraintLayout) rootView, divider, newIssueCheckBox,
                    newIssueTitle, nextButton, privacyCheckBox, privacyTitle, progressDialog,
                    pushChannelsList, scrollContainer, textsContainer, title);
        }
        // id still holds the failed lookup, so the message reads like
        // "de.tortador.pnpdigital:id/title".
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName throws Resources.NotFoundException if the id has no resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
