/*
 * Shows the settings screen as a RecyclerView list fed by the section LiveData of
 * SettingsViewModel, and turns taps on rows into pickers, confirmation dialogs or outside
 * activities. The id of each tapped row selects a handler in onItemClick. Handlers that change a
 * setting call a view-model method, which writes the preference and rebuilds the list, so the
 * adapter refreshes through the observer. Cloud-storage linking starts in the view model, and the
 * fragment passes onResume and onActivityResult on to it so that an authentication flow that
 * leaves the screen can finish. The upgrade flow uses a result launcher and reloads the list only
 * when the upgrade is reported as successful.
 */
package com.quasavo.sacontacts.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseFragment;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.databinding.FragmentSettingsBinding;
import com.quasavo.sacontacts.ui.common.CommonBottomSheetPicker;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.ui.common.SettingItemAdapter;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.LogUtil;

public class SettingsFragment extends BaseFragment implements SettingItemAdapter.OnItemClickListener {
    
    /**
     * Set in onCreateView and cleared in onDestroyView, so it may only be used while the view
     * exists.
     */
    private FragmentSettingsBinding mBinding;
    private SettingsViewModel mViewModel;
    private SettingItemAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Registered in onViewCreated; upgradeToPro launches through it, so a row tap can only reach
     * it after the view has been created.
     */
    public ActivityResultLauncher<Intent> requestUpgradeToProLauncher;

    @Override
    protected BaseViewModel getViewModel() {
        // Returns null until initViewModel has assigned the field.
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        // Scoped to this fragment, so the same view model, with its cloud-helper state, survives a
        // configuration change of the fragment.
        mViewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = FragmentSettingsBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Requesting data before the observer is attached loses nothing, because LiveData hands
        // the latest posted list to an observer when it starts observing.
        mViewModel.loadData();

        mRecyclerView = mBinding.recyclerView;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new SettingItemAdapter();
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // Tied to the view lifecycle, so updates stop when the view is destroyed and a recreated
        // view gets a fresh observer without duplicates.
        mViewModel.getSectionList().observe(getViewLifecycleOwner(), list -> {
            mAdapter.setData(list);
        });
        
        // 添加ItemDecoration为最后一个项目添加100dp高度的底边距
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Holds -1 until the first offset query, then the adapter's last index at that moment,
            // for example 13 for 14 rows, kept for the life of this decoration.
            private int mLastItemPosition = -1;
            
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                     @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter == null) {
                    // 如果adapter为空，记录日志并返回
                    LogUtil.d("SettingsFragment", "RecyclerView adapter is null");
                    return;
                }
                
                // 获取当前项目的位置
                int position = parent.getChildAdapterPosition(view);
                // A view that is being removed or is not yet bound has no adapter position and
                // gets no extra offset.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                
                // 初始化最后一个项目的位置
                if (mLastItemPosition == -1) {
                    mLastItemPosition = adapter.getItemCount() - 1;
                }
                
