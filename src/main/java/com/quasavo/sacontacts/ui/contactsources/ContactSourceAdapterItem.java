/*
 * Holds one row of the contact sources list: either a section title or a source entry with its
 * type, display title, position in the view model's sorted source array, contact count and
 * modified date. Count and date are set after construction, so section and create-copy rows keep 0
 * and null.
 */
package com.quasavo.sacontacts.ui.contactsources;

import java.util.Date;

public class ContactSourceAdapterItem {

    public static final int TYPE_CREATE_PHONE_CONTACTS = 1;
    public static final int TYPE_PHONE = 2;  // 手机联系人
    public static final int TYPE_LOCAL = 3;  // 本地联系人

    private boolean mIsSection;  // true: 段落标题
    private int mSourceType;
    private String mTitle;
    /**
     * Index into ContactSourcesViewModel's sorted source array, passed back on click; section and
     * create-copy rows use 0.
     */
    private int mIndex;
    private int mContactCount;
    private Date mModified;

    // 构造函数
    public ContactSourceAdapterItem(boolean isSection, int sourceType, String title, int sourceIndex) {
        mIsSection = isSection;
        mSourceType = sourceType;
        mTitle = title;
        mIndex = sourceIndex;
    }

    // Getter方法
    public boolean isSection() {
        return mIsSection;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getContactCount() {
        return mContactCount;
    }

    public void setContactCount(int count) {
        mContactCount = count;
    }

    public Date getModified() {
        return mModified;
    }

    public void setModified(Date date) {
        mModified = date;
    }
}
