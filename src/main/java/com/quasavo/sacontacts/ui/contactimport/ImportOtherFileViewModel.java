/*
 * Holds the state of the import-from-file screen: the source file, the address books it can go
 * into, the selected index, the parsed "from" container and the chosen target container. loadData
 * builds the target list, adding one blank untitled entry. doImport parses the file on the
 * executor into a fresh container and posts it. generateTargetContainer then creates or loads the
 * container for the selected source. The isProcessing flag stops the two background jobs from
 * starting while one is already marked as running.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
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
import com.quasavo.sacontacts.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportOtherFileViewModel extends BaseViewModel {

    /**
     * Same text as the result extra the activity sends back, and used as the key under which
     * setDataChanged stores the flag.
     */
    private static final String KEY_DATA_CHANGED = "data_changed";
    private MutableLiveData<File> mSourceFile = new MutableLiveData<>();
    private final MutableLiveData<List<SACContactSource>> mTargetSources = new MutableLiveData<>();
    private final MutableLiveData<Integer> mSelectedSourceIndex = new MutableLiveData<>();
    private MutableLiveData<SACSourceContainer> mTargetContainer = new MutableLiveData<>();
    private MutableLiveData<SACSourceContainer> mFromContainer = new MutableLiveData<>();
    /**
     * Copied into the saved-state handle each time setDataChanged runs; the activity reads it when
     * it finishes.
     */
    private boolean mDataChanged = false;
    // Set with each imported container and cleared when the import screen opens for it, so a
    // recreated screen given the same values does not open it again.
    private boolean mFromContainerPending = false;

    public ImportOtherFileViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }

    /**
     * filePath must be non-null, because File's constructor throws on null. The selection goes
     * back to the first entry before the list is rebuilt.
     */
    public void loadData(String filePath) {
        File file = new File(filePath);
        mSourceFile.setValue(file);

        mSelectedSourceIndex.setValue(0);
        reloadData();
    }

    /**
     * Lists every non-phone source and, at the end, a new blank source with an unused untitled
     * title. No blank source is added when an empty source already has the title being checked.
     */
    public void reloadData() {
        List<SACContactSource> contactSourceList = new ArrayList<>();
        SACContactSource[] contactSources = Globals.contactManager().getAllContactSources();
        for (int k = 0; contactSources != null && k < contactSources.length; ++k) {
            if (contactSources[k].sourceType() != SACContants.SACContactSourceType_Phone) {
                contactSourceList.add(contactSources[k]);
            }
        }

        SACContactSource untitledContactSource = new SACContactSource();
        int index = 1;
        boolean hasEmptyUntitled = false;
        boolean hasUntitled;
        String titleStr;

        // Find the first "Untitled [N]" title that no non-empty source already uses
        do {
            // Worked example with base title T: a source T with 5 contacts bumps index to 2. If a
            // source "T 2" holds 0 contacts, hasEmptyUntitled is set and the loop ends without
            // adding anything. If no "T 2" exists, "T 2" becomes the new entry's title.
            hasUntitled = false;
            titleStr = SAContactsApplication.sContext.getString(R.string.untitled_title);
            if (index > 1) {
                titleStr = titleStr + " " + index;
            }

            for (int k = 0; contactSources != null && k < contactSources.length; ++k) {
                if (contactSources[k].sourceType() != SACContants.SACContactSourceType_Phone) {
                    if (titleStr.compareTo(contactSources[k].title()) == 0) {
                        if (contactSources[k].contactsCount() == 0) {
                            hasEmptyUntitled = true;
                        } else {
                            hasUntitled = true;
                            index++;
                        }
                        // Only the first source with a matching title is checked for each
                        // candidate title.
                        break;
                    }
                }
            }
        } while (hasUntitled);

        if (!hasEmptyUntitled) {
            untitledContactSource.setTitle(titleStr);
            contactSourceList.add(untitledContactSource);
        }

        mTargetSources.setValue(contactSourceList);
    }

    public void doImport() {
        // Returns early while another job is marked as processing, so a second tap on Import does
        // not start another parse.
        if (isProcessing.getValue() != null && isProcessing.getValue()) return;
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            File sourceFile = mSourceFile.getValue();

            // The cache unzip folder is created if needed and emptied before each import, so files
            // from an earlier import are not mixed into this one.
            String unzipPath = Globals.getCacheRootPath() + "/unzip/";
            File unzipDir = new File(unzipPath);
            unzipDir.mkdirs();
            FileUtil.clearDir(unzipDir);

            String sourceFileName = sourceFile.getName();
            SACContactSource contactSource = new SACContactSource(sourceFileName, unzipPath);
            SACSourceContainer container = new SACSourceContainer(contactSource);
            // The ".vcf" check is case-sensitive: "a.VCF" goes down the Excel branch, as does any
            // other name.
            if (sourceFileName.endsWith(".vcf")) {
                SACImportFromVCFTask importTask = new SACImportFromVCFTask(sourceFile.getAbsolutePath(), unzipDir.getAbsolutePath());
                // A result of 0 means the task started. The loop polls every 200 ms until
                // running() turns false, and waitTillFinish supplies the final code. A non-zero
                // code at either step reports the task's error and posts no container.
                int result = importTask.importToContainer(container);
                if (result == 0) {
                    do {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {}
                    } while (importTask.running());
                    result = importTask.waitTillFinish();
                }
                if (result != 0) {
                    isProcessing.postValue(false);
                    SACError e = importTask.error();
                    if (e != null) {
                        setError(e.localizedMessage());
                    }
                    return;
                }
                isProcessing.postValue(false);
            } else {
                SACImportFromExcelTask importTask = new SACImportFromExcelTask(sourceFile.getAbsolutePath(), unzipDir.getAbsolutePath());
                int result = importTask.importToContainer(container);
                if (result == 0) {
                    do {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {}
                    } while (importTask.running());
                    result = importTask.waitTillFinish();
                }
                if (result != 0) {
                    isProcessing.postValue(false);
                    SACError e = importTask.error();
                    if (e != null) {
                        setError(e.localizedMessage());
                    }
                    return;
                }
                isProcessing.postValue(false);
            }

            // The pending flag is set before posting, so when the activity's observer receives the
            // container it sees the flag and asks for the target container.
            setDataChanged(true);
            mFromContainerPending = true;
            mFromContainer.postValue(container);
        });
    }

    /**
     * A source with an empty identifier is a new address book: a container is built for it and
     * added through the contact manager, and an add failure reports the error. Any other source
     * has its container loaded by identifier.
     */
    public void generateTargetContainer() {
        if (isProcessing.getValue() != null && isProcessing.getValue()) return;
        isProcessing.postValue(true);
        mExecutorService.execute(() -> {
            SACContactSource source = getTargetSource(getSelectedSourceIndex().getValue());
            if (source == null) return;

            SACSourceContainer container;
            if (source.identifier().isEmpty()) {
                container = new SACSourceContainer(source);
                int result = Globals.contactManager().addSourceContainer(container);
                if (result != 0) {
                    SACError e = Globals.contactManager().saError();
                    if (e != null) {
                        setError(e.localizedMessage());
                    }
                    isProcessing.postValue(false);
                    return;
                }
            } else {
                container = Globals.contactManager().loadSourceContainer(source.identifier());
            }

            SACSourceContainer copy = container;
            // The result is handed to the main looper because MutableLiveData.setValue must run on
            // the main thread; the value and the cleared processing flag then change together.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                mTargetContainer.setValue(copy);
                isProcessing.setValue(false);
            });
        });
    }

    public LiveData<File> getSourceFile() {
        return mSourceFile;
    }

    public LiveData<Integer> getSelectedSourceIndex() {
        return mSelectedSourceIndex;
    }

    public void setSelectedSourceIndex(int index) {
        mSelectedSourceIndex.setValue(index);
    }

    /**
     * Returns null for any index outside the current list; the list must already have been set by
     * loadData or reloadData.
     */
    public SACContactSource getTargetSource(int index) {
        if (index >= 0 && index < mTargetSources.getValue().size()) {
            return mTargetSources.getValue().get(index);
        }
        return null;
    }

    public LiveData<List<SACContactSource>> getTargetSources() {
        return mTargetSources;
    }

    public LiveData<SACSourceContainer> getFromContainer() {
        return mFromContainer;
    }

    public LiveData<SACSourceContainer> getTargetContainer() {
        return mTargetContainer;
    }

    public boolean isFromContainerPending() {
        return mFromContainerPending;
    }

    /**
     * Reads and clears the flag in one step, so only the first caller after a successful doImport
     * gets true.
     */
    public boolean takeFromContainer() {
        boolean pending = mFromContainerPending;
        mFromContainerPending = false;
        return pending;
    }

    public void setDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
        mSavedStateHandle.set(KEY_DATA_CHANGED, mDataChanged);
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Called from the activity's onSaveInstanceState to flag each container that has been set.
     */
    public void onViewSaveInstanceState() {
        if (mFromContainer != null) {
            SACSourceContainer container = mFromContainer.getValue();
            if (container != null) {
                container.setIsSavedInstanceState(true);
            }
        }
        if (mTargetContainer != null) {
            SACSourceContainer container = mTargetContainer.getValue();
            if (container != null) {
                container.setIsSavedInstanceState(true);
            }
        }
    }

    /**
     * Called from the activity's finish: clears the flag on the imported container and sets it on
     * the target container.
     */
    public void onViewFinish() {
        if (mFromContainer != null) {
            SACSourceContainer container = mFromContainer.getValue();
            if (container != null) {
                container.setIsSavedInstanceState(false);
            }
        }
        if (mTargetContainer != null) {
            SACSourceContainer container = mTargetContainer.getValue();
            if (container != null) {
                container.setIsSavedInstanceState(true);
            }
        }
    }
}
