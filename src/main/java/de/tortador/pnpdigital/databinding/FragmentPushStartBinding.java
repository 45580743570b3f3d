/*
 * Binds the views of one layout into final fields so a fragment reaches them without lookups.
 * inflate creates the layout and passes it to bind. bind finds each required view by id and either
 * builds the binding or throws, naming the first missing id. The root must be a ConstraintLayout,
 * since bind casts it.
 */
package de.tortador.pnpdigital.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.tortador.pnpdigital.R;

/**
 * View binding of R.layout.fragment_push_start, in the form view binding generates.
 */
public final class FragmentPushStartBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final CheckBox inAppCheckBox;

  @NonNull
  public final FrameLayout progressDialog;

  @NonNull
  public final CheckBox pushCheckBox;

  private FragmentPushStartBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView channelList, @NonNull Button closeButton,
      @NonNull CheckBox inAppCheckBox, @NonNull FrameLayout progressDialog,
      @NonNull CheckBox pushCheckBox) {
    this.rootView = rootView;
    this.channelList = channelList;
    this.closeButton = closeButton;
    this.inAppCheckBox = inAppCheckBox;
    this.progressDialog = progressDialog;
    this.pushCheckBox = pushCheckBox;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPushStartBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPushStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false and added by hand, so the parent's layout params apply
    // either way. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_push_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPushStartBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out with id still holding that view's id, so
    // one error path serves all five views.
    missingId: {
      id = R.id.channel_list;
      // findViewById searches the root and all its descendants, so the views may sit at any depth.
      RecyclerView channelList = rootView.findViewById(id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.in_app_check_box;
      CheckBox inAppCheckBox = rootView.findViewById(id);
      if (inAppCheckBox == null) {
        break missingId;
      }

      id = R.id.progressDialog;
      FrameLayout progressDialog = rootView.findViewById(id);
      if (progressDialog == null) {
        break missingId;
      }

      id = R.id.push_check_box;
      CheckBox pushCheckBox = rootView.findViewById(id);
      if (pushCheckBox == null) {
        break missingId;
      }

      // Reached only when all five views are found. The cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new FragmentPushStartBinding((ConstraintLayout) rootView, channelList, closeButton,
          inAppCheckBox, progressDialog, pushCheckBox);
    }
    // getResourceName gives the package:type/name form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
