/*
 * Exposes the views of an inflated activity_upgrade_to_pro tree as typed final fields: two text
 * views, two buttons and the toolbar. inflate creates the tree and passes its root to bind. bind
 * resolves the five children in a fixed order and builds the holder around the root, cast to
 * LinearLayout. Each field is set once in the private constructor, and each value was checked
 * non-null first, so a returned binding holds no null view.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

/**
 * Binds activity_upgrade_to_pro: the purchase status, the hint for owners of the paid app and the
 * purchase and restore buttons.
 */
public final class ActivityUpgradeToProBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPurchase;

  @NonNull
  public final Button btnRestore;

  @NonNull
  public final TextView textHintFromPaid;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final Toolbar toolbar;

  private ActivityUpgradeToProBinding(@NonNull LinearLayout rootView, @NonNull Button btnPurchase,
      @NonNull Button btnRestore, @NonNull TextView textHintFromPaid, @NonNull TextView textStatus,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnPurchase = btnPurchase;
    this.btnRestore = btnRestore;
    this.textHintFromPaid = textHintFromPaid;
    this.textStatus = textStatus;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpgradeToProBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout params set on the layout's root are not applied
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpgradeToProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. When attachToParent is true the root is added below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_upgrade_to_pro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpgradeToProBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go btn_purchase, btn_restore, text_hint_from_paid, text_status, toolbar. The first
    // null breaks out with id still holding that resource, and the later ones are not tried.
    missingId: {
      id = R.id.btn_purchase;
      Button btnPurchase = ViewBindings.findChildViewById(rootView, id);
      if (btnPurchase == null) {
        break missingId;
      }

      id = R.id.btn_restore;
      Button btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.text_hint_from_paid;
      TextView textHintFromPaid = ViewBindings.findChildViewById(rootView, id);
      if (textHintFromPaid == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityUpgradeToProBinding((LinearLayout) rootView, btnPurchase, btnRestore,
          textHintFromPaid, textStatus, toolbar);
    }
    // The numeric id is turned into its resource name so the exception message says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
