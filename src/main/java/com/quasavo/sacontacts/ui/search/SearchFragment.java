/*
 * Shows a search bar over a sectioned contact list and sends each text change to SearchViewModel,
 * which reloads matches in the background and posts source titles plus per-source contact
 * identifiers. The fragment watches those results, builds the adapter and fast-scroller labels the
 * first time and updates the adapter in place afterwards. Tapping a contact asks the activity to
 * pick a contacts app, requests contacts permissions, finds the contact's source type and asks the
 * view model to prepare a raw contact. When that result arrives, an ACTION_VIEW intent opens it in
 * the default contacts package, and on return the view model deletes the virtual raw contact.
 */
package com.quasavo.sacontacts.ui.search;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.MainActivity;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseFragment;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.base.ClearEditText;
import com.quasavo.sacontacts.common.events.EventBus;
import com.quasavo.sacontacts.common.events.Events;
import com.quasavo.sacontacts.csdk.NativeObjectString;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.databinding.FragmentSearchBinding;
import com.quasavo.sacontacts.ui.addressbook.SectionedContactAdapter;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;

import java.util.List;

/**
 * Also serves as the adapter's click listener; delete and group callbacks do nothing and
 * contactHasGroup always answers false.
 */
public class SearchFragment extends BaseFragment implements SectionedContactAdapter.OnContactClickListener {
    private SearchViewModel mViewModel;
    private FragmentSearchBinding mBinding;

    /**
     * Stays null until the first contact list arrives for the current view; onDestroyView resets
     * it so a recreated view builds a fresh adapter for its new RecyclerView.
     */
    SectionedContactAdapter mContactAdapter;
    RecyclerView mRecyclerView;

    public SearchFragment() {
        super();
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        this.mViewModel = new ViewModelProvider(this).get(SearchViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d("TAG0530", "SearchFragment onCreateView");

        this.mBinding = FragmentSearchBinding.inflate(inflater, container, false);

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogUtil.d("TAG0530", "SearchFragment onViewCreated");

        // Starting the load before the observers are attached is fine, because LiveData hands its
        // latest value to an observer when it attaches.
        this.mViewModel.loadData();

        this.mRecyclerView = mBinding.recyclerView;
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ClearEditText searchEdit = mBinding.searchBarContainer.searchEdit;
        View btnSearchCancel = mBinding.searchBarContainer.btnSearchCancel;
        View searchBar = mBinding.searchBarContainer.getRoot();
        // The view model keeps the search text in SavedStateHandle, so a non-empty value restores
        // both the text and search mode; the TextWatcher is added further down, so this setText
        // does not start a second search.
        if(!this.mViewModel.getSearchText().isEmpty()) {
            searchEdit.setText(this.mViewModel.getSearchText());
            ((MainActivity)getActivity()).hideToolbar();
            btnSearchCancel.setVisibility(View.VISIBLE);
            searchBar.bringToFront();
        }

        // Ignores null results and does nothing without a default contacts package; a success with
        // a Uri payload opens the viewer, a failure is passed to setError, and a success without a
        // payload is dropped.
        this.mViewModel.getViewRawContactOperationResult().observe(getViewLifecycleOwner(), result -> {
            if(result != null) {
                String packageName = Prefs.getDefaultContactsPackage();
                if(packageName.isEmpty())
                    return;
                if(result.success && result.payload != null) {
                    // call contacts package to view contact
                    Uri uri = (Uri)result.payload;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.setPackage(packageName);
                    requestViewContactLauncher.launch(intent);
                } else if(!result.success) {
                    this.mViewModel.setError(result.localizedMessage());
                }
            }
        });

        // Section titles are read with getValue; loadData posts the titles before the contact
        // lists, so they match the lists received here.
        this.mViewModel.getContactList().observe(getViewLifecycleOwner(), new Observer<List<List<String>>>() {
            @Override
            public void onChanged(List<List<String>> contacts) {
                String searchText = mViewModel.getSearchText();
                if (mContactAdapter == null) {
                    mContactAdapter = new SectionedContactAdapter(searchText, null, contacts, mViewModel.getSectionTitleList().getValue(), SearchFragment.this);
                    mRecyclerView.setAdapter(mContactAdapter);

                    mBinding.fastScroller.setRecyclerView(mRecyclerView);

                    // Fast-scroller labels are the first two characters of each source title, e.g.
                    // "Work" gives "Wo" and "A" stays "A"; they are built only with the adapter,
                    // and later lists go through updateContacts alone.
                    int nSections = mViewModel.getSectionTitleList().getValue().size();
                    String[] sections = new String[nSections];
                    for(int i = 0; i<nSections; i++) {
                        String title = mViewModel.getSectionTitleList().getValue().get(i);
                        sections[i] = title.substring(0, Math.min(2, title.length()));
                    }
                    mBinding.fastScroller.setSections(sections);
                    mBinding.fastScroller.setSectionIndexer(mContactAdapter);
                } else {
                    mContactAdapter.updateContacts(searchText, null, contacts, mViewModel.getSectionTitleList().getValue());
                }
            }
        });

        // Runs whatever result code the viewer returns, so the virtual raw contact made for
        // viewing is always removed once viewing ends.
        this.requestViewContactLauncher =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // when contact viewing is closed
            this.mViewModel.deleteVirtualRawContactAsync();
        });


