/*
 * Backs a screen that shows one contact source and the actions for it. loadContactSource loads an
 * SACSourceContainer on the executor, swaps it into mSourceContainer on the main thread and closes
 * the container it replaced, then calls loadData. loadData turns the container's counts and the
 * source's backup schedules into a sectioned list of SettingItem rows and posts it to
 * mSectionList. The source id and the data-changed flag are mirrored into the SavedStateHandle, so
 * reloadContactSource still has an id after the state is restored. Renaming and deleting go
 * through Globals.contactManager() and set the data-changed flag, and onCleared closes whichever
 * container is current.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SettingItem;
import com.quasavo.sacontacts.utils.DateUtil;
import com.quasavo.sacontacts.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactSourceMainViewModel extends BaseViewModel {

	/**
	 * Keys into the SavedStateHandle. They are read back in the constructor and written by
	 * setDataChanged and setSourceId.
	 */
	private static final String KEY_DATA_CHANGED = "data_changed";
	private static final String KEY_SOURCE_ID = "source_id";

	/**
	 * Row identifiers passed as the first SettingItem argument in loadData. The values come in
	 * numbered groups, with 16 to 19 and 25 to 29 unused.
	 */
	public static final int MAINITEM_NAME = 1;
	public static final int MAINITEM_ACCOUNT_NAME = 2;
	public static final int MAINITEM_ACCOUNT_TYPE = 3;
	public static final int MAINITEM_CONTACTS = 4;
	public static final int MAINITEM_GROUPS = 5;

	public static final int MAINITEM_DUPLICATE_NAME = 6;
	public static final int MAINITEM_DUPLICATE_PHONE = 7;
	public static final int MAINITEM_DUPLICATE_EMAIL = 8;

	public static final int MAINITEM_MISSING_NAME = 9;
	public static final int MAINITEM_MISSING_PHONE = 10;
	public static final int MAINITEM_MISSING_GROUP = 11;

	public static final int MAINITEM_IMPORT = 12;
	public static final int MAINITEM_EXPORT = 13;
	public static final int MAINITEM_SAVE_TO_PHONE = 14;
	public static final int MAINITEM_DELETE = 15;

	public static final int MAINITEM_BACKUP_SCHEDULE_STATUS = 20;
	public static final int MAINITEM_BACKUP_SCHEDULE_NEXT_TIME = 21;
	public static final int MAINITEM_BACKUP_SCHEDULE_CREATE = 22;
	public static final int MAINITEM_BACKUP_SCHEDULE_DETAIL = 23;
	public static final int MAINITEM_BACKUP_SCHEDULE_LOGS = 24;

	public static final int MAINITEM_FOOTER = 30;

	/**
	 * Mirrored into saved state by setDataChanged, so it survives recreation along with mSourceId.
	 */
	private boolean mDataChanged;
	private String mSourceId;
	private MutableLiveData<List<SettingItem>> mSectionList;
	private MutableLiveData<SACSourceContainer> mSourceContainer;
	private MutableLiveData<Boolean> mAddressBookIsDeleted;
	private MutableLiveData<String> mSourceName;
	/**
	 * Holds the first schedule found by the most recent loadData that found any. loadData does not
	 * reset it when a source has no schedules.
	 */
	private SACBackupSchedule mSourceSchedule;

	public ContactSourceMainViewModel(SavedStateHandle savedStateHandle) {
		super(savedStateHandle);
		mSectionList = new MutableLiveData<>();
		mSourceContainer = new MutableLiveData<>();
		mAddressBookIsDeleted = new MutableLiveData<>();
		mSourceName = new MutableLiveData<>();
		mDataChanged = false;

		// The get returns null when the key was never saved, so the defaults set above stay in
		// place.
		Boolean value = mSavedStateHandle.get(KEY_DATA_CHANGED);
		if (value != null) {
			mDataChanged = value;
		}
		String id = mSavedStateHandle.get(KEY_SOURCE_ID);
		if (id != null) {
			mSourceId = id;
		}
	}

	/**
	 * Marks the current container as saving instance state. If no container has been loaded yet,
	 * this does nothing.
	 */
	public void onViewSaveInstanceState() {
		if (mSourceContainer != null) {
			SACSourceContainer container = mSourceContainer.getValue();
			if (container != null) {
				LogUtil.d("TAG0505",
						"ContactSourceMainViewModel 调用 sourceContainer.setIsSavedInstanceState(true)");
				container.setIsSavedInstanceState(true);
			}
		}
	}

	/**
	 * Clears the flag set by onViewSaveInstanceState on the same container.
	 */
	public void onViewFinish() {
		if (mSourceContainer != null) {
			SACSourceContainer container = mSourceContainer.getValue();
			if (container != null) {
				LogUtil.d("TAG0505",
						"ContactSourceMainViewModel 调用 sourceContainer.setIsSavedInstanceState(false)");
				container.setIsSavedInstanceState(false);
			}
		}
	}

	/**
	 * 重新加载当前联系人库
	 */
	public void reloadContactSource() {
		// Uses the id restored in the constructor or stored by the last load.
		loadContactSource(mSourceId);
	}

	public void loadContactSource(String sourceId) {
		// Calls made while a load is still running are dropped, and so is their sourceId, because
		// setSourceId runs only after this check. A null isProcessing counts as not processing.
		if (isProcessing.getValue() != null && isProcessing.getValue()) {
			return;
		}

		setSourceId(sourceId);
		isProcessing.postValue(true);
		LogUtil.d("TAG0505", "ContactSourceMainViewModel 调用 loadContactSource sourceId = " + mSourceId);

		Runnable runnable = () -> {

			// Runs on the executor thread and reads mSourceId when it runs, not the argument.
			SACSourceContainer container = Globals.contactManager().loadSourceContainer(mSourceId);
			// Switches back to the main thread, because LiveData.setValue may only be called
			// there.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				SACSourceContainer previous = mSourceContainer.getValue();
				mSourceContainer.setValue(container);
				// The new container is published before the old one is closed. The identity check
				// keeps a reload that returns the same instance from closing the container now
				// held.
				if (previous != null && previous != container) {
					previous.close();
				}
				// Runs after setValue, so loadData reads the new container.
				loadData();
				isProcessing.setValue(false);
			});
		};

		mExecutorService.execute(runnable);
	}

	/**
	 * Builds the whole row list again on each call. With no container or no source, it posts an
	 * empty list, which clears the screen. Single-argument SettingItem instances are section
	 * headers.
	 */
	public void loadData() {
		SACSourceContainer container = mSourceContainer.getValue();
		SACContactSource source;
		List<SettingItem> sectionList = new ArrayList<>();

		if (container != null) {
			source = container.source();
		} else {
			source = null;
		}

		if (source != null) {
			String sourceTitle = source.title();
			mSourceName.postValue(sourceTitle);
			int contactsCount = container.getContactsCount();
			int groupsCount = container.getGroupsCount();
			int duplicateNameContacts = container.getDupContactsCount(SACContants.SACSourceDuplicatesType_FullName);
			int duplicatePhoneContacts = container.getDupContactsCount(SACContants.SACSourceDuplicatesType_Phonenumber);
			int duplicateEmailContacts = container.getDupContactsCount(SACContants.SACSourceDuplicatesType_Emailaddress);
			int missingNameContacts = container.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoName);
			int missingPhoneContacts = container.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoPhone);
			int missingGroupContacts = container.getMissingFieldContactsCount(SACContants.SACSourceMissingFieldType_NoGroup);

			sectionList.add(new SettingItem(Globals.getString(R.string.basic_info)));
			// Local sources get a name row, and other sources get account name and account type
			// rows instead.
			if (source.sourceType() == SACContants.SACContactSourceType_Local) {
				sectionList.add(new SettingItem(MAINITEM_NAME, Globals.getString(R.string.address_book_name_short),
						sourceTitle, true));
			} else {
				sectionList.add(new SettingItem(MAINITEM_ACCOUNT_NAME, Globals.getString(R.string.account_name_short),
						source.devAccountName(), false));
				sectionList.add(new SettingItem(MAINITEM_ACCOUNT_TYPE, Globals.getString(R.string.account_type_short),
						source.devAccountType(), false));
			}
			sectionList.add(new SettingItem(MAINITEM_CONTACTS, Globals.getString(R.string.contacts),
					String.valueOf(contactsCount), true));
			sectionList.add(new SettingItem(MAINITEM_GROUPS, Globals.getString(R.string.groups),
					String.valueOf(groupsCount), true));

			sectionList.add(new SettingItem(Globals.getString(R.string.duplicated_contacts)));
			sectionList.add(new SettingItem(MAINITEM_DUPLICATE_NAME, Globals.getString(R.string.duplicate_name),
					String.valueOf(duplicateNameContacts), true));
			sectionList.add(new SettingItem(MAINITEM_DUPLICATE_PHONE, Globals.getString(R.string.duplicate_phone_number),
					String.valueOf(duplicatePhoneContacts), true));
			sectionList.add(new SettingItem(MAINITEM_DUPLICATE_EMAIL, Globals.getString(R.string.duplicate_email_address),
					String.valueOf(duplicateEmailContacts), true));

			sectionList.add(new SettingItem(Globals.getString(R.string.incomplete_contacts)));
			sectionList.add(new SettingItem(MAINITEM_MISSING_NAME, Globals.getString(R.string.missing_name),
					String.valueOf(missingNameContacts), true));
			sectionList.add(new SettingItem(MAINITEM_MISSING_PHONE, Globals.getString(R.string.missing_phone_number),
					String.valueOf(missingPhoneContacts), true));
			sectionList.add(new SettingItem(MAINITEM_MISSING_GROUP, Globals.getString(R.string.missing_group),
					String.valueOf(missingGroupContacts), true));

			sectionList.add(new SettingItem(Globals.getString(R.string.backup_schedule)));
			// Only the first schedule returned is shown, and the same schedule is returned by
			// getSourceSchedule.
			SACBackupSchedule[] schedules = Globals.contactManager().getSourceBackupSchedules(source.identifier());
			if (schedules != null && schedules.length > 0) {
				mSourceSchedule = schedules[0];
				String status = SAContactsApplication.sContext.getString(R.string.started);
				// 状态 2 表示已暂停
				if (mSourceSchedule.status() == SACContants.SACBackupScheduleStatus_Paused)
					status = SAContactsApplication.sContext.getString(R.string.paused);
				sectionList.add(new SettingItem(MAINITEM_BACKUP_SCHEDULE_STATUS, Globals.getString(R.string.status),
						status, false));
				// A paused schedule shows its status but no next backup time.
				if (mSourceSchedule.status() != SACContants.SACBackupScheduleStatus_Paused) {
					String nextTime = DateUtil.getDateTimeString(mSourceSchedule.nextBackupTime());
					sectionList.add(new SettingItem(MAINITEM_BACKUP_SCHEDULE_NEXT_TIME,
							SettingItem.TYPE_ITEM_VERTICAL,
							Globals.getString(R.string.next_backup_time),
							nextTime,
							false));
				}
				sectionList.add(new SettingItem(MAINITEM_BACKUP_SCHEDULE_DETAIL, Globals.getString(R.string.detail), null,
						true));
				sectionList.add(new SettingItem(MAINITEM_BACKUP_SCHEDULE_LOGS, Globals.getString(R.string.backup_logs), null,
						true));
			} else {
				// With no schedule, the section holds only a create row.
				sectionList.add(new SettingItem(MAINITEM_BACKUP_SCHEDULE_CREATE, Globals.getString(R.string.create), null,
						true));
			}

			sectionList.add(new SettingItem(Globals.getString(R.string.action)));
			// Local sources offer import, export and copy to phone, while other sources offer
			// export only.
			if (source.sourceType() == SACContants.SACContactSourceType_Local) {
				sectionList.add(new SettingItem(MAINITEM_IMPORT, Globals.getString(R.string.verb_import), null, true));
				sectionList.add(new SettingItem(MAINITEM_EXPORT, Globals.getString(R.string.verb_export), null, true));
				sectionList.add(new SettingItem(MAINITEM_SAVE_TO_PHONE,
						Globals.getString(R.string.copy_to_your_phone_contacts),
						null,
						true));
			} else {
				sectionList.add(new SettingItem(MAINITEM_EXPORT, Globals.getString(R.string.verb_export), null,
						true));
			}

			// Deleting is offered only for local sources.
			if (container.source().sourceType() == SACContants.SACContactSourceType_Local) {
				sectionList.add(new SettingItem(MAINITEM_DELETE, SettingItem.TYPE_ITEM,
						Globals.getString(R.string.delete_address_book),
						null,
						true, true));
			}

			// The footer shows the source's modified time, formatted with DateUtil and put into a
			// resource template.
			String text = String.format(SAContactsApplication.sContext.getString(R.string.modified_at_with_param),
					DateUtil.getDateTimeString(source.modified()));

			// The footer row uses TYPE_ITEM_FOOTER to set it apart from the regular rows.
			sectionList.add(new SettingItem(MAINITEM_DELETE, SettingItem.TYPE_ITEM_FOOTER,
					text,
					null,
					false, false));
		}

		// Posted even when empty, so observers always see the outcome of the latest call.
		mSectionList.postValue(sectionList);
	}

	public SACBackupSchedule getSourceSchedule() {
		return mSourceSchedule;
	}

	/**
	 * Returns an empty string while no container is loaded.
	 */
	public String getContactSourceTitle() {
		SACSourceContainer container = mSourceContainer.getValue();
		if (container == null)
			return "";
		return container.source().title();
	}

	/**
	 * Does nothing when no container is loaded or the title is unchanged. Otherwise it updates the
	 * in-memory source, stores the new title through the manager, marks the data as changed and
	 * rebuilds the rows so the name row and mSourceName show the new title.
	 */
	public void changeContactSourceTitle(String sourceTitle) {
		SACSourceContainer container = mSourceContainer.getValue();
		if (container == null)
			return;
		if (sourceTitle.compareTo(container.source().title()) == 0)
			return;
		container.source().setTitle(sourceTitle);
		Globals.contactManager().updateContactSourceTitle(container.source().identifier(), sourceTitle);
		setDataChanged(true);
		loadData();
	}

	/**
	 * 删除通讯录，并通过 LiveData 通知界面。
	 *
	 * @param expectedContactsCount 预期的联系人数量，与当前数量不一致时不删除
	 */
	public void deleteThisAddressbook(int expectedContactsCount) {
		// Does nothing when no container is loaded.
		SACSourceContainer container = mSourceContainer.getValue();
		if (container == null)
			return;
		// Aborts silently if the count has changed since the caller read it. For example, if a
		// dialog showed 120 contacts and the container now holds 121, nothing is deleted or
		// cancelled.
		if (container.getContactsCount() != expectedContactsCount)
			return;

		// 取消该通讯录的备份计划
		SACBackupSchedule[] schedules = Globals.contactManager().getSourceBackupSchedules(container.source().identifier());
		if (schedules != null) {
			for (int i = 0; i < schedules.length; i++) {
				// Each schedule's work is cancelled by a unique name, so an identifier "abc"
				// cancels "backup_schedule_abc". This happens before the source is deleted.
				String workName = "backup_schedule_" + schedules[i].identifier();
				WorkManager.getInstance(SAContactsApplication.sContext).cancelUniqueWork(workName);
			}
		}

		// 删除联系人库
		if (Globals.contactManager().deleteContactSource(container.source()) != 0) {
			SACError error = Globals.contactManager().saError();
			if (error != null) {
				setError(error.localizedMessage());
			}
			return;
		}

		// Observers of getAddressBookIsDeleted hear about the deletion only when it succeeds.
		mAddressBookIsDeleted.postValue(true);
		setDataChanged(true);
	}

	/**
	 * Writes both the field and the saved state so the two stay equal.
	 */
	public void setDataChanged(boolean dataChanged) {
		mDataChanged = dataChanged;
		mSavedStateHandle.set(KEY_DATA_CHANGED, dataChanged);
	}

	/**
	 * Writes the id into saved state so reloadContactSource can use it after recreation.
	 */
	public void setSourceId(String sourceId) {
		mSourceId = sourceId;
		mSavedStateHandle.set(KEY_SOURCE_ID, sourceId);
	}

	/**
	 * Within this class, only a rename or a successful delete sets this to true.
	 */
	public boolean isDataChanged() {
		return mDataChanged;
	}

	/**
	 * Exposes read-only LiveData, so only this ViewModel can set the values.
	 */
	public LiveData<List<SettingItem>> getSectionList() {
		return mSectionList;
	}

	public LiveData<SACSourceContainer> getSourceContainer() {
		return mSourceContainer;
	}

	public LiveData<Boolean> getAddressBookIsDeleted() {
		return mAddressBookIsDeleted;
	}

	public LiveData<String> getSourceName() {
		return mSourceName;
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		LogUtil.d("TAG0505", "ContactSourceMainViewModel 调用 onCleared");

		if (mSourceContainer != null) {
			SACSourceContainer container = mSourceContainer.getValue();
			if (container != null) {
				container.close();
				mSourceContainer.setValue(null);
			}
		}
	}
}
