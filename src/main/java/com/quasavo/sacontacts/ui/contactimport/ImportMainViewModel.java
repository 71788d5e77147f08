/*
 * Builds the import menu from the phone contact sources plus a fixed set of cloud and file
 * entries, and produces the source container that the import screen opens with. That container
 * comes either from loading a device account or from parsing a vCard or spreadsheet file into a
 * new container. Both run on the inherited executor behind the inherited isProcessing flag.
 * loadImportOptions rebuilds the destination from a native handle and must run before
 * getSourceContainer returns anything. Each posted source container is paired with a pending flag
 * that takeFromContainer reads and clears, so the screen acts on it once.
 */
package com.quasavo.sacontacts.ui.contactimport;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACImportFromExcelTask;
import com.quasavo.sacontacts.csdk.SACImportFromVCFTask;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.utils.FileUtil;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportMainViewModel extends BaseViewModel {
    public static final int MAINITEM_IMPORT_FROM_DROPBOX = 1;
    public static final int MAINITEM_IMPORT_FROM_BOX = 2;
    public static final int MAINITEM_IMPORT_FROM_GOOGLEDRIVE = 3;
    public static final int MAINITEM_IMPORT_FROM_WIFI = 4;
    public static final int MAINITEM_IMPORT_FROM_FILE = 5;
    public static final int MAINITEM_IMPORT_FROM_OTHERAPP = 6;
    /**
     * Base for device items: an item's id is 10 plus the source's index in getAllContactSources,
     * counting skipped non-phone sources, so sources [cloud, phone, phone] give ids 11 and 12.
     */
    public static final int MAINITEM_IMPORT_FROM_DEVICE = 10;
    private String mSourceId;
    private final MutableLiveData<List<SettingItem>> mSectionList = new MutableLiveData<>();
    public LiveData<List<SettingItem>> getSectionList() {
        return mSectionList;
    }
    private MutableLiveData<SACSourceContainer> mSourceContainer = new MutableLiveData<>();
    private MutableLiveData<SACSourceContainer> mFromContainer = new MutableLiveData<>();
    public LiveData<SACSourceContainer> getFromContainer() {
        return mFromContainer;
    }
    private boolean mDataChanged = false;
    // Set with each container handed on and cleared when the screen takes it, so the import screen
    // opens once for it and not again for the value a recreated screen is given.
    private boolean mFromContainerPending = false;
    public ImportMainViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * Wraps the handle passed by the activity as the destination container, then builds the menu.
     */
    public void loadImportOptions(long containerHandle) {
        SACSourceContainer container = new SACSourceContainer(containerHandle);
        container.setWeakReference(true);
        mSourceContainer.setValue(container);
        loadData();
    }
    public void loadData() {
        SACSourceContainer container = mSourceContainer.getValue();
        SACContactSource[] sources = Globals.contactManager().getAllContactSources();
        List<SettingItem> fromSourceItems = new ArrayList<>();
        if (sources != null && sources.length > 0) {
            for (int i = 0; i  < sources.length; i++) {
                SACContactSource source = sources[i];
                // Only phone sources become items, each titled with its name and described by its
                // contact count; the array index i, not the position in the shown list, goes into
                // the id.
                if (source.sourceType() != SACContants.SACContactSourceType_Phone) {
                    continue;
                }
                String title = source.title();
                int contactCount = source.contactsCount();
                String description = String.format(SAContactsApplication.sContext.getString(R.string.n_contacts), contactCount);
                fromSourceItems.add(new SettingItem(i+MAINITEM_IMPORT_FROM_DEVICE, SettingItem.TYPE_ITEM_VERTICAL, title, description, true));
            }
        }
        List<SettingItem> sectionList = new ArrayList<>();
        // The device header appears only when at least one phone source exists; the cloud section
        // and the file section, which holds Wi-Fi and File, always follow.
        if (fromSourceItems.size() > 0) {
            sectionList.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.import_from_your_device)));
            sectionList.addAll(fromSourceItems);
        }
        sectionList.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.import_from_cloud_drive)));
        sectionList.add(new SettingItem(MAINITEM_IMPORT_FROM_DROPBOX, SAContactsApplication.sContext.getString(R.string.dropbox), null, true));
        sectionList.add(new SettingItem(MAINITEM_IMPORT_FROM_BOX, SAContactsApplication.sContext.getString(R.string.cloud_box), null, true));
        sectionList.add(new SettingItem(MAINITEM_IMPORT_FROM_GOOGLEDRIVE, SAContactsApplication.sContext.getString(R.string.google_drive), null, true));
        sectionList.add(new SettingItem(SAContactsApplication.sContext.getString(R.string.import_from_file)));
        sectionList.add(new SettingItem(MAINITEM_IMPORT_FROM_WIFI, SAContactsApplication.sContext.getString(R.string.wifi), null, true));
        sectionList.add(new SettingItem(MAINITEM_IMPORT_FROM_FILE, SAContactsApplication.sContext.getString(R.string.file), null, true));
        mSectionList.setValue(sectionList);
    }
    public void generateFromDevContainer(int identifier) {
        //identifier为MAINITEM_IMPORT_FROM_DEVICE加上联系人来源的下标
        SACContactSource[] sources = Globals.contactManager().getAllContactSources();
        if (sources == null) {
            return;
        }
        int index = identifier - MAINITEM_IMPORT_FROM_DEVICE;
        if (index < 0 || index >= sources.length) {
            return;
        }
        SACContactSource source = sources[index];
        if (source.sourceType() != SACContants.SACContactSourceType_Phone) {
            return;
        }
        // Choosing the account already loaded re-emits the same container with the pending flag
        // set, so the import screen opens again without reloading it.
        if (mFromContainer != null && mFromContainer.getValue() != null
                && mFromContainer.getValue().source().identifier().compareTo(source.identifier()) == 0) {
            mFromContainerPending = true;
            mFromContainer.setValue(mFromContainer.getValue());
            return;
        }
        // A load already in progress makes the click do nothing.
        if (Boolean.TRUE.equals(isProcessing.getValue())) {
            return;
        }
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            SACSourceContainer newContainer = NativeContactUtil.loadContactAccount(SAContactsApplication.sContext, source);
            // The flag is set before postValue, so it is already true when the main thread
            // delivers the value.
            mFromContainerPending = true;
            mFromContainer.postValue(newContainer);
            isProcessing.postValue(false);
        });
    }
    public void importFromFile(File file) {
        if (Boolean.TRUE.equals(isProcessing.getValue())) {
            return;
        }
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            // Each import empties the shared unzip directory first, so files from an earlier
            // import do not end up in the new source, which is rooted there and named after the
            // file.
            String unzipPath = Globals.getCacheRootPath()+"/unzip/";
            File unzipDir = new File(unzipPath);
            unzipDir.mkdirs();
            FileUtil.clearDir(unzipDir);
            String filename = file.getName();
            SACContactSource source = new SACContactSource(filename, unzipPath);
            SACSourceContainer fromContainer = new SACSourceContainer(source);
            // Only names ending in lowercase .vcf use the vCard task; any other name, such as xls,
            // xlsx or zip, goes to the Excel task.
            if (filename.endsWith(".vcf")) {
                SACImportFromVCFTask task = new SACImportFromVCFTask(file.getAbsolutePath(), unzipDir.getAbsolutePath());
                // A result of 0 means the task started; the loop then checks every 200 ms until it
                // stops running, and waitTillFinish returning 0 means it succeeded.
                boolean ok = task.importToContainer(fromContainer) == 0;
                if (ok) {
                    do {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            //pass
                        }
                    } while (task.running());
                    ok = task.waitTillFinish() == 0;
                }
                // A task that fails to start or to finish ends the import without posting the
                // container.
                if (!ok) {
                    isProcessing.postValue(false);
                    SACError error = task.error();
                    if (error != null) {
                        setError(error.localizedMessage());
                    }
                    return;
                }
                isProcessing.postValue(false);
            }
            else {
                SACImportFromExcelTask task = new SACImportFromExcelTask(file.getAbsolutePath(), unzipDir.getAbsolutePath());
                boolean ok = task.importToContainer(fromContainer) == 0;
                if (ok) {
                    do {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            //pass
                        }
                    } while (task.running());
                    ok = task.waitTillFinish() == 0;
                }
                if (!ok) {
                    isProcessing.postValue(false);
                    SACError error = task.error();
                    if (error != null) {
                        setError(error.localizedMessage());
                    }
                    return;
                }
                isProcessing.postValue(false);
            }
            // Success marks data as changed as soon as the file is parsed, then posts the new
            // source with the pending flag set.
            setDataChanged(true);
            mFromContainerPending = true;
            mFromContainer.postValue(fromContainer);
        });
    }
    /**
     * Reads and clears the pending flag in one step. After an import it returns true to the
     * observer once, and a rotation's redelivery of the same value then gets false.
     */
    public boolean takeFromContainer() {
        boolean pending = mFromContainerPending;
        mFromContainerPending = false;
        return pending;
    }
    /**
     * Null until loadImportOptions has stored the destination.
     */
    public SACSourceContainer getSourceContainer() {
        if (mSourceContainer == null) {
            return null;
        }
        return mSourceContainer.getValue();
    }
    public void setDataChanged(boolean changed) {
        mDataChanged = changed;
    }
    public boolean isDataChanged() {
        return mDataChanged;
    }
    /**
     * Marks the current source container as belonging to a saved state; onViewFinish clears that
     * mark when the screen really finishes.
     */
    public void onViewSaveInstanceState() {
        if (mFromContainer != null) {
            SACSourceContainer fromContainer = mFromContainer.getValue();
            if (fromContainer != null) {
                fromContainer.setIsSavedInstanceState(true);
            }
        }
    }
    public void onViewFinish() {
        if (mFromContainer != null) {
            SACSourceContainer fromContainer = mFromContainer.getValue();
            if (fromContainer != null) {
                fromContainer.setIsSavedInstanceState(false);
            }
        }
    }
}
