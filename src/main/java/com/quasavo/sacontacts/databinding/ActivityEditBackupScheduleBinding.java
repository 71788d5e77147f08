/*
 * View binding for the backup schedule editor. bind resolves seven views under a LinearLayout
 * root: the cancel, create and update buttons, the add and edit action rows, the options list and
 * the toolbar. It checks them in that fixed order and throws on the first one absent. The inflate
 * overloads inflate the layout and then bind it. The binding holds both button rows at once, so
 * which row is visible is left to whoever uses it.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

/**
 * Binds activity_edit_backup_schedule: the options list and two button rows, one for a new
 * schedule (create) and one for an existing one (update, cancel).
 */
public final class ActivityEditBackupScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnCreate;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final LinearLayout layoutAddAction;

  @NonNull
  public final LinearLayout layoutEditAction;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityEditBackupScheduleBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnCreate, @NonNull Button btnUpdate,
      @NonNull LinearLayout layoutAddAction, @NonNull LinearLayout layoutEditAction,
      @NonNull RecyclerView recyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCreate = btnCreate;
    this.btnUpdate = btnUpdate;
    this.layoutAddAction = layoutAddAction;
    this.layoutEditAction = layoutEditAction;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditBackupScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no LayoutParams from its layout attributes until it is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditBackupScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then adds the view manually, so bind receives the layout root.
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_edit_backup_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditBackupScheduleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first. A null result breaks out of the block with id naming that view,
    // and the code after the block turns it into the error message. For example, if only
    // layout_edit_action is absent, the three button lookups succeed and the message names that
    // row.
    missingId: {
      id = R.id.btn_cancel;
      // findChildViewById is generic, so a view of another class under this id throws
      // ClassCastException at the assignment rather than taking the missing-view path.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_create;
      Button btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btn_update;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.layout_add_action;
      LinearLayout layoutAddAction = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddAction == null) {
        break missingId;
      }

      id = R.id.layout_edit_action;
      LinearLayout layoutEditAction = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditAction == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout root is a LinearLayout.
      return new ActivityEditBackupScheduleBinding((LinearLayout) rootView, btnCancel, btnCreate,
          btnUpdate, layoutAddAction, layoutEditAction, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
