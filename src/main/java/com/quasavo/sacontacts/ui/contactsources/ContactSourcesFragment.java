/*
 * Shows the list of contact sources and handles the actions around it: opening a source, creating
 * a new source by name, and creating a copy of the phone's contacts. The view model loads and
 * sorts sources on a background thread and publishes adapter items through LiveData, which this
 * fragment passes to the adapter, while its processing and error LiveData become a progress dialog
 * and an error dialog. A change in the device contact database only sets a preference flag, and
 * onResume turns that flag into a sync. Returning from a source screen with data_changed, or
 * either of two bus events, reloads the list.
 */
package com.quasavo.sacontacts.ui.contactsources;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseFragment;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.common.events.EventBus;
import com.quasavo.sacontacts.common.events.Events;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.databinding.FragmentContactSourcesBinding;
import com.quasavo.sacontacts.ui.addressbook.ContactSourceMainActivity;
import com.quasavo.sacontacts.ui.common.EditTextDialogFragment;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ProcessingDialogUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

public class ContactSourcesFragment extends BaseFragment implements ContactSourcesAdapter.OnContactSourceClickListener {

    private FragmentContactSourcesBinding mBinding;
    private ContactSourcesViewModel mViewModel;
    private ContactSourcesAdapter mAdapter;
    public ActivityResultLauncher<Intent> requestSourceMainLauncher;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // Scoped to this fragment, so the view model and its loaded sources survive configuration
        // changes.
        mViewModel = new ViewModelProvider(this).get(ContactSourcesViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mBinding = FragmentContactSourcesBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The observer reads getValue instead of its argument; both are the list last posted.
        // mAdapter is assigned in initRecyclerView below, and LiveData only delivers once the view
        // lifecycle is started, after this method returns.
        mViewModel.getAdapterItems().observe(getViewLifecycleOwner(),
                contactSourceAdapterItems -> mAdapter.updateData(mViewModel.getAdapterItems().getValue()));
        initRecyclerView();
        loadData();

        // The observer is registered only when READ_CONTACTS is already granted; if permission is
        // granted later, database changes go unnoticed until the view is created again.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // 注册联系人数据库监听
            requireContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true, // 同时监听子URI的变化
                    contactObserver
            );
        } else {
            LogUtil.d("ContactSourcesFragment", "无READ_CONTACTS权限，未注册联系人监听");
        }

        mViewModel.getIsProcessing().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isProcessing) {
                if (isProcessing) {
                    ProcessingDialogUtil.showProcessingDialog(getActivity(), getString(R.string.processing));
                } else {
                    ProcessingDialogUtil.hideProcessingDialog(getActivity());
                }
            }
        });
        mViewModel.getErrorMessage().observe(getViewLifecycleOwner(), errorMessage -> {
            if (errorMessage != null) {
                DialogUtil.showErrorDialog(getActivity(), errorMessage);
            }
        });

        // 初始化启动器
        requestSourceMainLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // 处理ContactSourceMainActivity返回的结果
                        Intent data = result.getData();
                        if (data != null) {
                            boolean dataChanged = data.getBooleanExtra("data_changed", false);
                            if (dataChanged) {
                                // ContactSourceMainActivity有数据变动，刷新联系人源列表
                                mViewModel.loadContactSources();
                            }
                        }
                    }
                }
        );

        // 监听事件
        EventBus.getInstance().getEvent().observe(getViewLifecycleOwner(), event -> {
            // Both events only rebuild the list; loadContactSources reads the phone-copy show mode
            // preference again each time, so a mode change is reflected.
            if (event instanceof Events.PhoneContactsCopyShowEvent) {
                mViewModel.loadContactSources();
            } else if (event instanceof Events.ContactSourcesUpdateEvent) {
                mViewModel.loadContactSources();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // 需要时同步手机联系人
        if (Prefs.getNeedSyncPhoneContacts()) {
            mViewModel.syncPhoneContacts();
        }
    }

    private void initRecyclerView() {
        mAdapter = new ContactSourcesAdapter(this);
        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mBinding.recyclerView.setAdapter(mAdapter);
    }

    private void loadData() {
        mViewModel.loadContactSources();
    }

    /**
     * Opens a name dialog with empty initial text; an empty entry is refused with a toast before
     * reaching the view model, and createContactSource then trims the name and rejects one made
     * only of spaces.
     */
    public void onClickAddContactSource() {
        String titleText = getString(R.string.msg_enter_address_book_name);
        String initialText = "";
        String positiveButtonText = getString(R.string.create);
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(
                titleText,
                initialText,
                positiveButtonText
        );
        fragment.setOnEditTextDialogListener(new EditTextDialogFragment.OnEditTextDialogListener() {
            public boolean isEditTextDialogValid(String txt) {
                if (TextUtils.isEmpty(txt)) {
                    ToastUtil.showLongToast(getContext(), Globals.getString(R.string.msg_enter_address_book_name));
                    return false;
                }
                return true;
            }
            public void onPositiveButtonClicked(String txt) {
                mViewModel.createContactSource(txt);
            }
        });
        fragment.show(getParentFragmentManager(), "add_address_book");
    }

    // ==========ContactSourcesAdapter.OnContactSourceClickListener========== //

    @Override
    public void onContactSourceClick(int sourceIndex) {
        LogUtil.d("ContactSourcesFragment", "点击手机联系人源：" + sourceIndex);
        // The index refers to the view model's sorted array from the last load; a null result
        // means it is past the end of that array, and the click is ignored.
        SACContactSource source = mViewModel.getContactSource(sourceIndex);
        if (source == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ContactSourceMainActivity.class);
        intent.putExtra("sourceId", source.identifier());

        // 使用启动器启动活动
        requestSourceMainLauncher.launch(intent);
    }

    @Override
    public void onCreatePhoneContactCopy() {
        LogUtil.d("ContactSourcesFragment", "创建手机联系人副本");
        // The host activity must be a BaseActivity or this cast throws; the copy starts only after
        // READ_CONTACTS is granted, and denial does nothing.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.requestPermission(Manifest.permission.READ_CONTACTS,
                getString(R.string.request_read_contact_for_create_phone_contacts_copy),
                new PermissionUtil.PermissionRequestListener() {
                    public void onPermissionsGranted() {
                        mViewModel.createPhoneContactsCopy();
                    }
                    public void onPermissionsDenied() {
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 注销联系人数据库监听
        requireContext().getContentResolver().unregisterContentObserver(contactObserver);
        // The fragment can outlive its view, so the binding is dropped to release the destroyed
        // view hierarchy.
        mBinding = null;
    }

    // 监听联系人数据库变化
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (selfChange) return;
            LogUtil.d("TAG0505 ContactSourcesFragment", "联系人数据库发生变化，自动刷新");
            Prefs.setNeedSyncPhoneContacts(true);
        }
    };
}
