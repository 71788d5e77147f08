/*
 * Holds typed references to the nine views of the import-other-file layout: an import button, a
 * target card with its icon, arrow and texts, two source-file text views and a toolbar. The
 * inflate overloads build the tree from R.layout.activity_import_other_file and pass its root to
 * bind. bind looks up every id in a fixed order and stops at the first one missing, throwing with
 * that id's resource name. When all nine are found, it passes them to the private constructor.
 * Fields are final and never change afterwards.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class ActivityImportOtherFileBinding implements ViewBinding {
  /**
   * Top of the tree, reachable only via getRoot; typed ConstraintLayout because bind casts the
   * given root to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnImport;

  @NonNull
  public final MaterialCardView cardTarget;

  /**
   * Declared as Button, so the layout's view with this id must be a Button or a subclass; any
   * other type throws ClassCastException when bind assigns it.
   */
  @NonNull
  public final Button iconTargetIcon;

  @NonNull
  public final TextView sourceFileName;

  @NonNull
  public final TextView sourceFileSize;

  /**
   * Declared as ImageView; a view of another type under this id fails the assignment in bind.
   */
  @NonNull
  public final ImageView targetArrow;

  @NonNull
  public final TextView targetCountText;

  @NonNull
  public final TextView targetTitleText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private so that only bind creates instances, and only after every view has been found.
   */
  private ActivityImportOtherFileBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnImport, @NonNull MaterialCardView cardTarget,
      @NonNull Button iconTargetIcon, @NonNull TextView sourceFileName,
      @NonNull TextView sourceFileSize, @NonNull ImageView targetArrow,
      @NonNull TextView targetCountText, @NonNull TextView targetTitleText,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.cardTarget = cardTarget;
    this.iconTargetIcon = iconTargetIcon;
    this.sourceFileName = sourceFileName;
    this.sourceFileSize = sourceFileSize;
    this.targetArrow = targetArrow;
    this.targetCountText = targetCountText;
    this.targetTitleText = targetTitleText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportOtherFileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportOtherFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so the inflater can build the root's layout params, but false keeps the
    // root detached so this call returns the layout's own root. Attachment is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_import_other_file, parent, false);
    // With attachToParent true, parent must be non-null, or addView is called on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImportOtherFileBinding bind(@NonNull View rootView) {
    // Lives outside the labeled block so the id that failed is still available to the throw after
    // a break.
    int id;
    // Every lookup breaks out of this block on null, so the constructor call at its end is reached
    // only when all nine views exist. Only the first missing view in this order is reported: if
    // source_file_name and toolbar are both absent, the message names source_file_name.
    missingId: {
      id = R.id.btn_import;
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.card_target;
      MaterialCardView cardTarget = ViewBindings.findChildViewById(rootView, id);
      if (cardTarget == null) {
        break missingId;
      }

      id = R.id.icon_target_icon;
      Button iconTargetIcon = ViewBindings.findChildViewById(rootView, id);
      if (iconTargetIcon == null) {
        break missingId;
      }

      id = R.id.source_file_name;
      TextView sourceFileName = ViewBindings.findChildViewById(rootView, id);
      if (sourceFileName == null) {
        break missingId;
      }

      id = R.id.source_file_size;
      TextView sourceFileSize = ViewBindings.findChildViewById(rootView, id);
      if (sourceFileSize == null) {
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

      // The cast requires the root passed to bind to be a ConstraintLayout itself; another root
      // type throws ClassCastException here even if every child was found.
      return new ActivityImportOtherFileBinding((ConstraintLayout) rootView, btnImport, cardTarget,
          iconTargetIcon, sourceFileName, sourceFileSize, targetArrow, targetCountText,
          targetTitleText, toolbar);
    }
    // Turns the numeric id into its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