                // 如果是最后一个项目，添加100dp的底边距
                if (position == mLastItemPosition) {
                    // dp转像素
                    final float scale = getResources().getDisplayMetrics().density;
                    // Converts 100 dp to pixels by screen density; at a density of 2.75 this gives
                    // a 275 px bottom gap under the last row.
                    int bottomMargin = (int) (100 * scale);
                    outRect.bottom = bottomMargin;
                }
            }
        });

        requestUpgradeToProLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Both a RESULT_OK result and the stored upgrade flag are needed before the
                    // list is rebuilt, which drops the upgrade row and relabels the version row.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // 检查是否成功升级到Pro
                        if (Prefs.getSuccessUpgradeToPro(getContext())) {
                            // 刷新设置列表以更新Pro状态显示
                            mViewModel.loadData();
                        }
                    }
                });

    }

    @Override
    public void onItemClick(int position, SettingItem item) {
        // Dispatches on the row id defined in SettingsViewModel; ids with no branch here, such as
        // the version row, do nothing when tapped.
        if (item.mItemId == SettingsViewModel.SETTING_ITEM_THEME) {
            chooseThemeMode();
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_PHONE_CONTACTS_COPY) {
            choosePhoneContactsCopyShowMode();
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_SELECT_CONTACT_APP) {
            chooseContactsApp();
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_DROPBOX) {
            // The cloud types here must agree with the cases switched on in
            // SettingsViewModel.onEndAuthentication and unlinkCloudStorage.
            linkOrUnlinkCloudStorage(CloudStorageHelper.CLOUD_DROPBOX);
        }  else if (item.mItemId == SettingsViewModel.SETTING_ITEM_BOX) {
            linkOrUnlinkCloudStorage(CloudStorageHelper.CLOUD_BOX);
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_GOOGLE_DROVE) {
            linkOrUnlinkCloudStorage(CloudStorageHelper.CLOUD_GOOGLEDRIVE);
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_WRITE_REVIEW) {
            gotoGooglePlayForWritingReview();
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_FEEDBACK) {
            sendFeedbackEmail();
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_PRIVACY) {
            gotoUrl("http://contacts-vendor.example/excelcontacts/privacy");
        }  else if (item.mItemId == SettingsViewModel.SETTING_ITEM_TERMUSE) {
            gotoUrl("http://contacts-vendor.example/terms");
        } else if (item.mItemId == SettingsViewModel.SETTING_ITEM_UPGRADE_TO_PRO) {
            upgradeToPro();
        }
    }

    /**
     * Switch toggles are ignored on this screen.
     */
    @Override
    public void onSwitchChanged(int position, SettingItem item, boolean checked) {

    }

    private void chooseThemeMode() {
        String[] items = AppArrays.getThemeModes(getActivity());
        // The current index marks the selected entry; the picked position is turned back into a
        // stored theme value by changeThemeModeIndex.
        int selectedIndex = mViewModel.getThemeModeIndex();

        CommonBottomSheetPicker.show(getActivity(), items, selectedIndex,
                (position, item) -> {
                    mViewModel.changeThemeModeIndex(position);
                });
    }

    private void choosePhoneContactsCopyShowMode() {
        String[] items = AppArrays.getShowPhoneContactsCopyStrings(getActivity());
        // The stored mode is used directly as the list index, so the mode values must match the
        // order of the string array.
        int selectedIndex = mViewModel.getPhoneContactsCopyShowMode();

        CommonBottomSheetPicker.show(getActivity(), items, selectedIndex,
                (position, item) -> {
                    mViewModel.changePhoneContactsCopyShowMode(position);
                });
    }

    private void chooseContactsApp() {
        ContactAppSelector selector = new ContactAppSelector(getActivity());
        // The chosen app's package name is stored and resolved back to an icon and label when the
        // list reloads.
        selector.showAppSelector(getString(R.string.msg_select_contacts_app_for_edit), new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(ResolveInfo resolveInfo) {
                mViewModel.changeContactsApp(resolveInfo);
            }
        });
    }

    private void linkOrUnlinkCloudStorage(int type) {
        // isLinkedCloudStorage also makes this helper the view model's current one and starts its
        // session, so the link or unlink chosen in the dialog acts on the same helper.
        CloudStorageHelper cs = CloudStorageHelper.getCloudStorageHelper(type, getContext());
        if (mViewModel.isLinkedCloudStorage(cs)) {
            String msg = String.format(getString(R.string.msg_if_unlink_cloud_storage_with_param), cs.cloudName());
            DialogUtil.showCustomButtonDialog(getActivity(), "",
                    msg,
                    getString(R.string.yes), getString(R.string.no),
                    () -> mViewModel.unlinkCloudStorage(cs),
                    () -> {});
        } else {
            String msg = String.format(getString(R.string.msg_if_link_cloud_storage_with_param), cs.cloudName());
            DialogUtil.showCustomButtonDialog(getActivity(), "",
                    msg,
                    getString(R.string.yes), getString(R.string.no),
                    () -> mViewModel.linkCloudStorage(this, cs),
                    () -> {});
        }
    }

    private void gotoUrl(String url) {
        // Opens the given address with whatever app handles a VIEW intent for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void gotoGooglePlayForWritingReview() {
        // The outer catch turns any failure, including a failing browser fallback, into a log
        // entry and a short toast.
        try {
            Context context = requireContext();
            if (context == null) {
                LogUtil.d("SettingsFragment", "Context is null");
                return;
            }
            
            String packageName = context.getPackageName();
            LogUtil.d("SettingsFragment", "尝试打开Play商店，包名: " + packageName);
            
            // 使用market协议打开Play商店
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            
            // 明确指定Play商店应用
            marketIntent.setPackage("com.android.vending");
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            try {
                startActivity(marketIntent);
                LogUtil.d("SettingsFragment", "成功启动Play商店");
            } catch (ActivityNotFoundException e) {
                LogUtil.d("SettingsFragment", "未找到Play商店应用，尝试使用浏览器打开");
                
                // 如果没有安装Play商店，使用网页版
                Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
            }
        } catch (Exception e) {
            LogUtil.d("SettingsFragment", "打开Play商店失败: " + e.getMessage());
            Toast.makeText(getContext(), R.string.cannot_open_play_store, Toast.LENGTH_SHORT).show();
        }
    }
    private void upgradeToPro() {
        // The result of this activity is handled by the callback registered in onViewCreated.
        Intent intent = UpgradeToProActivity.createIntent(getContext());
        requestUpgradeToProLauncher.launch(intent);
    }

    private void sendFeedbackEmail() {
        String feedBackEmailAddress = "support@contacts-vendor.example";
        // The address is shown in the dialog and reused for the mailto intent, so both always
        // match.
        String msg = String.format(getString(R.string.msg_send_feedback_via_email_with_param), feedBackEmailAddress);

        DialogUtil.showCustomButtonDialog(getActivity(), "",
                msg,
                getString(R.string.verb_continue), getString(R.string.cancel),
                () -> {
                    // SENDTO with a mailto address limits the choice to email apps; the chooser
                    // lets the user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + feedBackEmailAddress));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    try {
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback)));

                    } catch (Exception e) {
                        // 避免手机上没有邮件应用时闪退
                        Toast.makeText(getContext(), R.string.no_email_app_found, Toast.LENGTH_SHORT).show();
                    }
                },
                () -> {});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the view model finish an authentication flow that returned to the app; it acts only
        // when linking is in progress.
        mViewModel.endAuthenticationOnResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding keeps the fragment from holding the destroyed view hierarchy.
        mBinding = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results of activities started for authentication to the view model, which lets
        // the current cloud helper decide whether they belong to it.
        mViewModel.endAuthenticationOnActivityResult(requestCode, resultCode, data);
    }

}
