/*
 * Shows a flat list of contacts in swipe-to-delete rows, and passes row taps, delete-button taps
 * and group-icon taps to an OnContactClickListener. When a row is bound, the listener is also
 * asked whether that contact has groups, which decides the tint of the group icon. The search text
 * is handed to each view holder's bind, and updateContacts replaces the list and the text and then
 * rebinds every row.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.SACContact;

import java.util.List;

public class SearchedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so the adapter shows the caller's list as it is and has no copy of its
     * own.
     */
    private List<SACContact> mContactArray;
    private String mSearchText; 
    private OnContactClickListener mListener;
    /**
     * Passed to every view holder. The delete button and the swipe reset are wired only when this
     * is true.
     */
    private boolean mEnabledSwipeDelete;
    private boolean mShowContactGroupFlag;

    public SearchedContactAdapter(List<SACContact> contactArray,
                                  String searchText,
                                  boolean enabledSwipeDelete,
                                  boolean showContactGroupFlag,
                                  OnContactClickListener listener) {
        mContactArray = contactArray;
        mSearchText = searchText;
        mListener = listener;
        mEnabledSwipeDelete = enabledSwipeDelete;
        mShowContactGroupFlag = showContactGroupFlag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_contact_swipe_delete, parent, false);
        return new ContactForEditViewHolder(view, mEnabledSwipeDelete);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SACContact contact = mContactArray.get(position);
        ContactForEditViewHolder contactForEditViewHolder = (ContactForEditViewHolder) holder;
        // The swipe is closed now, and once more after the next layout pass, so that a recycled
        // row opened for another contact does not show as open.
        if (mEnabledSwipeDelete) {
            contactForEditViewHolder.swipeLayout.close(false);
            contactForEditViewHolder.swipeLayout.post(() -> contactForEditViewHolder.swipeLayout.close(false));
        }

        contactForEditViewHolder.bind(contact, mSearchText);
        // The listener is called here without a null check, so it must be non-null at bind time.
        if (mListener.contactHasGroup(contact)) {
            ImageViewCompat.setImageTintList(contactForEditViewHolder.groupImageView,
                    ColorStateList.valueOf(contactForEditViewHolder.groupImageView.getContext().getColor(R.color.button_text_color)));
        }
        else {
            ImageViewCompat.setImageTintList(contactForEditViewHolder.groupImageView,
                    ColorStateList.valueOf(contactForEditViewHolder.groupImageView.getContext().getColor(R.color.button_text_disabled_color)));
        }

        if (mEnabledSwipeDelete) {
            // The delete click closes the swipe even when no listener is set.
            contactForEditViewHolder.btnDelete.setOnClickListener((v) -> {
                if (mListener != null) {
                    mListener.onDeleteContact(contact);
                }
                contactForEditViewHolder.swipeLayout.close();
            });
        }

        // The handlers are set again on every bind, so a recycled view always reports the contact
        // it currently shows.
        contactForEditViewHolder.contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onContactClick(contact);
                }
            }
        });

        // The flag is fixed for the adapter, so either every row has a clickable group icon or
        // every row hides it.
        if (mShowContactGroupFlag) {
            contactForEditViewHolder.groupImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onContactGroupClick(contact);
                    }
                }
            });
        } else {
            contactForEditViewHolder.groupImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() { return mContactArray.size(); }

    /**
     * Full rebind; the view model's list is passed in after each load or search.
     */
    public void updateContacts(List<SACContact> contactArray, String searchText) {
        mContactArray = contactArray;
        mSearchText = searchText;
        notifyDataSetChanged();
    }

    /**
     * Callbacks for the row, the delete button and the group icon. contactHasGroup is asked on
     * each bind to pick the icon tint.
     */
    public interface OnContactClickListener {
        void onContactClick(SACContact contact);
        void onDeleteContact(SACContact contact);
        void onContactGroupClick(SACContact contact);
        boolean contactHasGroup(SACContact contact);
    }
}
