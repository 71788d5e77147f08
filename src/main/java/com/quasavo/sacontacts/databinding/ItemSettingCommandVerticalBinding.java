/*
 * Wraps the item_setting_command_vertical layout in typed fields: a RelativeLayout root with an
 * arrow image, detail text, divider row and title text. These are the same children, looked up in
 * the same order, as ItemSettingCommandBinding, but read from their own layout resource. inflate
 * builds the tree and calls bind, which constructs the binding only once all four are present and
 * otherwise throws with the missing resource name.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

public final class ItemSettingCommandVerticalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final LinearLayout layoutDivider;

  @NonNull
  public final TextView titleText;

  private ItemSettingCommandVerticalBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView arrow, @NonNull TextView detailText,
      @NonNull LinearLayout layoutDivider, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.detailText = detailText;
    this.layoutDivider = layoutDivider;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingCommandVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingCommandVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the addView below runs on parent, so callers that attach must
    // pass a non-null parent.
    View root = inflater.inflate(R.layout.item_setting_command_vertical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingCommandVerticalBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run arrow, detail_text, layout_divider, title_text. The label lets any failure skip
    // the remaining lookups and the construction, with id still holding the ID that failed.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.detail_text;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.layout_divider;
      LinearLayout layoutDivider = ViewBindings.findChildViewById(rootView, id);
      if (layoutDivider == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ItemSettingCommandVerticalBinding((RelativeLayout) rootView, arrow, detailText,
          layoutDivider, titleText);
    }
    // For example, if detail_text is absent the arrow lookup has passed, id equals
    // R.id.detail_text, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
