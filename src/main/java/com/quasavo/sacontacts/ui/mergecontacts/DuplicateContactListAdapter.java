/*
 * Binds a list of duplicate groups to rows, each holding a group name, a nested list of the
 * group's contacts and a merge button. Every bind gives the row a fresh inner adapter. Both the
 * merge button and the contact rows forward taps to one listener, which the activity implements. A
 * group with one contact or none shows the merged label, and its button does nothing.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACLabeledString;

import java.io.File;
import java.util.List;

public class DuplicateContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced as a whole by updateGroups; null is allowed and shows no rows.
     */
    private List<DuplicateContactGroup> groups;
    private final OnContactMergeClickListener mListener;

    public DuplicateContactListAdapter(List<DuplicateContactGroup> groups, OnContactMergeClickListener listener) {
        this.groups = groups;
        mListener = listener;
    }

    public void updateGroups(List<DuplicateContactGroup> groups) {
        this.groups = groups;
        // Redraws every row, since no per-item difference between the old and new lists is
        // computed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_duplicate_contact_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds GroupViewHolder.
        GroupViewHolder groupHolder = (GroupViewHolder) holder;
        DuplicateContactGroup group = groups.get(position);
        groupHolder.bind(group, mListener);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        RecyclerView contactList;
        MaterialButton btnMerge;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.group_name);
            contactList = itemView.findViewById(R.id.contact_list);
            btnMerge = itemView.findViewById(R.id.btn_merge);
        }

        public void bind(DuplicateContactGroup group, OnContactMergeClickListener listener) {
            groupName.setText(group.getGroupName());
            // A new layout manager and adapter are set on each bind, because a recycled row may
            // last have shown another group.
            contactList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            contactList.setAdapter(new InnerContactAdapter(group.getContacts(), listener));
            // For example, a group of 1 shows merged and a group of 2 shows merge; labels come
            // from the application context rather than the row's context.
            if (group.getContacts().size() <= 1) {
                btnMerge.setText(SAContactsApplication.sContext.getString(R.string.merged));
            } else {
                btnMerge.setText(SAContactsApplication.sContext.getString(R.string.merge));
            }
            // The size is checked again at click time, because the group holds its list by
            // reference and it may have changed since bind.
            btnMerge.setOnClickListener(view -> {
                if (group.getContacts().size() <= 1)
                    return;
                if (listener != null)
                    listener.onMergeClick(group);
            });
        }

    }

    static class InnerContactAdapter extends RecyclerView.Adapter<InnerContactAdapter.ContactViewHolder> {
        private final List<SACContact> contacts;
        private final OnContactMergeClickListener mListener;

        public InnerContactAdapter(List<SACContact> sacContacts, OnContactMergeClickListener listener) {
            contacts = sacContacts;
            mListener = listener;
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            final SACContact contact = contacts.get(position);
            holder.name.setText(contact.fullName());
            SACLabeledString[] phoneNumbers = contact.phoneNumbers();
            SACLabeledString[] emails = contact.emailAddresses();
            String info = "";
            // The second line shows the first phone number, or else the first email, or else empty
            // text; null arrays count as empty.
            if (phoneNumbers != null && phoneNumbers.length > 0) {
                info = phoneNumbers[0].value();
            } else if (emails != null && emails.length > 0)
                info = emails[0].value();
            holder.phone.setText(info);
            // The image is loaded from a local file path through a file URI, and contacts without
            // an image get the default avatar.
            if (contact.hasImage()) {
                String imageFilePath = contact.imageFilePath();
                holder.avatar.setImageURI(Uri.fromFile(new File(imageFilePath)));
            } else {
                holder.avatar.setImageResource(R.mipmap.icn_share_avatar_default);
            }
            // A new listener on each bind captures this position's contact, so a recycled row
            // reports the contact it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onContactClick(contact);
                }
            });
        }

        @Override
        public int getItemCount() {
            return contacts == null ? 0 : contacts.size();
        }

        static class ContactViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView phone;
            ImageView avatar;

            public ContactViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.contact_name);
                phone = itemView.findViewById(R.id.contact_phone);
                avatar = itemView.findViewById(R.id.contact_avatar);
            }
        }
    }

    /**
     * Merge taps pass the whole group, and contact taps pass a single contact.
     */
    public interface OnContactMergeClickListener {
        void onMergeClick(DuplicateContactGroup group);

        void onContactClick(SACContact contact);
    }
}
