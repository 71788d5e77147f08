/*
 * Wraps the item_setting_command_switch layout, a RelativeLayout root holding a divider row, a
 * Switch and a title text, in typed final fields. The inflate overloads create the tree and defer
 * to bind, which must find all three children before the private constructor runs. Callers
 * therefore get either a complete binding or an exception.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

public final class ItemSettingCommandSwitchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout layoutDivider;

  @NonNull
  public final Switch switchView;

  @NonNull
  public final TextView titleText;

  private ItemSettingCommandSwitchBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout layoutDivider, @NonNull Switch switchView,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.layoutDivider = layoutDivider;
    this.switchView = switchView;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingCommandSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is not attached and no parent layout params are applied to it;
    // the caller adds it to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingCommandSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_setting_command_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingCommandSwitchBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so when a child is absent the break leaves the failing ID
    // there for the error message below.
    missingId: {
      id = R.id.layout_divider;
      LinearLayout layoutDivider = ViewBindings.findChildViewById(rootView, id);
      if (layoutDivider == null) {
        break missingId;
      }

      id = R.id.switch_view;
      Switch switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root type fails here with
      // a ClassCastException.
      return new ItemSettingCommandSwitchBinding((RelativeLayout) rootView, layoutDivider,
          switchView, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
