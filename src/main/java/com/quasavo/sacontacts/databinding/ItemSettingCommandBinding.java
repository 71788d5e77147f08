/*
 * Wraps the item_setting_command layout, a RelativeLayout root with an arrow image, detail and
 * title texts and a divider row, in typed final fields. Both inflate methods build the view tree
 * and hand it to bind. bind looks up each child once and only then calls the private constructor,
 * so a returned binding never holds a null view.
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

public final class ItemSettingCommandBinding implements ViewBinding {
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

  private ItemSettingCommandBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrow,
      @NonNull TextView detailText, @NonNull LinearLayout layoutDivider,
      @NonNull TextView titleText) {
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
  public static ItemSettingCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root. Attaching
    // happens in the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_setting_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingCommandBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so breaking out leaves id naming the first
    // child not found, in this order.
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

      return new ItemSettingCommandBinding((RelativeLayout) rootView, arrow, detailText,
          layoutDivider, titleText);
    }
    // Reached only after a failed lookup; getResourceName turns the numeric ID into a readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