        // Focus switches search mode on and off: the toolbar hides, the cancel button appears and
        // the bar is raised above the list.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                ((MainActivity)getActivity()).hideToolbar();
                btnSearchCancel.setVisibility(View.VISIBLE);
                searchBar.bringToFront();
            } else {
                ((MainActivity)getActivity()).showToolbar();
                btnSearchCancel.setVisibility(View.GONE);
            }
        });

        // Clearing focus first lets the focus listener restore the toolbar, and setting empty text
        // makes the TextWatcher start a new search with an empty string.
        btnSearchCancel.setOnClickListener(v -> {
            searchEdit.clearFocus();
            searchEdit.setText("");
            btnSearchCancel.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showToolbar();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so "  ann " searches for "ann"; each change starts another background
                // load.
                String searchText = s.toString().trim();
                mViewModel.searchContacts(searchText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Either event reloads, because the view model's phone-source filter depends on the
        // phone-copy show mode and the source list can change.
        EventBus.getInstance().getEvent().observe(getViewLifecycleOwner(), event -> {
            if(event instanceof Events.PhoneContactsCopyShowEvent) {
                mViewModel.loadData();
            } else if(event instanceof Events.ContactSourcesUpdateEvent) {
                mViewModel.loadData();
            }
        });
    }

    @Override
    public void onContactClick(SACContact contact) {
        ((BaseActivity)getActivity()).selectAContactApp(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(ResolveInfo appInfo) {
                launchContactAppForView(contact);
            }
        });
    }

    /**
     * Returns silently if no default contacts package is stored; otherwise the lookup and
     * preparation run only after READ_CONTACTS and WRITE_CONTACTS are granted.
     */
    private void launchContactAppForView(SACContact contact) {
        String packageName = Prefs.getDefaultContactsPackage();
        if(packageName.isEmpty())
            return;
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        ( (BaseActivity)getActivity() ).requestPermissions(permissions, getString(R.string.request_read_contact_for_view_contact), new PermissionUtil.PermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {
                String contactIdentifier = contact.identifier();

                NativeObjectString sourceIdObject = new NativeObjectString();
                // Used here only to fill sourceIdObject with the contact's local source id; the
                // return value is ignored.
                Globals.contactManager().getContact(contactIdentifier, sourceIdObject);
                String localSourceId = sourceIdObject.value;

                // Stays 0 when the contact has no source id or its source cannot be found.
                int sourceType = 0;
                if(!localSourceId.isEmpty()) {
                    SACContactSource localSource = Globals.contactManager().getContactSource(localSourceId);
                    if(localSource != null)
                        sourceType = localSource.sourceType();
                }

                mViewModel.prepareForViewRawContactAsync(sourceType, contact);
            }

            @Override
            public void onPermissionsDenied() {
            }
        });
    }

    @Override
    public void onDeleteContact(SACContact contact) {
    }

    /**
     * Assigned in onViewCreated before any view-contact result can reach the observer that
     * launches it.
     */
    public ActivityResultLauncher<Intent> requestViewContactLauncher;

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d("TAG0530", "SearchFragment onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d("TAG0530", "SearchFragment onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter tied to the destroyed RecyclerView so the next view builds its own.
        mContactAdapter = null;
    }

    @Override
    public boolean contactHasGroup(SACContact contact) {
        return false;
    }

    @Override
    public void onContactGroupClick(SACContact contact) {
    }
}
