/*
 * Holds typed references to the thirteen views of the export-to-device layout, so callers reach
 * them without doing their own id lookups. Both inflate overloads build the tree from
 * R.layout.activity_export_to_device and hand its root to bind. bind resolves each view by id in a
 * fixed order and either returns a fully populated instance or throws on the first id it cannot
 * find. Fields never change after construction, and getRoot returns the top ConstraintLayout of
 * the tree.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.quasavo.sacontacts.R;

public final class ActivityExportToDeviceBinding implements ViewBinding {
  /**
   * Top of the bound tree, exposed only through getRoot; typed ConstraintLayout because bind casts
   * the root it receives to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox backupCheckBox;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final MaterialCardView cardSource;

  @NonNull
  public final MaterialCardView cardTarget;

  /**
   * Declared as Button, so the view with this id must be a Button or a subclass; any other type
   * fails with ClassCastException when bind assigns the lookup result.
   */
  @NonNull
  public final Button iconSourceIcon;

  @NonNull
  public final Button iconTargetIcon;

  @NonNull
  public final TextView sourceCountText;

  @NonNull
  public final TextView sourceTitleText;

  @NonNull
  public final ImageView targetArrow;

  @NonNull
  public final TextView targetCountText;

  @NonNull
  public final TextView targetTitleText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView warningText;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private ActivityExportToDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox backupCheckBox, @NonNull MaterialButton btnExport,
      @NonNull MaterialCardView cardSource, @NonNull MaterialCardView cardTarget,
      @NonNull Button iconSourceIcon, @NonNull Button iconTargetIcon,
      @NonNull TextView sourceCountText, @NonNull TextView sourceTitleText,
      @NonNull ImageView targetArrow, @NonNull TextView targetCountText,
      @NonNull TextView targetTitleText, @NonNull Toolbar toolbar,
      @NonNull TextView warningText) {
    this.rootView = rootView;
    this.backupCheckBox = backupCheckBox;
    this.btnExport = btnExport;
    this.cardSource = cardSource;
    this.cardTarget = cardTarget;
    this.iconSourceIcon = iconSourceIcon;
    this.iconTargetIcon = iconTargetIcon;
    this.sourceCountText = sourceCountText;
    this.sourceTitleText = sourceTitleText;
    this.targetArrow = targetArrow;
    this.targetCountText = targetCountText;
    this.targetTitleText = targetTitleText;
    this.toolbar = toolbar;
    this.warningText = warningText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportToDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportToDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, while false
    // keeps the root detached. That way inflate returns the layout's own root rather than the
    // parent, and bind receives that root.
    View root = inflater.inflate(R.layout.activity_export_to_device, parent, false);
    // A true attachToParent needs a non-null parent; with null, addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportToDeviceBinding bind(@NonNull View rootView) {
    // Declared outside the block so that, after a break, it still holds the id that failed for the
    // throw below.
    int id;
    // A null lookup breaks out of this labeled block and skips the return, so the constructor runs
    // only when all thirteen views are found. Lookups run in the order written, so only the first
    // missing one is reported: if both btn_export and warning_text are absent, the message names
    // btn_export.
    missingId: {
      id = R.id.backup_checkBox;
      CheckBox backupCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (backupCheckBox == null) {
        break missingId;
      }

      id = R.id.btn_export;
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.card_source;
      MaterialCardView cardSource = ViewBindings.findChildViewById(rootView, id);
      if (cardSource == null) {
        break missingId;
      }

      id = R.id.card_target;
      MaterialCardView cardTarget = ViewBindings.findChildViewById(rootView, id);
      if (cardTarget == null) {
        break missingId;
      }

      id = R.id.icon_source_icon;
      Button iconSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (iconSourceIcon == null) {
        break missingId;
      }

      id = R.id.icon_target_icon;
      Button iconTargetIcon = ViewBindings.findChildViewById(rootView, id);
      if (iconTargetIcon == null) {
        break missingId;
      }

      id = R.id.source_count_text;
      TextView sourceCountText = ViewBindings.findChildViewById(rootView, id);
      if (sourceCountText == null) {
        break missingId;
      }

      id = R.id.source_title_text;
      TextView sourceTitleText = ViewBindings.findChildViewById(rootView, id);
      if (sourceTitleText == null) {
        break missingId;
      }

      id = R.id.target_arrow;
      ImageView targetArrow = ViewBindings.findChildViewById(rootView, id);
      if (targetArrow == null) {
        break missingId;
      }

      id = R.id.target_count_text;
      TextView targetCountText = ViewBindings.findChildViewById(rootView, id);
      if (targetCountText == null) {
        break missingId;
      }

      id = R.id.target_title_text;
      TextView targetTitleText = ViewBindings.findChildViewById(rootView, id);
      if (targetTitleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.warning_text;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a ConstraintLayout itself; any other root
      // type throws ClassCastException here even when every child was found.
      return new ActivityExportToDeviceBinding((ConstraintLayout) rootView, backupCheckBox,
          btnExport, cardSource, cardTarget, iconSourceIcon, iconTargetIcon, sourceCountText,
          sourceTitleText, targetArrow, targetCountText, targetTitleText, toolbar, warningText);
    }
    // Turns the failing numeric id into its full resource name, so the message identifies the
    // missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
