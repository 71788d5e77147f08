/*
 * Holds the search text, saved in SavedStateHandle so it survives recreation, and rebuilds results
 * on the base executor. loadData gets all contact sources matching the text, drops phone sources
 * when the phone-copy show mode is 2, sorts them and posts two parallel lists: source titles and,
 * at the same index, the identifiers of that source's contacts. searchContacts saves the new text
 * and reloads.
 */
package com.quasavo.sacontacts.ui.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACSkeletonSource;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class  SearchViewModel extends BaseViewModel {
    private static final String KEY_SEARCH_TEXT = "search_text";

    /**
     * Starts empty so getSearchText never returns null, even with nothing saved.
     */
    private String mSearchText = "";

    /**
     * Entry i holds the contact identifiers for title i in mSectionTitleArray.
     */
    private MutableLiveData<List<List<String>>> mSectionArray;
    private MutableLiveData<List<String>> mSectionTitleArray;


    public SearchViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
        this.mSectionArray = new MutableLiveData<>();
        this.mSectionTitleArray = new MutableLiveData<>();
        String searchText = mSavedStateHandle.get(KEY_SEARCH_TEXT);
        if(searchText != null)
            this.mSearchText = searchText;
    }

    public void loadData() {
        mExecutorService.execute(() -> {
            // mSearchText is read when the task runs, so several quick keystrokes can each queue a
            // load.
            SACSkeletonSource[] contactSources = Globals.contactManager().searchAllContacts(this.mSearchText);

            List<SACSkeletonSource> contactSourcesList = new ArrayList<>();

            if(contactSources != null) {
                for (int i=0; i<contactSources.length; i++) {
                    // skip phone sources when the phone contacts copy is shown separately
                    if(Prefs.getPhoneContactsCopyShowMode() == 2
                            && contactSources[i].sourceType() == SACContants.SACContactSourceType_Phone)
                        continue;

                    contactSourcesList.add(contactSources[i]);
                }
            }

            // PRIMARY strength ignores case and accents, so "Émile" and "emile" compare equal.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);

            Comparator<SACSkeletonSource> comparator = new Comparator<SACSkeletonSource>() {
                @Override
                public int compare(SACSkeletonSource o1, SACSkeletonSource o2) {
                    // A higher source type sorts first: types 3 and 1 give 3 before 1; sources of
                    // the same type are ordered by title.
                    if(o1.sourceType() != o2.sourceType()) {
                        return (o1.sourceType() < o2.sourceType()) ? 1 : -1;
                    } else {
                        return collator.compare(o1.title(), o2.title());
                    }
                }
            };

            Collections.sort(contactSourcesList, comparator);

            contactSources = contactSourcesList.toArray(new SACSkeletonSource[0]);

            List<String> sourceTitles = new ArrayList<>();
            for (int i=0; contactSources != null && i<contactSources.length; i++) {
                sourceTitles.add(contactSources[i].title());
            }

            // One empty list per title keeps section indexes aligned with the title list.
            List<List<String>> sectionArray = new ArrayList<>(sourceTitles.size());
            for (int i=0; i<sourceTitles.size(); i++) {
                sectionArray.add(new ArrayList<String>());
            }

            for (int i=0; contactSources != null && i<contactSources.length; i++) {
                int count = contactSources[i].getContactsCount();

                for (int j = 0; j< count; j++) {
                    String contactIdentifier = contactSources[i].getContactId(j);
                    List<String> contactsList = sectionArray.get(i);
                    contactsList.add(contactIdentifier);
                }
            }

            // Titles are posted before sections so the fragment's contact observer reads titles
            // matching these lists.
            this.mSectionTitleArray.postValue(sourceTitles);
            this.mSectionArray.postValue(sectionArray);
        });
    }

    public void searchContacts(String searchText) {
        this.mSearchText = searchText;
        // Saving the text lets a recreated view model and fragment restore the same search.
        this.mSavedStateHandle.set(KEY_SEARCH_TEXT, this.mSearchText);
        loadData();
    }

    public String getSearchText() {
        return this.mSearchText;
    }

    public LiveData<List<List<String>>> getContactList() {
        return this.mSectionArray;
    }

    public LiveData<List<String>> getSectionTitleList() {
        return this.mSectionTitleArray;
    }
}
