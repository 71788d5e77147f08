/*
 * Gives typed access to the views of fragment_search: the result list, its fast scroller and the
 * search bar. The search bar is held as its own LayoutSearchBarBinding. inflate builds the tree
 * and hands its root to bind. bind resolves the three children by id, binds the search bar
 * container as a nested binding, and then builds the holder around the root cast to LinearLayout.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.ui.common.FastScrollRecyclerView;

/**
 * Binds fragment_search: the result list, its fast scroller and the included search bar.
 */
public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FastScrollRecyclerView fastScroller;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LayoutSearchBarBinding searchBarContainer;

  private FragmentSearchBinding(@NonNull LinearLayout rootView,
      @NonNull FastScrollRecyclerView fastScroller, @NonNull RecyclerView recyclerView,
      @NonNull LayoutSearchBarBinding searchBarContainer) {
    this.rootView = rootView;
    this.fastScroller = fastScroller;
    this.recyclerView = recyclerView;
    this.searchBarContainer = searchBarContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root. A true attachToParent adds it afterwards and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    // Children are resolved in field order. The first missing one leaves its id in id and jumps to
    // the error below, so later children are not looked up.
    missingId: {
      id = R.id.fast_scroller;
      FastScrollRecyclerView fastScroller = ViewBindings.findChildViewById(rootView, id);
      if (fastScroller == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_bar_container;
      // Found as a plain View and handed to LayoutSearchBarBinding.bind below; the field keeps the
      // nested binding, not this view.
      View searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }
      LayoutSearchBarBinding binding_searchBarContainer =
          LayoutSearchBarBinding.bind(searchBarContainer);

      return new FragmentSearchBinding((LinearLayout) rootView, fastScroller, recyclerView,
          binding_searchBarContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
