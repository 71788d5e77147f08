/*
 * Binds the import-from-Wi-Fi layout: a connect button, three text views and a toolbar under a
 * LinearLayout root. Either inflate overload inflates R.layout.activity_import_from_wifi and calls
 * bind. bind resolves the five ids one after another and returns a fully populated instance only
 * if none is missing. Otherwise it throws a NullPointerException carrying the resource name of the
 * first absent id.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.R;

public final class ActivityImportFromWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed MaterialButton, so the view with this id must be a MaterialButton or a subclass, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final TextView textWifiBottomTip;

  @NonNull
  public final TextView textWifiTip;

  @NonNull
  public final TextView textWifiUrl;

  @NonNull
  public final Toolbar toolbar;

  private ActivityImportFromWifiBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConnect, @NonNull TextView textWifiBottomTip,
      @NonNull TextView textWifiTip, @NonNull TextView textWifiUrl, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.textWifiBottomTip = textWifiBottomTip;
    this.textWifiTip = textWifiTip;
    this.textWifiUrl = textWifiUrl;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportFromWifiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportFromWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and the root is returned unattached unless
    // attachToParent is true; in that case parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_import_from_wifi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImportFromWifiBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks to the throw after this block; id is assigned before each lookup,
    // so the message names the view that failed. The order below decides which id is reported when
    // several are missing.
    missingId: {
      id = R.id.btn_connect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.text_wifi_bottom_tip;
      TextView textWifiBottomTip = ViewBindings.findChildViewById(rootView, id);
      if (textWifiBottomTip == null) {
        break missingId;
      }

      id = R.id.text_wifi_tip;
      TextView textWifiTip = ViewBindings.findChildViewById(rootView, id);
      if (textWifiTip == null) {
        break missingId;
      }

      id = R.id.text_wifi_url;
      TextView textWifiUrl = ViewBindings.findChildViewById(rootView, id);
      if (textWifiUrl == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout.
      return new ActivityImportFromWifiBinding((LinearLayout) rootView, btnConnect,
          textWifiBottomTip, textWifiTip, textWifiUrl, toolbar);
    }
    // getResourceName gives the full resource name of the failing id, making the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
