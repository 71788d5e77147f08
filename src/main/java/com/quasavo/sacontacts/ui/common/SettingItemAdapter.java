/*
 * RecyclerView adapter that turns a list of SettingItem entries into settings rows: section
 * headers, footers, plain or vertical command rows, switch rows and app-selection rows.
 * getItemViewType passes each item's mType to onCreateViewHolder, which inflates the matching
 * layout and holder. onBindViewHolder then fills the row according to the holder's class. Taps and
 * switch toggles go to one listener along with the bound position and item, and switch toggles
 * also write the new state back into the item.
 */
package com.quasavo.sacontacts.ui.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.data.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class SettingItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onItemClick fires only for clickable command and app rows, and onSwitchChanged only for
     * clickable switch rows.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, SettingItem item);
        void onSwitchChanged(int position, SettingItem item, boolean isChecked);
    }

    private List<SettingItem> mData = new ArrayList<>();
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setData(List<SettingItem> data) {
        // The list is kept by reference, not copied, and null becomes an empty list; every row is
        // then rebound.
        mData = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's mType is used directly as the view type, so rows that share a type also share
        // recycled holders.
        return mData.get(position).mType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SettingItem.TYPE_SECTION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_header, parent, false);
            return new SectionViewHolder(view);
        } else if (viewType == SettingItem.TYPE_ITEM_VERTICAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_command_vertical, parent, false);
            return new ItemViewHolderVertical(view);
        } else if (viewType == SettingItem.TYPE_ITEM_SWITCH) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_command_switch, parent, false);
            return new ItemViewHolderSwitch(view);
        } else if (viewType == SettingItem.TYPE_ITEM_SELECT_APP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_command_app, parent, false);
            return new ItemViewHolderSelectApp(view);
        } else if (viewType == SettingItem.TYPE_ITEM_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_footer, parent, false);
            return new FooterViewHolder(view);
        } else {
            // Any type not matched above gets the standard command row and an ItemViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_command, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SettingItem item = mData.get(position);

        // Binding branches on the holder's class, which onCreateViewHolder picked from the same
        // item type.
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder vh = (SectionViewHolder) holder;
            vh.title.setText(item.mTitle);
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh = (FooterViewHolder) holder;
            vh.message.setText(item.mTitle);
        } else if (holder instanceof ItemViewHolderSwitch) {
            ItemViewHolderSwitch vh = (ItemViewHolderSwitch) holder;
            vh.title.setText(item.mTitle);
            // Danger rows get red title text and other rows dark text. Both branches set a colour,
            // so a recycled holder never keeps the previous row's colour.
            if (item.mIsDanger) {
                vh.title.setTextColor(vh.title.getContext().getColor(R.color.text_red_color));
            } else {
                vh.title.setTextColor(vh.title.getContext().getColor(R.color.text_dark_color));
            }
            // The listener is cleared before setChecked, so restoring the stored state does not
            // fire a listener left over from an earlier bind.
            vh.switchView.setOnCheckedChangeListener(null);
            vh.switchView.setChecked(item.mSwitchChecked);
            
            if (item.mClickable) {
                // The listener is cleared above, so a recycled holder never keeps the one from its
                // previous item, and toggling a non-clickable switch reports nothing.
                vh.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The item itself records the new state, so a later rebind shows it.
                    item.mSwitchChecked = isChecked;
                    if (mListener != null) mListener.onSwitchChanged(position, item, isChecked);
                });
            }
            
            // The divider is hidden right before a section header
            boolean nextIsSection = (position + 1 < mData.size()) && (mData.get(position + 1).mType == SettingItem.TYPE_SECTION);
            vh.divider.setVisibility(nextIsSection ? View.GONE : View.VISIBLE);
        } else if (holder instanceof ItemViewHolderSelectApp) {
            ItemViewHolderSelectApp vh = (ItemViewHolderSelectApp) holder;
            vh.title.setText(item.mTitle);
            vh.appIcon.setImageDrawable(item.mAppDrawable);
            vh.appName.setText(item.mAppName);

            // The arrow shows only on clickable rows. The click handler is still set on every row
            // but ignores taps on rows that are not clickable.
            vh.arrow.setVisibility(item.mClickable ? View.VISIBLE : View.GONE);
            vh.itemView.setOnClickListener(v -> {
                if (mListener != null && item.mClickable) mListener.onItemClick(position, item);
            });

            // E.g. for items [switch, section, app], the switch row at 0 hides its divider, while
            // the last row keeps it because position + 1 equals the size.
            boolean nextIsSection = (position + 1 < mData.size()) && (mData.get(position + 1).mType == SettingItem.TYPE_SECTION);
            vh.divider.setVisibility(nextIsSection ? View.GONE : View.VISIBLE);
        } else if (holder instanceof ItemViewHolder || holder instanceof ItemViewHolderVertical) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.title.setText(item.mTitle);
            if (item.mIsDanger) {
                vh.title.setTextColor(vh.title.getContext().getColor(R.color.text_red_color));
            } else {
                vh.title.setTextColor(vh.title.getContext().getColor(R.color.text_dark_color));
            }
            // A null detail hides the detail text; an empty string still shows it.
            if (item.mDetail != null) {
                vh.detail.setVisibility(View.VISIBLE);
                vh.detail.setText(item.mDetail);
            } else {
                vh.detail.setVisibility(View.GONE);
            }

            vh.arrow.setVisibility(item.mClickable ? View.VISIBLE : View.GONE);
            vh.itemView.setOnClickListener(v -> {
                if (mListener != null && item.mClickable) mListener.onItemClick(position, item);
            });

            boolean nextIsSection = (position + 1 < mData.size()) && (mData.get(position + 1).mType == SettingItem.TYPE_SECTION);
            vh.divider.setVisibility(nextIsSection ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Each holder looks up its child views by id once per inflated row and keeps them.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView detail;
        ImageView arrow;
        View divider;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            detail = itemView.findViewById(R.id.detail_text);
            arrow = itemView.findViewById(R.id.arrow);
            divider = itemView.findViewById(R.id.layout_divider);
        }
    }

    /**
     * A subclass with no fields of its own: it carries the vertical layout, while binding treats
     * it as an ItemViewHolder.
     */
    static class ItemViewHolderVertical extends ItemViewHolder {
        ItemViewHolderVertical(@NonNull View itemView) {
            super(itemView);
        }
    }

    static class ItemViewHolderSwitch extends RecyclerView.ViewHolder {
        TextView title;
        Switch switchView;
        View divider;

        ItemViewHolderSwitch(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            switchView = itemView.findViewById(R.id.switch_view);
            divider = itemView.findViewById(R.id.layout_divider);
        }
    }

    static class ItemViewHolderSelectApp extends RecyclerView.ViewHolder {
        TextView title;
        ImageView appIcon;
        TextView appName;
        ImageView arrow;
        View divider;

        ItemViewHolderSelectApp(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            arrow = itemView.findViewById(R.id.arrow);
            divider = itemView.findViewById(R.id.layout_divider);
        }
    }

    /**
     * Footer rows use the item's mTitle as their message text.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView message;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message_text);
        }
    }
}
