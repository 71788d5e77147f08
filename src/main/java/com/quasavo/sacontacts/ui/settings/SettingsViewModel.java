/*
 * Builds the settings list as sectioned SettingItem rows from stored preferences, publishes it
 * through LiveData, and applies the changes the settings screen asks for. Each change method
 * writes a preference and then calls loadData, so the screen is rebuilt from stored state. The
 * cloud methods keep the last used helper and its type in fields shared with
 * endAuthenticationOnResume, endAuthenticationOnActivityResult and onEndAuthentication; the last
 * of these records the linked account name on a background executor and reloads. syncPhoneContacts
 * runs a phone-contact sync in the background, guarded by the contacts permission and by the
 * isProcessing flag.
 */
package com.quasavo.sacontacts.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageEndAuthListener;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.common.events.EventBus;
import com.quasavo.sacontacts.common.events.Events;
import com.quasavo.sacontacts.csdk.SANativeForCSDK;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsViewModel extends BaseViewModel {
    
    /**
     * Row ids matched by SettingsFragment.onItemClick; each must be unique, and 8 and 9 are
     * unused.
     */
    public static final int SETTING_ITEM_FORMAT_PHONENUMBER = 1;
    public static final int SETTING_ITEM_THEME = 2;
    public static final int SETTING_ITEM_PHONE_CONTACTS_COPY = 3;
    public static final int SETTING_ITEM_SELECT_CONTACT_APP = 4;
    public static final int SETTING_ITEM_GOOGLE_DROVE = 5;
    public static final int SETTING_ITEM_DROPBOX = 6;
    public static final int SETTING_ITEM_BOX = 7;
    public static final int SETTING_ITEM_VERSION = 10;
    public static final int SETTING_ITEM_WRITE_REVIEW = 11;
    public static final int SETTING_ITEM_FEEDBACK = 12;
    public static final int SETTING_ITEM_PRIVACY = 13;
    public static final int SETTING_ITEM_TERMUSE = 14;
    public static final int SETTING_ITEM_UPGRADE_TO_PRO = 15;


    private final MutableLiveData<Boolean> isFormatPhone = new MutableLiveData<>();
    private final MutableLiveData<List<SettingItem>> mSectionList = new MutableLiveData<>();
    /**
     * Overwritten by every cloud method, so after a call for another cloud, onEndAuthentication
     * reads the new helper.
     */
    private int mCloudType;
    private CloudStorageHelper mCloudHelper;
    /**
     * Set only in linkCloudStorage when authentication starts; endAuthenticationOnResume acts only
     * while it is true.
     */
    private boolean mCloudAuthenticating = false; // 云存储授权中标记

    public SettingsViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }


    /**
     * Can run on the executor thread from onEndAuthentication, which is why the result is
     * published with postValue rather than setValue.
     */
    public void loadData() {
        List<SettingItem> list = new ArrayList<>();

        // The single-argument constructor makes a section header row.
        list.add(new SettingItem(Globals.getString(R.string.general)));

        String themeMode = AppArrays.getThemeMode(SAContactsApplication.sContext, Prefs.getThemeMode());
        list.add(new SettingItem(SETTING_ITEM_THEME, Globals.getString(R.string.theme_mode), themeMode, true));
        
        String phoneContactsCopyRule = AppArrays.getShowPhoneContactsCopyString(SAContactsApplication.sContext, Prefs.getPhoneContactsCopyShowMode());
        list.add(new SettingItem(SETTING_ITEM_PHONE_CONTACTS_COPY, Globals.getString(R.string.phone_contacts_copy), phoneContactsCopyRule, true));

        // Resolves to null when the stored package cannot be found, and the row then shows no icon
        // and an empty label.
        ResolveInfo ri = ContactAppSelector.getResolveInfoByPackageName(SAContactsApplication.sContext, Prefs.getDefaultContactsPackage());
        Drawable contactAppIcon = null;
        String contactAppLabel = "";
        if (ri != null) {
            ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
            contactAppIcon = SANativeForCSDK.getContext().getPackageManager().getApplicationIcon(appInfo);
            contactAppLabel = SANativeForCSDK.getContext().getPackageManager().getApplicationLabel(appInfo).toString();
        }
        list.add(new SettingItem(SETTING_ITEM_SELECT_CONTACT_APP, Globals.getString(R.string.contacts_app), contactAppIcon, contactAppLabel));

        list.add(new SettingItem(Globals.getString(R.string.cloud_drive)));

        String dropboxAccountName = Prefs.getDropboxAccountName(SAContactsApplication.sContext);
        // An empty stored name means unlinked and is shown as the unlinked text;
        // unlinkCloudStorage writes an empty name to reach this case.
        dropboxAccountName = dropboxAccountName.isEmpty() ? SAContactsApplication.sContext.getString(R.string.unlinked) : dropboxAccountName;
        list.add(new SettingItem(SETTING_ITEM_DROPBOX, SettingItem.TYPE_ITEM_VERTICAL, Globals.getString(R.string.dropbox), dropboxAccountName, true));

        String boxAccountName = Prefs.getBoxAccountName(SAContactsApplication.sContext);
        boxAccountName = boxAccountName.isEmpty() ? SAContactsApplication.sContext.getString(R.string.unlinked) : boxAccountName;
        list.add(new SettingItem(SETTING_ITEM_BOX, SettingItem.TYPE_ITEM_VERTICAL, Globals.getString(R.string.cloud_box), boxAccountName, true));

        String googleDriveAccountName = Prefs.getGoogleDriveAccountName(SAContactsApplication.sContext);
        googleDriveAccountName = googleDriveAccountName.isEmpty() ? SAContactsApplication.sContext.getString(R.string.unlinked) : googleDriveAccountName;
        list.add(new SettingItem(SETTING_ITEM_GOOGLE_DROVE, SettingItem.TYPE_ITEM_VERTICAL, Globals.getString(R.string.google_drive), googleDriveAccountName, true));

        list.add(new SettingItem(Globals.getString(R.string.about)));

        String versionName = Globals.getAppVersionName(SAContactsApplication.sContext);
        // The version label is prefixed with Pro or Lite depending on the upgrade state.
        versionName = Globals.isUpgradedToPro(SAContactsApplication.sContext) ? "Pro " + versionName : "Lite " + versionName;
        list.add(new SettingItem(SETTING_ITEM_VERSION, Globals.getString(R.string.version), versionName, false));
        list.add(new SettingItem(SETTING_ITEM_WRITE_REVIEW, Globals.getString(R.string.write_a_review), "", true));

        // The upgrade row appears only before upgrading, so the reload after a successful upgrade
        // removes it.
        if (!Globals.isUpgradedToPro(SAContactsApplication.sContext)) {
            list.add(new SettingItem(SETTING_ITEM_UPGRADE_TO_PRO, Globals.getString(R.string.upgrade_to_pro), "", true));
        }

        list.add(new SettingItem(SETTING_ITEM_FEEDBACK, Globals.getString(R.string.feedback), "", true));
        list.add(new SettingItem(SETTING_ITEM_PRIVACY, Globals.getString(R.string.privacy_policy), "", true));
        list.add(new SettingItem(SETTING_ITEM_TERMUSE, Globals.getString(R.string.term_of_use), "", true));
        mSectionList.postValue(list);
    }

    public int getThemeModeIndex() {
        return AppArrays.getThemeModeIndex(SAContactsApplication.sContext, Prefs.getThemeMode());
    }

    /**
     * 改变主题模式
     */
    public void changeThemeModeIndex(int index) {
        // Maps the picker index to the stored theme value, then applies the theme before reloading
        // so the row label matches.
        String newThemeMode = AppArrays.getThemeModeValue(SAContactsApplication.sContext, index);
        Prefs.setThemeMode(newThemeMode);
        Globals.setTheme();
        loadData();
    }

    public int getPhoneContactsCopyShowMode() {
        return Prefs.getPhoneContactsCopyShowMode();
    }

    public void changePhoneContactsCopyShowMode(int mode) {
        Prefs.setPhoneContactsCopyShowMode(mode);
        loadData();
        // Only mode 1 starts a sync; the change event is posted for every mode, after the list
        // reload has been requested.
        if (mode == 1) {
            syncPhoneContacts();
        }
        EventBus.getInstance().postEvent(new Events.PhoneContactsCopyShowEvent());
    }


    /**
     * 改变联系人app 
     */
    public void changeContactsApp(ResolveInfo ri) {
        // Only the package name is stored; loadData resolves it back into an icon and label.
        Prefs.setDefaultContactsPackage(ri.activityInfo.applicationInfo.packageName);
        loadData();
    }


    /**
     * Besides answering, this makes cs the current helper, registers the end-of-authentication
     * callback when the helper asks for one, and opens its session, which must happen before
     * isLinked is checked.
     */
    public boolean isLinkedCloudStorage(CloudStorageHelper cs) {
        mCloudType = cs.cloudType();
        mCloudHelper = cs;
        if (mCloudHelper.needEndAuthListener()) {
            mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener() {
                @Override
                public void endAuthentication() {
                    onEndAuthentication(); // 设置具体完成授权行为
                }
            });
        }

        mCloudHelper.initSession();
        if (mCloudHelper.isLinked()) {
            return true;
        }
        return false;
    }

    /**
     * Authentication starts only when the helper is not yet linked; for an already linked account
     * nothing else happens and the list is not reloaded.
     */
    public void linkCloudStorage(Object context, CloudStorageHelper cs) {
        mCloudType = cs.cloudType();
        mCloudHelper = cs;
        if (mCloudHelper.needEndAuthListener()) {
            mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener() {
                @Override
                public void endAuthentication() {
                    onEndAuthentication(); // 设置具体完成授权行为
                }
            });
        }

        mCloudHelper.initSession();
        if (!mCloudHelper.isLinked()) {
            mCloudAuthenticating = true;
            mCloudHelper.startAuthentication(context);
        }
    }

    // 从onResume()中调用
    public boolean endAuthenticationOnResume() {
        // Requires that linkCloudStorage started authentication, so returning to the screen
        // without a pending link does nothing.
        if (mCloudHelper != null && mCloudAuthenticating && mCloudHelper.endAuthenticationOnResume()) {
            onEndAuthentication();
            return true;
        }

        return false;
    }

    // 从onActivityResult()中调用
    public boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Unlike the resume path, this does not check the authenticating flag; the helper alone
        // decides whether the result is its own.
        if (mCloudHelper != null && mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, data)) {
            onEndAuthentication();
            return true;
        }

        return false;
    }

    // 在authentication授权完成后调用
    protected void onEndAuthentication() {
        // 授权结束后需要获取用户的账号名并刷新显示，网络操作需要在子线程里执行
        mExecutorService.execute(() -> {
            // Runs on the executor, so the account name and error code are read from the current
            // helper on a background thread.
            String linkedAccountName = mCloudHelper.getAccountName(true);
            int lastErrorCode = mCloudHelper.getLastErrorCode();

            // An error code of 0 means success; the account-unlinked code is ignored silently and
            // any other code is reported through setError.
            if (lastErrorCode == 0) { // 成功
                // A cloud type without a case stores no name but still reloads the list.
                switch (mCloudHelper.cloudType()) {
                    case CloudStorageHelper.CLOUD_DROPBOX:
                        Prefs.setDropboxAccountName(SAContactsApplication.sContext, linkedAccountName);
                        break;
                    case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
                        Prefs.setGoogleDriveAccountName(SAContactsApplication.sContext, linkedAccountName);
                        break;
                    case CloudStorageHelper.CLOUD_BOX:
                        Prefs.setBoxAccountName(SAContactsApplication.sContext, linkedAccountName);
                        break;
                }

                loadData();
            } else if (lastErrorCode == CloudStorageHelper.ERROR_UNLINK_ACCOUNT) { // 取消授权
                // 取消授权不需要提示
            } else { // 失败
                setError(mCloudHelper.getLastError());
            }
        });
    }

    /**
     * Uses the same setup as linking so the helper's session is open before unlinking.
     */
    public void unlinkCloudStorage(CloudStorageHelper cs) {
        mCloudType = cs.cloudType();
        mCloudHelper = cs;

        if (mCloudHelper.needEndAuthListener()) {
            mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener() {
                @Override
                public void endAuthentication() {
                    onEndAuthentication(); // 设置具体完成授权行为
                }
            });
        }

        mCloudHelper.initSession();
        if (mCloudHelper.isLinked()) {
            // unlink is called only when the helper reports a link, while the stored name below is
            // cleared in every case.
            mCloudHelper.unlink();
        }

        // 虽然原本已经是unlink状态，但可能有不一致的情况，所以不管是什么状态都赋空值
        switch (mCloudHelper.cloudType()) {
            case CloudStorageHelper.CLOUD_DROPBOX:
                Prefs.setDropboxAccountName(SAContactsApplication.sContext, "");
                break;
            case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
                Prefs.setGoogleDriveAccountName(SAContactsApplication.sContext, "");
                break;
            case CloudStorageHelper.CLOUD_BOX:
                Prefs.setBoxAccountName(SAContactsApplication.sContext, "");
                break;
        }

        // Reloading turns the cleared name into the unlinked label on the row.
        loadData();
    }

    public LiveData<List<SettingItem>> getSectionList() {
        return mSectionList;
    }

    public LiveData<Boolean> isFormatPhone() {
        return isFormatPhone;
    }

    public void setIsFormatPhone(boolean formatPhone) {
        isFormatPhone.setValue(formatPhone);
    }


    /**
     * 同步手机联系人
     */
    public void syncPhoneContacts() {
        if (ContextCompat.checkSelfPermission(SAContactsApplication.sContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null value means no sync has run yet; a true value means one is running, so a second
        // request is dropped rather than queued.
        if (isProcessing.getValue() != null && isProcessing.getValue()) {
            return;
        }
        // 设置为处理中状态，通知UI显示加载动画
        isProcessing.postValue(true);

        // 在后台线程执行同步
        mExecutorService.execute(() -> {
            // Runs on the executor so the sync does not block the main thread; isProcessing is
            // cleared afterwards whether it succeeded or not.
            SAOperationResult result = NativeContactUtil.syncPhoneContacts(SAContactsApplication.sContext);

            // 操作完成后设置状态为非处理中
            isProcessing.postValue(false);

            // The needs-sync flag is cleared only on success, so a failed sync stays marked as
            // pending.
            if (!result.success) {
                // 设置错误消息
                setError(result.localizedMessage());
            } else {
                // 同步成功，清除需要同步的标记
                Prefs.setNeedSyncPhoneContacts(false);
            }
        });
    }
}
