/*
 * Turns a list of sections into one flat RecyclerView list: each section gives a header row,
 * followed by one swipe-to-delete row per contact. The data comes in one of two forms: contact
 * objects in sectionContactArray, or, when that is null, contact identifiers in
 * sectionContactIdArray, which are looked up through the contact manager at bind time.
 * getItemViewType, onBindViewHolder, getSectionForPosition and getPositionForSection all walk the
 * same layout, adding each section's size plus 1, so they agree on which row is a header. Through
 * SectionIndexer, the section titles serve as the index for fast scrolling.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.NativeObjectString;
import com.quasavo.sacontacts.csdk.SACContact;

import java.util.List;

public class SectionedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * The lists are read by section index in step with sectionTitleArray, whose size bounds the
     * position loops, so the list in use needs an entry for every title.
     */
    private List<List<SACContact>> sectionContactArray;
    /**
     * Used only when sectionContactArray is null; each identifier is turned into an SACContact
     * when its row is bound.
     */
    private List<List<String>> sectionContactIdArray;
    private List<String> sectionTitleArray;
    /**
     * An array copy of the titles for getSections, taken again by each updateContacts.
     */
    private Object[] sections;  // section header titles
    private String mSearchText;
    private OnContactClickListener listener;

    public interface OnContactClickListener {
        void onContactClick(SACContact contact);
        void onDeleteContact(SACContact contact);
        void onContactGroupClick(SACContact contact);
        boolean contactHasGroup(SACContact contact);
    }

    public SectionedContactAdapter(List<List<SACContact>> sectionContactArray,
                                   List<List<String>> sectionContactIdArray,
                                   List<String> sectionTitleArray,
                                   OnContactClickListener l) {
        // Delegates with an empty search text.
        this("", sectionContactArray, sectionContactIdArray, sectionTitleArray, l);
    }

    public SectionedContactAdapter(String searchText, List<List<SACContact>> sectionContactArray,
                                   List<List<String>> sectionContactIdArray,
                                   List<String> sectionTitleArray,
                                   OnContactClickListener l) {
        this.sectionContactArray = sectionContactArray;
        this.sectionContactIdArray = sectionContactIdArray;
        this.sectionTitleArray = sectionTitleArray;
        sections = this.sectionTitleArray.toArray();
        listener = l;

        mSearchText = searchText;
    }

    @Override
    public int getItemViewType(int position) {
        // Walks the sections, adding each section's size plus 1. With section sizes [2,3],
        // position 0 is a header, 1 and 2 are items, 3 is a header, and 4 to 6 are items.
        int lastPos = 0;
        for (int i = 0; i < sectionTitleArray.size(); ++i) {
            if (position == lastPos) {
                return TYPE_HEADER;
            } else {
                lastPos += (sectionContactArray != null ? sectionContactArray.get(i).size() : sectionContactIdArray.get(i).size()) + 1; // +1 for header
                if (position < lastPos) {
                    return TYPE_ITEM;
                }
            }
        }

        // A position past every section falls back to an item row.
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_header, parent, false);
            return new SectionedContactAdapter.HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_contact_swipe_delete, parent, false);
            // Every item row has swipe-to-delete enabled.
            return new ContactForEditViewHolder(view, true);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContactForEditViewHolder) {
            ContactForEditViewHolder contactForEditViewHolder =
                    (ContactForEditViewHolder) holder;
            // The swipe is reset for each recycled item row before it is rebound, and again after
            // the next layout pass.
            contactForEditViewHolder.swipeLayout.close(false);
            contactForEditViewHolder.swipeLayout.post(() -> contactForEditViewHolder.swipeLayout.close(false));
        }

        int lastPos = 0;
        for (int i = 0; i < sectionTitleArray.size(); ++i) {
            if (position == lastPos) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.headerText.setText(sectionTitleArray.get(i));
                break;
            } else {
                lastPos += (sectionContactArray != null ? sectionContactArray.get(i).size() : sectionContactIdArray.get(i).size()) + 1; // +1 for header
                if (position < lastPos) {
                    // This is the contact's offset inside section i. With sizes [2,3] and position
                    // 5, lastPos becomes 7, so the offset is 5 - (7 - 3) = 1, the second contact
                    // of section 1.
                    final int sectionPosition = position - (lastPos - (sectionContactArray != null ? sectionContactArray.get(i).size() : sectionContactIdArray.get(i).size()));
                    // In identifier mode, each bind asks the contact manager for the contact,
                    // using a new NativeObjectString each time.
                    final SACContact contact =
                            sectionContactArray != null ?
                                    sectionContactArray.get(i).get(sectionPosition) :
                                    Globals.contactManager().getContact(sectionContactIdArray.get(i).get(sectionPosition), new NativeObjectString());
                    final ContactForEditViewHolder contactForEditViewHolder =
                            (ContactForEditViewHolder) holder;
                    contactForEditViewHolder.bind(contact, mSearchText);
                    // The group icon is tinted with the normal text colour when the listener
                    // reports groups, and with the disabled colour otherwise.
                    if (listener.contactHasGroup(contact)) {
                        ImageViewCompat.setImageTintList(contactForEditViewHolder.groupImageView,
                                ColorStateList.valueOf(contactForEditViewHolder.groupImageView.getContext().getColor(R.color.button_text_color)));
                    }
                    else {
                        ImageViewCompat.setImageTintList(contactForEditViewHolder.groupImageView,
                                ColorStateList.valueOf(contactForEditViewHolder.groupImageView.getContext().getColor(R.color.button_text_disabled_color)));
                    }
                    contactForEditViewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                        @Override
                        public void onOpen(SwipeLayout layout) {
                        }
                    });

                    // The delete click closes the swipe even when no listener is set.
                    contactForEditViewHolder.btnDelete.setOnClickListener((v) -> {
                        if (listener != null) {
                            listener.onDeleteContact(contact);
                        }
                        contactForEditViewHolder.swipeLayout.close();
                    });

                    // The handlers are set again on every bind, so a recycled row reports the
                    // contact it currently shows.
                    contactForEditViewHolder.contactLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onContactClick(contact);
                            }
                        }
                    });

                    contactForEditViewHolder.groupImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onContactGroupClick(contact);
                            }
                        }
                    });

                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every section as its size plus 1, so an empty section still shows its header.
        // Sizes [2,3] give 7 rows. This walks the contact lists, not the titles.
        int itemCount = 0;
        if (sectionContactArray != null) {
            for (List<SACContact> contactArray : sectionContactArray) {
                itemCount += contactArray.size() + 1;   // +1 for header
            }
        }
        else {
            for (List<String> contactArray : sectionContactIdArray) {
                itemCount += contactArray.size() + 1;   // +1 for header
            }
        }
        return itemCount;
    }

    /**
     * Holder for a header row; onBindViewHolder fills headerText with the section title.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        HeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.headerText);
        }
    }

    // SectionIndexer interface
    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section whose header or contacts cover the position. With sizes [2,3],
        // position 3 gives 1. A position past the end gives 0.
        int lastPos = 0;
        for (int i = 0; i < sectionTitleArray.size(); ++i) {
            lastPos += (sectionContactArray != null ? sectionContactArray.get(i).size() : sectionContactIdArray.get(i).size()) + 1; // +1 for header
            if (position < lastPos) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the header position of the section by adding the sizes plus 1 of the sections
        // before it; section 1 of [2,3] starts at 3. The section must not be above the number of
        // sections.
        int position = 0;
        for (int i = 0; i < section; ++i) {
            position += (sectionContactArray != null ? sectionContactArray.get(i).size() : sectionContactIdArray.get(i).size()) + 1; // +1 for header
        }
        return position;
    }

    /**
     * Replaces all three lists and the search text, refreshes the title copy, and rebinds every
     * row.
     */
    public void updateContacts(String searchText, List<List<SACContact>> sectionContactArray,
                               List<List<String>> sectionContactIdArray,
                               List<String> sectionTitleArray) {
        this.sectionContactArray = sectionContactArray;
        this.sectionContactIdArray = sectionContactIdArray;
        this.sectionTitleArray = sectionTitleArray;
        sections = this.sectionTitleArray.toArray();

        mSearchText = searchText;

        notifyDataSetChanged();
    }

    public void updateContacts(List<List<SACContact>> sectionContactArray,
                               List<List<String>> sectionContactIdArray,
                               List<String> sectionTitleArray) {
        // Delegates with an empty search text.
        updateContacts("", sectionContactArray, sectionContactIdArray, sectionTitleArray);
    }
}
