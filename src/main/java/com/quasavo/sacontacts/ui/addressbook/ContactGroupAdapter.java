/*
 * Lists contact groups in a RecyclerView, one row per group showing its name and member count. The
 * count is not stored in the group: each bind asks the listener for it, and a row tap is forwarded
 * to the listener with that row's group. updateGroups swaps in a new list and redraws every row.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.SACContactGroup;

import java.util.List;

public class ContactGroupAdapter extends RecyclerView.Adapter<ContactGroupAdapter.GroupViewHolder> {
    private List<SACContactGroup> groupArray;
    private OnContactGroupClickListener listener;

    /**
     * Implemented by the host screen, which both handles taps and supplies member counts, so it
     * has to be in place before rows bind.
     */
    public interface OnContactGroupClickListener {
        void onContactGroupClick(SACContactGroup contactGroup);
        int getGroupContactsCount(SACContactGroup contactGroup);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView membersCountTextView;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.group_title);
            membersCountTextView = itemView.findViewById(R.id.group_members_count);
        }

        public void bind(SACContactGroup contactGroup) {
            titleTextView.setText(contactGroup.name());
        }
    }


    public ContactGroupAdapter(List<SACContactGroup> groupArray, OnContactGroupClickListener listener) {
        this.groupArray = groupArray;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_group,
                parent, false);
        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        // position indexes straight into the current list, so the list must not change without
        // updateGroups or another notify call.
        SACContactGroup group = groupArray.get(position);
        holder.bind(group);

        int membersCount = listener.getGroupContactsCount(group);
        holder.membersCountTextView.setText(String.valueOf(membersCount));

        // The click listener captures this bind's group; rebinding a recycled view replaces it, so
        // a tap reports the group now shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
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
     * Replaces the list reference rather than copying it, then rebinds all rows since no per-item
     * diff is computed.
     */
    public void updateGroups(List<SACContactGroup> groupArray) {
        this.groupArray = groupArray;
        notifyDataSetChanged();
    }
}
