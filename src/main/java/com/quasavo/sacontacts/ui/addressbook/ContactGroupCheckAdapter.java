/*
 * Lists contact groups with a checkbox per row, a name and a member count. Check state and counts
 * live with the listener: each bind asks isGroupChecked and getGroupContactsCount. A tap on the
 * row flips the state through onGroupCheckChanged and rebinds that row to show the result. A tap
 * on the inner content area instead reports the group through onContactGroupClick.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.SACContactGroup;

import java.util.List;

public class ContactGroupCheckAdapter extends RecyclerView.Adapter<ContactGroupCheckAdapter.GroupViewHolder> {
    private List<SACContactGroup> groupArray;
    private OnContactGroupCheckListener listener;

    /**
     * The adapter keeps no check state of its own; isGroupChecked is the single source the
     * checkbox image is drawn from.
     */
    public interface OnContactGroupCheckListener {
        void onContactGroupClick(SACContactGroup group);
        boolean isGroupChecked(SACContactGroup group);
        void onGroupCheckChanged(SACContactGroup group, boolean checked);
        int getGroupContactsCount(SACContactGroup group);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkBoxView;
        public TextView titleTextView;
        public TextView membersCountTextView;
        public View contentLayout;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBoxView = itemView.findViewById(R.id.checkbox);
            titleTextView = itemView.findViewById(R.id.group_title);
            membersCountTextView = itemView.findViewById(R.id.group_members_count);
            contentLayout = itemView.findViewById(R.id.layout_content);
        }

        /**
         * Draws the checkbox as one of two drawables rather than a stateful widget, so it only
         * changes when the row is bound again.
         */
        public void bind(SACContactGroup group, boolean checked, int membersCount) {
            titleTextView.setText(group.name());
            membersCountTextView.setText(String.valueOf(membersCount));

            checkBoxView.setImageResource(checked ? R.drawable.ic_checkbox_checked_24dp : R.drawable.ic_checkbox_unchecked_24dp);
        }
    }


    public ContactGroupCheckAdapter(List<SACContactGroup> groupArray, OnContactGroupCheckListener listener) {
        this.groupArray = groupArray;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_group_check,
                parent, false);
        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        SACContactGroup group = groupArray.get(position);
        boolean isChecked = listener.isGroupChecked(group);
        int membersCount = listener.getGroupContactsCount(group);
        holder.bind(group, isChecked, membersCount);

        // Reads the state afresh instead of using isChecked from bind time. Example: a row bound
        // unchecked is tapped, the listener is asked to check it, and notifyItemChanged rebinds
        // it; if the listener did not apply the change, the rebind still shows it unchecked.
        holder.itemView.setOnClickListener(v -> {
            boolean isCheckedAfterClick = !listener.isGroupChecked(group);
            listener.onGroupCheckChanged(group, isCheckedAfterClick);
            notifyItemChanged(position);
        });

        // This inner view has its own click listener, so taps on it open the group and do not
        // reach the check toggle set on itemView.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactGroupClick(group);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupArray.size();
    }

    /**
     * Swaps the list reference and rebinds all rows; check state is not reset here because it is
     * always read from the listener.
     */
    public void updateGroups(List<SACContactGroup> groupArray) {
        this.groupArray = groupArray;
        notifyDataSetChanged();
    }
}
