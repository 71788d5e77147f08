/*
 * Describes one row of a settings list, such as a section header, plain or vertical item, switch,
 * app chooser or footer, told apart by mType. The constructors chain so each overload fixes only
 * the type and the extras its kind needs. The title-only form keeps the default TYPE_SECTION with
 * empty detail, item id 0 and no click handling.
 */
package com.quasavo.sacontacts.data.model;

import android.graphics.drawable.Drawable;

public class SettingItem
{

   public final static int TYPE_SECTION = 0;
    public final static int TYPE_ITEM = 1;
    public final static int TYPE_ITEM_VERTICAL = 2;
    public final static int TYPE_ITEM_SWITCH = 3;
    public final static int TYPE_ITEM_SELECT_APP = 4;

    public final static int TYPE_ITEM_FOOTER = 10;

    // data
    public int mType = TYPE_SECTION;
    public String mTitle;
    public String mDetail;
    public boolean mClickable;
    public int mItemId = 0;
    public boolean mIsDanger = false;

    public boolean mSwitchChecked = false;
    public boolean mHasSwitch = false;

    public Drawable mAppDrawable;
    public String mAppName;

    // constructor
    public SettingItem(String title)
    {
        mTitle = title;
        mDetail = "";
        mClickable = false;
    }


    /**
     * Delegates with isDanger set to false.
     */
    public SettingItem(int itemId, int type, String title, String detail, boolean clickable)
    {
        this(itemId, type, title, detail, false, clickable);
    }


    /**
     * Every other overload except the title-only one ends here. Switch and app fields keep their
     * defaults and are set afterwards by the overloads that need them.
     */
    public SettingItem(int itemId, int type, String title, String detail, boolean isDanger, boolean clickable)
    {
        mType = type;
        mItemId = itemId;
        mTitle = title;
        mDetail = detail;
        mClickable = clickable;
        mIsDanger = isDanger;
    }


    /**
     * Plain row fixed to TYPE_ITEM. The String third parameter is what separates this overload
     * from the switch constructor.
     */
    public SettingItem(int itemId, String title, String detail, boolean clickable)
    {
        this (itemId, TYPE_ITEM, title, detail, clickable);
    }


    /**
     * Switch row with null detail. The checked state and mHasSwitch are set after delegation
     * because the shared constructor leaves them at their defaults.
     */
    public SettingItem(int itemId, String title, boolean switchChecked, boolean clickable)
    {
        this (itemId, TYPE_ITEM_SWITCH, title, null, clickable);
        mSwitchChecked = switchChecked;
        mHasSwitch = true;
    }


    /**
     * This delegates to the switch constructor, so the row itself is always clickable.
     */
    public SettingItem(int itemId, String title, boolean switchChecked)
    {
        this (itemId, title, switchChecked, true);
    }

    /**
     * App selection row, always clickable, with null detail; the drawable and app name are stored
     * as given.
     */
    public SettingItem(int itemId, String title, Drawable appDrawable, String appName)
    {
        this (itemId, TYPE_ITEM_SELECT_APP, title, null, true);
        mAppDrawable = appDrawable;
        mAppName     = appName;
    }
}
