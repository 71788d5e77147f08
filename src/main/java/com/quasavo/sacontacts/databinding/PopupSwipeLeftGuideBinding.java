/*
 * Wraps the popup_swipe_left_guide layout, a RelativeLayout root with an OK button, a
 * HollowGuideView, a swipe image and a RectArrowTextView tip, in typed final fields. The inflate
 * overloads build the tree without attaching it inside the inflater and optionally add it to the
 * parent. They then call bind, which checks the four children in order and constructs the binding
 * only when all exist.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.ui.common.HollowGuideView;
import com.quasavo.sacontacts.ui.common.RectArrowTextView;

public final class PopupSwipeLeftGuideBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final HollowGuideView hollowGuideView;

  @NonNull
  public final ImageView ivSwipeLeft;

  @NonNull
  public final RectArrowTextView tvTip;

  private PopupSwipeLeftGuideBinding(@NonNull RelativeLayout rootView, @NonNull Button btnOk,
      @NonNull HollowGuideView hollowGuideView, @NonNull ImageView ivSwipeLeft,
      @NonNull RectArrowTextView tvTip) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.hollowGuideView = hollowGuideView;
    this.ivSwipeLeft = ivSwipeLeft;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupSwipeLeftGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and no attachment, leaving placement to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupSwipeLeftGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_swipe_left_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupSwipeLeftGuideBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go btn_ok, hollow_guide_view, iv_swipe_left, tv_tip, and id tracks the current one
    // so a break reports the first that is missing. For example, a layout without iv_swipe_left
    // fails after the first two lookups pass, naming iv_swipe_left.
    missingId: {
      id = R.id.btn_ok;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.hollow_guide_view;
      HollowGuideView hollowGuideView = ViewBindings.findChildViewById(rootView, id);
      if (hollowGuideView == null) {
        break missingId;
      }

      id = R.id.iv_swipe_left;
      ImageView ivSwipeLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivSwipeLeft == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      RectArrowTextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // bind requires the given root to be a RelativeLayout; another type fails this cast.
      return new PopupSwipeLeftGuideBinding((RelativeLayout) rootView, btnOk, hollowGuideView,
          ivSwipeLeft, tvTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
