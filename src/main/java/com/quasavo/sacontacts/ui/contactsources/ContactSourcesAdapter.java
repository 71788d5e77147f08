/*
 * Renders contact source rows in a RecyclerView, mapping each ContactSourceAdapterItem to one of
 * three layouts: a section header, a button asking to create a phone contacts copy, or a source
 * card with title, initial-letter icon, highlighted contact count and relative modified time.
 * getItemViewType and onBindViewHolder must choose the same branch for an item, because binding
 * casts the holder to the class onCreateViewHolder built for that view type. Clicks go to the
 * OnContactSourceClickListener given at construction, and updateData replaces the list and redraws
 * every row.
 */
package com.quasavo.sacontacts.ui.contactsources;

import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.utils.DateUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactSourcesAdapter extends RecyclerView.Adapter<ContactSourcesAdapter.BaseViewHolder> {

    private static final int VIEW_TYPE_SEFCTION_HEADER = 0;
    private static final int VIEW_TYPE_PHONE_SOURCE = 1;
    private static final int VIEW_TYPE_LOCAL_SOURCE = 2;
    private static final int VIEW_TYPE_CREATE_PHONE_COPY = 3;

    public interface OnContactSourceClickListener {
        public void onContactSourceClick(int sourceIndex);
        public void onCreatePhoneContactCopy();
    }

    @NonNull
    private List<ContactSourceAdapterItem> mItems = new ArrayList<>();
    private OnContactSourceClickListener mListener;

    public ContactSourcesAdapter(OnContactSourceClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        ContactSourceAdapterItem item = mItems.get(position);
        if (item.isSection()) {
            return VIEW_TYPE_SEFCTION_HEADER;
        }
        if (item.getSourceType() == ContactSourceAdapterItem.TYPE_CREATE_PHONE_CONTACTS) {
            return VIEW_TYPE_CREATE_PHONE_COPY;
        }
        if (item.getSourceType() == ContactSourceAdapterItem.TYPE_PHONE) {
            return VIEW_TYPE_PHONE_SOURCE;
        }
        return VIEW_TYPE_LOCAL_SOURCE;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Phone and local sources share one layout and holder through the default branch; only
        // their view type numbers differ.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_SEFCTION_HEADER:
                return new SectionHeaderViewHolder(inflater.inflate(R.layout.item_section_header, parent, false));
            case VIEW_TYPE_CREATE_PHONE_COPY:
                return new CreatePhoneContactsViewHolder(inflater.inflate(R.layout.item_create_phone_contacts, parent, false));
            default:
                return new ContactSourceViewHolder(inflater.inflate(R.layout.item_contact_source, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Branches follow the same order as getItemViewType so each cast matches the holder
        // created for this position; a mismatch would throw ClassCastException.
        ContactSourceAdapterItem item = mItems.get(position);
        if (item.isSection()) {
            SectionHeaderViewHolder headerHolder = (SectionHeaderViewHolder) holder;
            headerHolder.mTitleText.setText(item.getTitle());
        } else if (item.getSourceType() == ContactSourceAdapterItem.TYPE_CREATE_PHONE_CONTACTS) {
            CreatePhoneContactsViewHolder copyHolder = (CreatePhoneContactsViewHolder) holder;
            // The listener is set again on every bind, so a recycled holder never keeps a callback
            // from an earlier item.
            copyHolder.mBtnCopy.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onCreatePhoneContactCopy();
                }
            });
        } else {
            ContactSourceViewHolder sourceHolder = (ContactSourceViewHolder) holder;
            // The listener gets the item's index into the view model's source array, not the
            // adapter position, because adapter positions also count header and create-copy rows.
            sourceHolder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onContactSourceClick(item.getIndex());
                }
            });

            // 配置通讯录名称
            sourceHolder.mTitleText.setText(item.getTitle());
            
            // 配置图标颜色
            int color = Globals.getThumbnailBgColor(position);
            sourceHolder.mIconButton.setBackgroundTintList(ColorStateList.valueOf(color));
            String firstCharacter = StringUtil.getFirstCharacter(item.getTitle());
            sourceHolder.mIconButton.setText(firstCharacter.toUpperCase());

            // 配置联系人数量文本
            String countText = String.format(Locale.US, SAContactsApplication.sContext.getString(R.string.n_contacts), item.getContactCount());
            sourceHolder.mCountText.setText(countText);
            String countNumberString = String.format(Locale.US, "%d", item.getContactCount());
            // Locates the formatted count inside the localized sentence so only the number is
            // enlarged to 22 dp and coloured; with a count of 12, the two characters of "12" get
            // both spans. If the sentence does not contain the number, the plain text set above
            // stays.
            int strIndex = countText.indexOf(countNumberString);
            if (strIndex >= 0) {
                int colorText = SAContactsApplication.getInstance().getColor(R.color.text_blue_color);
                Spannable str = new SpannableString(countText);
                str.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(22.0)), strIndex, strIndex + countNumberString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new ForegroundColorSpan(colorText), strIndex, strIndex + countNumberString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 设置文本
                sourceHolder.mCountText.setText(str);
            }

            // 配置修改时间文本
            sourceHolder.mModifiedText.setText(DateUtil.getDateTimeRelatively(item.getModified()));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void updateData(List<ContactSourceAdapterItem> items) {
        // A null list becomes an empty one so getItemCount and getItemViewType never read null;
        // the given list is stored by reference.
        mItems = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged(); // 强制刷新所有数据
        LogUtil.d("ContactSourcesAdapter", "数据更新完成");
    }

    // 基类ViewHolder
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // 通用项ViewHolder
    static class ContactSourceViewHolder extends BaseViewHolder {
        TextView mTitleText;
        TextView mCountText;
        TextView mModifiedText;
        Button mIconButton;

        ContactSourceViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleText = itemView.findViewById(R.id.title_text);
            mCountText = itemView.findViewById(R.id.count_text);
            mModifiedText = itemView.findViewById(R.id.modified_text);
            mIconButton = itemView.findViewById(R.id.icon_button);
        }
    }

    // 段落ViewHolder
    static class SectionHeaderViewHolder extends BaseViewHolder {
        TextView mTitleText;

        SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleText = itemView.findViewById(R.id.title_text);
        }
    }

    // 复制ViewHolder
    static class CreatePhoneContactsViewHolder extends BaseViewHolder {
        MaterialButton mBtnCopy;

        CreatePhoneContactsViewHolder(@NonNull View itemView) {
            super(itemView);
            mBtnCopy = itemView.findViewById(R.id.btn_copy);
        }
    }
}
