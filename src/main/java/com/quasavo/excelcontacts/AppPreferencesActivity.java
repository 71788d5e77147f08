/*
 * Builds the app's settings screen on the framework's PreferenceActivity, inside a layout that
 * adds a toolbar. Preference summaries are filled from stored settings at creation and again on
 * resume, and click listeners cover password protection, cloud account sign-in and sign-out, the
 * export folder picker, bulk deletion of contacts or groups, the backup schedule and upgrade
 * codes. Slow steps run on small worker threads that post a HANDLER_* code to mHandle, which runs
 * on the main thread, dismisses the shared mWaitDialog and updates the screen. Cloud sign-in
 * begins on a preference click and ends through onResume, onActivityResult or a helper listener,
 * each of which leads to onEndAuthentication.
 */
package com.quasavo.excelcontacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity listens for shared-preference changes only between onResume and onPause, so
 * summaries are refreshed automatically only while the screen is in front.
 */
public class AppPreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
		{
    /**
     * Request code for EditScheduleActivity; onActivityResult treats any other code as a possible
     * cloud sign-in result and hands it to mCloudHelper.
     */
    private static final int REQUEST_EDIT_SCHEDULE = 1;

	/**
	 * One spinner dialog is shared by every background step; each step replaces it before it
	 * starts, and the handler dismisses whichever one is current.
	 */
	ProgressDialog mWaitDialog;
	
	/**
	 * Helper for the cloud service whose entry was clicked last; it stays null until a cloud entry
	 * is clicked, which is why onActivityResult checks it before use.
	 */
	private CloudStorageHelper mCloudHelper;
	/**
	 * Static, so the flag outlives a single instance; onCreate resets it. Only the Dropbox click
	 * sets it, just before authentication starts, and onResume clears it once it finishes that
	 * sign-in.
	 */
	static Boolean mCloudAuthenticating = false;
	
	/**
	 * Created fresh on each delete confirmation and then shared by the worker threads and
	 * selectAccount.
	 */
	ContactsUtil mContactsUtil;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * activity, which is the main thread, so dialog and preference updates here are made on the UI
	 * thread even though the messages come from worker threads.
	 */
	Handler mHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// After a delete finishes, both the spinner and the flow flag are cleared, so the
				// next confirmation starts from a clean state.
				case HANDLER_DELETE_CONTACTS_SUCCESS:
					if(mWaitDialog!=null){
						mWaitDialog.dismiss();
					}
					wantDeleteContacts = false;
					break;
				case HANDLER_DELETE_GROUPS_SUCCESS:
					if(mWaitDialog!=null){
						mWaitDialog.dismiss();
					}
					wantDeleteGroups = false;
					break;
				case HANDLER_GET_CLOUD_ACCOUNT_SUCCESS:
					if(mWaitDialog!=null){
						mWaitDialog.dismiss();
					}
				
					// Refreshes the summary only for the service whose helper just fetched the
					// name; a type other than 1, 2 or 4 leaves every summary as it was.
					switch(mCloudHelper.cloudType())
					{
						case 1:
							Preference dropboxAccountPref = findPreference("pref_key_dropbox_account_name");
							dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(AppPreferencesActivity.this));
							break;
						case 2:
					        Preference googledriveAccountPref = findPreference("pref_key_googledrive_account_name");
					        googledriveAccountPref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(AppPreferencesActivity.this));
							break;
						case 4:
					        Preference boxAccountPref = findPreference("pref_key_box_account_name");
					        boxAccountPref.setSummary(AppSharedPrefs.getBoxAccountName(AppPreferencesActivity.this));
							break;
							
					}
					break;	
				case HANDLER_GET_CLOUD_ACCOUNT_FAIL:
					{
						if(mWaitDialog!=null){
							mWaitDialog.dismiss();
						}
						// GetCloudAccountThread puts the helper's last error text in obj; if that
						// text is null, the spinner closes without a toast.
						String errString = (String)msg.obj;
						if(errString!=null){
							Toast.makeText(getApplicationContext(), errString, Toast.LENGTH_LONG).show();
						}						
					}
					break;
				// Account lookup for a delete flow has finished; the spinner was shown by the
				// confirming click before the thread started, and selectAccount now offers the
				// account list.
				case HANDLER_GETALLACCOUNTS:
					mWaitDialog.dismiss();	
					selectAccount();
					break;
			}
		}

	};
	
	/**
	 * This checkbox mirrors the stored schedule flag; its click toggle is undone and the schedule
	 * editor's result sets it again.
	 */
	private CheckBoxPreference mEditBackupSchedulePref;
	private Preference mUpgradeToProPref;

	/**
	 * In-memory copy of the stored password flag; every change here is written to AppSharedPrefs
	 * and the summary in the same step.
	 */
	Boolean mPasswordProtected;
	private CheckBoxPreference mPasswordProtectedPref;
	
	/**
	 * Stored schedule flag as last loaded; the click listener writes it back to cancel the
	 * automatic toggle.
	 */
	Boolean mScheduleActivated;
	/**
	 * Time of the back press that showed the hint; a second press within 2000 ms of it is passed
	 * on.
	 */
	private Time lastTime;
	public boolean isLite()
	{
		// Used to choose the lite or full app name in the password email subject.
		return CommonUtil.isLite(this);
	}
	
	/**
	 * Asks for a new password. OK with a non-blank trimmed entry stores the flag and the value,
	 * checks the preference and then offers to email the password. A blank entry changes nothing
	 * here. Cancel stores the flag as false and unchecks the preference.
	 */
	public void setProtectedPassword()
	{
		AlertDialog.Builder splashDialog = new AlertDialog.Builder(
												new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_inputpassword, null);
		final EditText editPassword = (EditText) textEntryView.findViewById(R.id.PasswordValue);
		
	    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = editPassword.getText().toString().trim();
				if(password.length()>0)
				{
					mPasswordProtected = true;
					AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, true);
					
					AppSharedPrefs.setProtectedPasswordValue(AppPreferencesActivity.this, password);
					
					mPasswordProtectedPref.setSummary(getString(R.string.password_protected_true_summary));
					mPasswordProtectedPref.setChecked(true);
					
					sendPasswordViaEmail(password);
				}
			}
	    };
	    
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mPasswordProtected = false;
				AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, false);
				
				mPasswordProtectedPref.setSummary(getString(R.string.password_protected_false_summary));
				mPasswordProtectedPref.setChecked(false);
				
				
			}
	    };
	    
		splashDialog.setView(textEntryView);
		splashDialog.setNegativeButton(getString(R.string.cancel), cancelListener);
		splashDialog.setPositiveButton(getString(R.string.ok), okListener);
		splashDialog.setTitle(getString(R.string.enter_password));

		final AlertDialog aDialog = splashDialog.create();
		
		// The keyboard is requested once the dialog is showing, because the EditText must be on
		// screen before showSoftInput can focus it.
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(editPassword, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
		aDialog.show();
	}
	
	/**
	 * Confirms, then opens a share intent that carries the password. Yes writes the same flag and
	 * value the caller has just stored, so the state matches even if this is called alone, then
	 * starts ACTION_SEND. No does nothing. The dialog cannot be cancelled, so one of the two
	 * buttons must close it.
	 */
	public void sendPasswordViaEmail(final String password)
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(password.length()>0)
				{
					mPasswordProtected = true;
					AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, true);
					
					AppSharedPrefs.setProtectedPasswordValue(AppPreferencesActivity.this, password);
					
					mPasswordProtectedPref.setSummary(getString(R.string.password_protected_true_summary));
					mPasswordProtectedPref.setChecked(true);
					
					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.addCategory(Intent.CATEGORY_DEFAULT);
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					// The concatenation yields just "txt", so the intent gets the plain-text MIME
					// type, which lets text-sharing apps such as mail clients offer to handle it.
					final String mimeType = myMime.getMimeTypeFromExtension(""+"txt");
					intent.setType(mimeType);

					String[] emailto={""};
					intent.putExtra(Intent.EXTRA_EMAIL,emailto);
					String appName = isLite()?"ExcelContacts Lite":"ExcelContacts";
					intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.title_password_changed), appName));
					// The body is the formatted message followed by a blank line and then the
					// device model and OS release.
					intent.putExtra(Intent.EXTRA_TEXT,String.format(getString(R.string.body_password_changed), password)+"\n\n"+Build.MODEL+" "+Build.VERSION.RELEASE);  
					
					startActivity(intent);
				}
			}
	    };
	    
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
	    };
		
		AlertDialog aDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.DialogTheme)).create();
	    	
	    aDialog.setMessage(getString(R.string.do_you_want_to_send_password));
	    // setButton and setButton2 are the older AlertDialog calls for the positive and negative
	    // buttons.
	    aDialog.setButton(getString(R.string.ok), okListener);
	    aDialog.setButton2(getString(R.string.cancel), cancelListener);
	    aDialog.setCancelable(false);
	    aDialog.setCanceledOnTouchOutside(false);
	    aDialog.setTitle(getString(R.string.send_password));
	    aDialog.show();
	}

    /**
     * Set only inside the setContentView override below; PreferenceActivity.onCreate installs its
     * list layout through setContentView, so the field is set by the time onCreate sets its title.
     */
    private Toolbar mActionBar;
	
    /**
     * Wraps every requested layout in activity_settings so the preference list appears below a
     * toolbar whose navigation icon finishes the activity. A throwaway LinearLayout serves as the
     * inflation parent only to resolve layout params without attaching. The requested layout is
     * then inflated into content_wrapper, and the combined view goes to the window directly.
     */
    @Override 
    public void setContentView(int layoutResID) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.activity_settings,
                new LinearLayout(this), 
                false);

        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        getWindow().setContentView(contentView);
    }
    

    
	/**
	 * The order matters here: the forced language is applied before any strings are read, and the
	 * preference file name is set before the XML is inflated so the preferences read and write
	 * that file.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        if (CommonUtil.forcedLanguage != null) {
            CommonUtil.changeLanguage(this, CommonUtil.forcedLanguage);
        }

		lastTime = new Time();
        mCloudHelper = null;
        // Cleared here because the static flag may still be set by an earlier instance.
        mCloudAuthenticating = false;
        
        // These are Boolean objects, so leaving them null would make the later if tests in the
        // handler and selectAccount throw on unboxing.
        wantDeleteContacts = false;
        wantDeleteGroups = false;
        
        getPreferenceManager().setSharedPreferencesName("excelcontacts_prefs");
        addPreferencesFromResource(R.xml.prefs);
        
        mActionBar.setTitle(getString(R.string.tab_setting));
        
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        ListPreference languageList = (ListPreference) findPreference("pref_key_language");
        // A ListPreference summary shows the label of the chosen entry; getEntry is null when the
        // stored value matches no entry, which leaves the summary empty.
        languageList.setSummary(languageList.getEntry());
        
        ListPreference sortOrderList = (ListPreference) findPreference("pref_key_sortorder");
        sortOrderList.setSummary(sortOrderList.getEntry());
        
        ListPreference duplicatesMergeOption = (ListPreference) findPreference("pref_key_duplicatesmergeoption");
        duplicatesMergeOption.setSummary(duplicatesMergeOption.getEntry());
        
        EditTextPreference editTextPref = (EditTextPreference) findPreference("pref_key_filename_prefix");
        editTextPref.setSummary(prefs.getString("pref_key_filename_prefix", ""));
        
        mPasswordProtectedPref = (CheckBoxPreference) findPreference("pref_key_password_protected");
        mPasswordProtected = AppSharedPrefs.getPasswordProtected(this);
        if(mPasswordProtected)
        {
        	mPasswordProtectedPref.setSummary(getString(R.string.password_protected_true_summary));
        }
        else
        {
        	mPasswordProtectedPref.setSummary(getString(R.string.password_protected_false_summary));
        }
        
        
        // The framework toggles the checkbox before this listener runs. When protection is on, the
        // click simply turns it off. Otherwise the password dialog decides the final checked
        // state, because its OK and Cancel handlers set it explicitly. Returning true marks the
        // click as handled.
        mPasswordProtectedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				if(mPasswordProtected)
				{
					mPasswordProtected = false;
					AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, false);

			        mPasswordProtectedPref.setSummary(getString(R.string.password_protected_false_summary));
					return true;
				}
				
				setProtectedPassword();
				return true;
			}
		});
        
        Preference dropboxAccountPref = (Preference) findPreference("pref_key_dropbox_account_name");
        dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(this));
        dropboxAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Type 1 is the helper used for the Dropbox entry. No end-auth listener is set
				// here; mCloudAuthenticating tells onResume to ask the helper to finish sign-in
				// when the user returns.
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(1, AppPreferencesActivity.this);
				mCloudHelper.initSession();
				if(!mCloudHelper.isLinked())
        		{
					mCloudAuthenticating = true;
        			mCloudHelper.startAuthentication();
        			return true;
        		}
        		// Already linked, so the click offers sign-out instead: Yes unlinks the helper and
        		// clears both the stored account name and the summary.
        		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener(){

        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				mCloudHelper.unlink();
        				AppSharedPrefs.setDropboxAccountName(AppPreferencesActivity.this,"");
                        Preference dropboxAccountPref = (Preference) findPreference("pref_key_dropbox_account_name");
                        dropboxAccountPref.setSummary("");
                        
        			}
        	    };
        	    
        		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener(){

        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        			}
        	    };
        		
        		AlertDialog aDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme)).create();
        		aDialog.setMessage(String.format(getString(R.string.do_you_want_to_signout_cloud),mCloudHelper.cloudName()));
        	    aDialog.setButton(getString(R.string.yes), yesListener);
        	    aDialog.setButton2(getString(R.string.no), noListener);
        	    aDialog.setCancelable(false);
        	    aDialog.setCanceledOnTouchOutside(false);
        	    aDialog.setTitle(mCloudHelper.cloudName());
        	    aDialog.show();
				return true;
			}
        	
        });
        
        Preference dropboxDefaultFolderPref = (Preference) findPreference("pref_key_dropbox_default_folder");
          
        // The summary comes from a fresh type-1 helper resolving "/"; clicking only shows a note,
        // so the folder cannot be changed from this screen.
        dropboxDefaultFolderPref.setSummary(CloudStorageHelper.getCloudStorageHelper(1, this).realFolderPath("/"));
        dropboxDefaultFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Toast.makeText(AppPreferencesActivity.this, getString(R.string.dropbox_default_folder_note), Toast.LENGTH_LONG).show();
				return true;
			}
        });
        
        Preference googledriveAccountPref = (Preference) findPreference("pref_key_googledrive_account_name");
        googledriveAccountPref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(this));
        googledriveAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Type 2 backs the Google Drive entry. The end-auth listener is attached only when
				// the helper asks for one; completion can also arrive through onActivityResult.
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(2, AppPreferencesActivity.this);
				
				if(mCloudHelper.needEndAuthListener())
				{
					mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener(){
						@Override
						public void endAuthentication() {
							onEndAuthentication();
						}
					});
				}
				mCloudHelper.initSession();
				if(!mCloudHelper.isLinked())
	        	{
	    			mCloudHelper.startAuthentication();
	    			return true;
	    		}
	    		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener(){
	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				mCloudHelper.unlink();
	
	    				AppSharedPrefs.setGoogleDriveAccountName(AppPreferencesActivity.this,"");
	    				Preference googledriveAccountPref = (Preference) findPreference("pref_key_googledrive_account_name");
	    				googledriveAccountPref.setSummary("");
	    			}
	    	    };
	    	    
	    		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener(){
	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    	    };
	    		
	    		AlertDialog aDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme)).create();
	    		aDialog.setMessage(String.format(getString(R.string.do_you_want_to_signout_cloud),mCloudHelper.cloudName()));
	    	    aDialog.setButton(getString(R.string.yes), yesListener);
	    	    aDialog.setButton2(getString(R.string.no), noListener);
	    	    aDialog.setCancelable(false);
	    	    aDialog.setCanceledOnTouchOutside(false);
	    	    aDialog.setTitle(mCloudHelper.cloudName());
	    	    aDialog.show();

				return true;
			}
        	
        });
        
        // The earlier local variable is reused for a different preference key.
        editTextPref = (EditTextPreference) findPreference("pref_key_googledrive_default_folder");
        editTextPref.setSummary(AppSharedPrefs.getGoogleDriveDefaultFolder(this));
        
        Preference boxAccountPref = (Preference) findPreference("pref_key_box_account_name");
        boxAccountPref.setSummary(AppSharedPrefs.getBoxAccountName(this));
        boxAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Type 4 backs the Box entry and follows the same sign-in and sign-out steps as
				// Google Drive.
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(4, AppPreferencesActivity.this);
				if(mCloudHelper.needEndAuthListener())
				{
					mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener(){
						@Override
						public void endAuthentication() {
							onEndAuthentication();
						}
					});
				}
				mCloudHelper.initSession();
				if(!mCloudHelper.isLinked())
	        	{
	    			mCloudHelper.startAuthentication();
	    			return true;
	    		}
	    		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener(){
	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				mCloudHelper.unlink();
	
	    				AppSharedPrefs.setBoxAccountName(AppPreferencesActivity.this,"");
	    				Preference boxAccountPref = (Preference) findPreference("pref_key_box_account_name");
	    				boxAccountPref.setSummary("");
	    			}
	    	    };
	    	    
	    		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener(){
	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    	    };
	    		
	    		AlertDialog aDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme)).create();
	    		aDialog.setMessage(String.format(getString(R.string.do_you_want_to_signout_cloud),mCloudHelper.cloudName()));
	    	    aDialog.setButton(getString(R.string.yes), yesListener);
	    	    aDialog.setButton2(getString(R.string.no), noListener);
	    	    aDialog.setCancelable(false);
	    	    aDialog.setCanceledOnTouchOutside(false);
	    	    aDialog.setTitle(mCloudHelper.cloudName());
	    	    aDialog.show();

				return true;
			}
        	
        });

        editTextPref = (EditTextPreference) findPreference("pref_key_box_default_folder");
        editTextPref.setSummary(AppSharedPrefs.getBoxDefaultFolder(this));
        
        // Whole categories are removed when CommonUtil forbids a service, so later lookups of
        // their keys can return null; onResume null-checks them and onWindowFocusChanged checks
        // the Dropbox flag first.
        if(CommonUtil.dontAllowDropbox)
        {
        	PreferenceCategory pc = (PreferenceCategory)findPreference("pref_key_account_dropbox");
        	getPreferenceScreen().removePreference(pc);
        }
 
        if(CommonUtil.dontAllowGoogleDrive)
        {
        	PreferenceCategory pc = (PreferenceCategory)findPreference("pref_key_account_googledrive");
        	getPreferenceScreen().removePreference(pc);
        }
 
        if(CommonUtil.dontAllowBox)
        {
        	PreferenceCategory pc = (PreferenceCategory)findPreference("pref_key_account_box");
        	getPreferenceScreen().removePreference(pc);
        }
        
        // Delete-all-contacts flow: confirm, build a ContactsUtil, mark the contacts flow, show
        // the spinner and start the account lookup; the handler then opens selectAccount, and the
        // chosen account's contacts are deleted on a further thread.
        Preference delAllContacts = (Preference)findPreference("pref_key_delete_all_contacts");
        delAllContacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContactsUtil = new ContactsUtil();
						mContactsUtil.setContext(AppPreferencesActivity.this);
						
						wantDeleteContacts = true;
						wantDeleteGroups = false;
						
						mWaitDialog = new ProgressDialog(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme));
						mWaitDialog.setCancelable(false);
						mWaitDialog.setCanceledOnTouchOutside(false);
						mWaitDialog.setMessage(getString(R.string.wait_for));
						mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mWaitDialog.show();
						
						(new GetAllAccountsThread()).start();
					}
		    	   };

		    	   DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		    	   };
			    	
			    	AlertDialog aDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme)).create();
			    	
			        aDialog.setMessage(getString(R.string.do_you_want_to_delete_contacts));
			        aDialog.setButton(getString(R.string.ok), okListener);
			        aDialog.setButton2(getString(R.string.cancel), cancelListener);
			        // Unlike the other confirmations in this file, this one can be dismissed with
			        // Back or an outside tap, which simply skips the delete.
			        aDialog.setCancelable(true);
			        aDialog.setCanceledOnTouchOutside(true);
			        aDialog.setTitle(getString(R.string.delete_all_contacts));
			        aDialog.show();
					
					return true;
			}});
        
        // Same flow as contacts, except wantDeleteGroups is set, so selectAccount lists accounts
        // through getAllAccountsOfGroup and starts DeleteGroupsThread.
        Preference delAllGroups = (Preference)findPreference("pref_key_delete_all_groups");
        delAllGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContactsUtil = new ContactsUtil();
						mContactsUtil.setContext(AppPreferencesActivity.this);
						
						wantDeleteGroups = true;
						wantDeleteContacts = false;
						
						mWaitDialog = new ProgressDialog(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme));
						mWaitDialog.setCancelable(false);
						mWaitDialog.setCanceledOnTouchOutside(false);
						mWaitDialog.setMessage(getString(R.string.wait_for));
						mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mWaitDialog.show();
						
						(new GetAllAccountsThread()).start();
					}
		    	   };

		    	   DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		    	   };
			    	
		    	   AlertDialog aDialog =  new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme)).create();
			    	
			    	aDialog.setMessage(getString(R.string.do_you_want_to_delete_groups));
			        aDialog.setButton(getString(R.string.ok), okListener);
			        aDialog.setButton2(getString(R.string.cancel), cancelListener);
			        aDialog.setCancelable(true);
			        aDialog.setCanceledOnTouchOutside(true);
			        aDialog.setTitle(getString(R.string.delete_all_groups));
			        aDialog.show();
					
					return true;
			}});
        
        Preference appWebsitePreference=(Preference) findPreference("pref_key_app_website");  
        appWebsitePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);       
					browserIntent.setData(Uri.parse("http://www.appsite.example"));

					startActivity(browserIntent);
					return true;
				}});
        
        Preference appVersionPreference=(Preference) findPreference("pref_key_app_version");  
        // Shows the version string that MainActivity keeps.
        appVersionPreference.setSummary("Ver "+MainActivity.appVersion);
        
        Preference appEmailPreference=(Preference) findPreference("pref_key_app_email");  
        appEmailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.addCategory(Intent.CATEGORY_DEFAULT);
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				final String mimeType = myMime.getMimeTypeFromExtension(""+"txt");
				intent.setType(mimeType);

				String[] emailto={"support@appsite.example"};
				intent.putExtra(Intent.EXTRA_EMAIL,emailto);
				String appName = MainActivity.appNameEn;
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.supportemail_subject));
				// Seven leading newlines leave room at the top for the user's message, above the
				// app name, version, device model and OS release.
				intent.putExtra(Intent.EXTRA_TEXT,"\n\n\n\n\n\n\n"+appName+" V"+MainActivity.appVersion+"\n"+Build.MODEL+" "+Build.VERSION.RELEASE);  
				
				startActivity(intent);

				return true;
			}
        	
        });
        
        Preference exportFolderPreference=(Preference) findPreference("pref_key_default_export_folder");  
        exportFolderPreference.setSummary(AppSharedPrefs.getDefaultExportFolder(this));
        exportFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Falls back to the external storage path when the stored folder is not a
				// directory; if external storage is missing or read-only, a toast is shown and no
				// picker opens.
				String defaultFolder=AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this);
				File root=new File(defaultFolder);
				if(!root.isDirectory()){
					if(CommonUtil.isExternalStorageAvailable()&&!CommonUtil.isExternalStorageReadOnly()){
						defaultFolder=CommonUtil.getExternalStoragePath(AppPreferencesActivity.this);
						root=new File(defaultFolder);
					}else{
						Toast.makeText(AppPreferencesActivity.this, getString(R.string.not_found_sd_card),
								   Toast.LENGTH_LONG).show();
						return true;
					}
				}
				
				selectFolder(root);
		        
				return true;
			}
        	
        });
        
        // With the upgrade feature present and already upgraded, the entry shows the stored
        // license key, or is removed when there is none. Otherwise the entry opens the upgrade
        // options. When the feature is absent, the entry is removed by the next block even though
        // a listener was just attached.
        mUpgradeToProPref=(Preference) findPreference("pref_key_upgrade_to_pro");
        if(CommonUtil.hasUpgradedToProFeature&&CommonUtil.upgradedToPro)
        {
        	if(CommonUtil.licenseKey==null||CommonUtil.licenseKey.isEmpty()){
        		getPreferenceScreen().removePreference(mUpgradeToProPref);
        	}else{
        		mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
        		mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
        	}
        }else
        {
        	mUpgradeToProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				
    				selectUpgradeToProOptions();

    				return true;
    			}
        	});
        	
        }
        
        if(!CommonUtil.hasUpgradedToProFeature)
        {
        	getPreferenceScreen().removePreference(mUpgradeToProPref);
        }
        
        // Loaded once here and reloaded after the schedule editor returns.
        mScheduleActivated = AppSharedPrefs.getBackupScheduleActivated(this.getApplicationContext());
        mEditBackupSchedulePref=(CheckBoxPreference) findPreference("pref_key_backup_schedule_activated");  
        mEditBackupSchedulePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Undo the checkbox toggle; the schedule editor decides the state
				AppSharedPrefs.setBackupScheduleActivated(getApplicationContext(), mScheduleActivated);
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, EditScheduleActivity.class);  
				startActivityForResult(intent, REQUEST_EDIT_SCHEDULE);
        
				return true;
			}
        });
        
        // Opens the schedule list without changing any setting.
        Preference viewBackupSchedulePreference=(Preference) findPreference("pref_key_view_backup_schedule");  
        viewBackupSchedulePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, ScheduleActivity.class);  
				startActivity(intent);
        
				return true;
			}
        });
	}
	
	/**
	 * Keeps only readable subdirectories and skips names that begin with "." or "LOST". The root
	 * is handled apart to avoid a doubled slash: for dir "/" and name "data" the path becomes
	 * "/data", not "//data".
	 */
	final FilenameFilter folderFileFilter = new FilenameFilter(){
		@Override
		public boolean accept(File dir, String filename) {
			if(filename.startsWith("."))
				return false;
			
			if(filename.startsWith("LOST"))
				return false;

			File file=null;
			if(dir.getAbsolutePath().equals("/")){
				file=new File(dir.getAbsolutePath()+filename);
			}else{
				file=new File(dir.getAbsolutePath()+"/"+filename);
			}
			
			if(!file.isDirectory())
				return false;

			if(!file.canRead())
				return false;
			
			return true;
		}};
		
	/**
	 * Shows the readable subfolders of folder, sorted without regard to case, under a ".." row
	 * unless folder is a storage root. Tapping ".." or a folder closes this dialog and calls
	 * itself again for that folder, so each level is a new dialog. "Choose folder" stores the
	 * folder currently being shown, not a tapped row, and updates the summary.
	 */
	public void selectFolder(final File folder){
	
		
		AlertDialog.Builder builder= new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.DialogTheme));
	
		final ListView listView=new ListView(this);
		final List myData=new ArrayList();
	
		// listFiles returns null when the folder cannot be listed, and then no dialog appears.
		final File[] files=folder.listFiles(folderFileFilter);
		if(files==null){
			// folder could not be listed
			return;
		}
		
		 Arrays.sort(files, new Comparator<File>(){
			  public int compare(File f1, File f2){
				  return f1.getName().compareToIgnoreCase(f2.getName());
				  }
		  });		
		
		if(!CommonUtil.isStorageRootPath(folder.getAbsolutePath())){
			Map map=new HashMap();
			map.put("title", "..");
			map.put("detail", "");
			map.put("size", "");
			map.put("checked", false);
			myData.add(map);
		}
		
		for (File file : files) {
			Map map=new HashMap();
			// Each row's detail is the folder's last-modified time in the device locale; the size
			// column stays empty.
			Date date=new Date(file.lastModified());
			map.put("title", String.format("%s", file.getName()));
			map.put("detail", date.toLocaleString());
			map.put("size", "");
			map.put("checked", false);
			myData.add(map);
		}
	
			
		// SimpleAdapter binds the Boolean "checked" value to the checkbox view and the strings to
		// the text views, using the keys and view ids in matching order.
		final SimpleAdapter adapter=new SimpleAdapter(
				this,
				myData,
				R.layout.fileitem,
				new String[]{"title","detail","checked","size"},
				new int[]{R.id.filename,R.id.filemodified,R.id.filecheckbox,R.id.filesize});
	
		listView.setAdapter(adapter);

		builder.setView(listView);
		builder.setTitle(folder.getAbsolutePath());
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
			
		});
		
		
		builder.setPositiveButton(R.string.choose_folder, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				AppSharedPrefs.setDefaultExportFolder(AppPreferencesActivity.this,
						                              folder.getAbsolutePath());
				Preference exportFolderPreference=(Preference) findPreference("pref_key_default_export_folder");  
				exportFolderPreference.setSummary(AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this));
			}
			
		});
	
		
		final Dialog aDialog = builder.create();
		// Cannot be cancelled, so only the two buttons or a navigation tap closes it.
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Clears every mark first, so at most one row is shown checked.
				int i;
				for(i=0;i<myData.size();i++){
					Map map=(Map)myData.get(i);
					map.put("checked", false);
				}
				
				Map map=(Map)myData.get(position);
				i=position;
				// The ".." row can only sit at row 0, and only when folder is not a storage root.
				if(i ==0 && map.get("title").equals("..")){
					File parent = folder.getParentFile();
					aDialog.dismiss();
					selectFolder(parent);
				}else{
					// skip the ".." entry when mapping back to the file list
					if(!CommonUtil.isStorageRootPath(folder.getAbsolutePath())){
						position--;
					}
					// Example: in a non-root folder listing a and b, the rows are "..", a and b;
					// tapping row 2 gives position 1 here, which selects files[1], b. A row that
					// is no longer a directory is just marked checked.
					if((files!=null)&&(files[position].isDirectory())){
						File f = files[position];
						aDialog.dismiss();
						selectFolder(f);
					}else{
						map.put("checked", true);
						adapter.notifyDataSetChanged();
					}
				}
			}

		});
		
		aDialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so that changes made while paused do not touch
		// the preference views.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes the summary of the preference that changed: edit-text preferences show their text
	 * and list preferences show their entry label. Other kinds, and keys with no preference on
	 * this screen, for which findPreference returns null, are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		 
		if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			pref.setSummary(editTextPref.getText());
		}else if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
    
    /**
     * The Dropbox name is refreshed whenever the window regains focus, for example after a dialog
     * or another activity closes; the check skips it when that category was removed.
     */
    @Override  
    public void onWindowFocusChanged (boolean hasFocus)  
    {
    	super.onWindowFocusChanged(hasFocus);  	
    	
    	if(hasFocus)
    	{
    		if(!CommonUtil.dontAllowDropbox)
    		{
            Preference dropboxAccountPref = (Preference) findPreference("pref_key_dropbox_account_name");
            dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(this));
    		}
    	}

    }
    
    /**
     * Common end of every cloud sign-in: it shows the spinner and fetches the account name on
     * GetCloudAccountThread, and the handler then applies the success or failure result.
     */
    protected void onEndAuthentication(){       
    	
        mWaitDialog = new ProgressDialog(new ContextThemeWrapper(this,R.style.DialogTheme));
		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);
		mWaitDialog.setMessage(getString(R.string.wait_for));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();
		
		(new GetCloudAccountThread()).start();        
    }
    
	/**
	 * Refreshes the three account summaries with null checks, since categories may have been
	 * removed, and starts listening for preference changes. It then finishes a pending Dropbox
	 * sign-in once, and honours the one-shot gotoViewSchedule request by opening the schedule list
	 * and clearing the flag.
	 */
	@Override 
	protected void onResume() 
	{
		super.onResume();
        
        Preference dropboxAccountPref = (Preference) findPreference("pref_key_dropbox_account_name");
        if(dropboxAccountPref!=null)
        	dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(this));

        Preference googledriveAccountPref = (Preference) findPreference("pref_key_googledrive_account_name");
        if(googledriveAccountPref!=null)
        	googledriveAccountPref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(this));

        Preference boxAccountPref = (Preference) findPreference("pref_key_box_account_name");
        if(boxAccountPref!=null)
        	boxAccountPref.setSummary(AppSharedPrefs.getBoxAccountName(this));

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		if(mCloudAuthenticating)
		{
			mCloudAuthenticating = false;
			// The helper decides whether returning to the activity has completed sign-in; only
			// then is the account name fetched.
			if(mCloudHelper.endAuthenticationOnResume())
			{	
				onEndAuthentication();
			}
		}
		if(CommonUtil.gotoViewSchedule)
		{
			CommonUtil.gotoViewSchedule = false;
			Intent intent = new Intent().setClass(AppPreferencesActivity.this, ScheduleActivity.class);  
			startActivity(intent);   
		}
	}

	/**
	 * Accounts for the delete flow; after selectAccount runs, index i of this array matches row i
	 * of its list.
	 */
	ContactsAccount mAccounts[];
	ContactsAccount mAccount;
	/**
	 * Exactly one of this flag and the next is set true by a delete confirmation; the handler
	 * clears it when the delete reports success.
	 */
	Boolean wantDeleteContacts;
	Boolean wantDeleteGroups;
	/**
	 * Loads the accounts for the active flow on the main thread: group accounts for group
	 * deletion, all accounts otherwise. With none, it shows a toast and returns. Rows for a null
	 * account or a null name are labelled as local contacts. Row 0 starts checked. Next takes the
	 * first checked row, shows a spinner with a message that fits the flow, points mContactsUtil
	 * at that one account and starts the matching delete thread.
	 */
	public void selectAccount()
	{
		android.app.Dialog aDialog = new Dialog(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.DialogTheme));
		
		final ListView listView=new ListView(this);
		final List myData=new ArrayList();
		
	    if(wantDeleteGroups)
			mAccounts = mContactsUtil.getAllAccountsOfGroup();
	    else
			mAccounts = mContactsUtil.getAllAccounts();
	    
		if(mAccounts==null||mAccounts.length==0){
			Toast.makeText(this, getString(R.string.not_found_any_contacts), Toast.LENGTH_LONG).show();
			return;
		}
		
		for(int i=0;i<mAccounts.length;i++){
			Map map=new HashMap();
			if(mAccounts[i]==null||mAccounts[i].name==null){
				map.put("title",
						getString(R.string.localcontacts));
				String secTitle = getString(R.string.local);
				map.put("detail", secTitle);
				
			}else{
				map.put("title",
						mAccounts[i].name);
				String secTitle = mContactsUtil.getAccountTypeLabel(mAccounts[i].type);
				map.put("detail", secTitle);
			}

			if(i==0){
				map.put("checked", true);
			}else{
				map.put("checked", false);
			}
			
			myData.add(map);
		}
		
		final SimpleAdapter adapter=new SimpleAdapter(
				this,
				myData,
				R.layout.propertyitem,
				new String[]{"title","detail","checked"},
				new int[]{R.id.propertytitle,R.id.propertydetail,R.id.propertycheckbox});

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int i;
				for(i=0;i<myData.size();i++){
					Map map=(Map)myData.get(i);
					map.put("checked", false);
				}
				// getItemAtPosition returns the same map object held in myData, so checking it
				// here changes the data the adapter shows.
				Map map=(Map)listView.getItemAtPosition(position);
				map.put("checked", true);
				
				adapter.notifyDataSetChanged();
				
			}});
		
		builder.setView(listView);
		builder.setTitle(getString(R.string.select_contacts_account));
		builder.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
			
		});
		builder.setPositiveButton(R.string.next,	new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int i;
				for(i=0;i<myData.size();i++){
					Map map=(Map)myData.get(i);
					// Each row holds a Boolean under "checked"; because row 0 starts checked and
					// every tap leaves exactly one mark, mAccount always gets one account.
					if((Boolean)map.get("checked")){
						mAccount = mAccounts[i];
						break;
					}
				}
				
				mWaitDialog = new ProgressDialog(new ContextThemeWrapper(AppPreferencesActivity.this,R.style.DialogTheme));
				mWaitDialog.setCancelable(false);
				mWaitDialog.setCanceledOnTouchOutside(false);
				
				if(wantDeleteContacts)
					mWaitDialog.setMessage(getString(R.string.wait_for_delete_contacts));
				else
					mWaitDialog.setMessage(getString(R.string.wait_for_delete_groups));
					
				mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mWaitDialog.show();
				
				mContactsUtil.setAccount(mAccount);
				// Limits the delete to the chosen account instead of every account.
				mContactsUtil.setAccountAll(false);
				
				if(wantDeleteContacts)
					(new DeleteContactsThread()).start();
				else
					(new DeleteGroupsThread()).start();
			}
			
		});
		
		aDialog = builder.create();
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		aDialog.show();
		
	}

	/**
	 * Message codes for mHandle; they only need to be distinct from one another.
	 */
	static final int HANDLER_DELETE_CONTACTS_SUCCESS = 1;
	static final int HANDLER_DELETE_GROUPS_SUCCESS = 2;
	static final int HANDLER_GET_CLOUD_ACCOUNT_SUCCESS = 3;
	static final int HANDLER_GET_CLOUD_ACCOUNT_FAIL = 4;
	static final int HANDLER_GETALLACCOUNTS = 5;
	
	/**
	 * Fetches the account name off the main thread. An error code of 0 counts as success: the name
	 * is stored under the key for the helper's service type and a success message is posted. Any
	 * other code posts the helper's last error text instead.
	 */
	class GetCloudAccountThread extends Thread{

		@Override
		public void run() {
			String account = mCloudHelper.getAccountName(true);
			if(mCloudHelper.getLastErrorCode()==0){
				switch(mCloudHelper.cloudType())
				{
					case 1:
						AppSharedPrefs.setDropboxAccountName(AppPreferencesActivity.this, account);
						break;
					case 2:
						AppSharedPrefs.setGoogleDriveAccountName(AppPreferencesActivity.this, account);
						break;
					case 4:
						AppSharedPrefs.setBoxAccountName(AppPreferencesActivity.this, account);
						break;
						
				}
				
				Message message = new Message();
				message.what = HANDLER_GET_CLOUD_ACCOUNT_SUCCESS;
				mHandle.sendMessage(message);
			}else{
				Message message = new Message();
				message.what = HANDLER_GET_CLOUD_ACCOUNT_FAIL;
				message.obj = mCloudHelper.getLastError();
				mHandle.sendMessage(message);
			}
		}
		
	}

	/**
	 * Keeps the spinner up while accounts load; selectAccount then loads the list it shows by
	 * itself, based on the chosen flow.
	 */
	class GetAllAccountsThread extends Thread{

		@Override
		public void run() {
			
			mAccounts = mContactsUtil.getAllAccounts();
			
			Message message = new Message();
			message.what = HANDLER_GETALLACCOUNTS;
			mHandle.sendMessage(message);
		}
		
	}
	/**
	 * Deletes the contacts of the account set in selectAccount, then posts the success code once
	 * the call returns; the handler closes the spinner.
	 */
	class DeleteContactsThread extends Thread{

		@Override
		public void run() {
			
			mContactsUtil.removeAllContacts();
			
			Message message = new Message();
			message.what = HANDLER_DELETE_CONTACTS_SUCCESS;
			mHandle.sendMessage(message);
		}
		
	}
	
	/**
	 * Group counterpart of DeleteContactsThread; it is started when wantDeleteContacts is false.
	 */
	class DeleteGroupsThread extends Thread{

		@Override
		public void run() {
			
			mContactsUtil.removeAllGroups();
			
			Message message = new Message();
			message.what = HANDLER_DELETE_GROUPS_SUCCESS;
			mHandle.sendMessage(message);
		}
		
	}
	
	/**
	 * True only when the current time lies in a fixed window and the lite package was first
	 * installed within a narrower fixed window. Both checks compare formatted strings; the
	 * fixed-width, zero-padded "yyyy-MM-dd HH:mm" form sorts in the same order as time. If the
	 * package is not installed, getPackageInfo throws, the exception is caught and the result
	 * stays false.
	 */
	private boolean allowPromoCode()
	{
		boolean b = false;
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String nowStr = dateFormat.format(now);
		if(nowStr.compareTo("2014-07-06 00:00")>=0&&nowStr.compareTo("2014-07-16 00:00")<=0)
		{
			PackageManager pm = getPackageManager();
			try {
				PackageInfo pkgInfo = pm.getPackageInfo("com.quasavo.excelcontacts.excelcontactslite", 0);
				long firstInstallTime = pkgInfo.firstInstallTime;
				Date firstInstallDate = new Date(firstInstallTime);
				String firstInstallDateStr = dateFormat.format(firstInstallDate);
				if(firstInstallDateStr.compareTo("2014-07-06 00:00")>=0&&firstInstallDateStr.compareTo("2014-07-11 00:00")<=0)
				{
					b = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}
	
	/**
	 * Lists the upgrade actions, each row tagged with an action code: 1 redeems a promo code, 2
	 * enters a license key and 3 opens the store page of the full package. The promo row appears
	 * only when allowPromoCode passes and the app version equals the exact string tested. Any tap
	 * runs its action and then cancels this list.
	 */
	public void selectUpgradeToProOptions(){
		final android.app.Dialog aDialog;
	
		AlertDialog.Builder builder= new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.DialogTheme)); 
	
		final ListView listView=new ListView(this);
		final List<Map> myData=new ArrayList<Map>();
	
		if(allowPromoCode()
		 &&MainActivity.appVersion.compareTo("2.7.7.1")==0){
			Map map;
			map=new HashMap();
			map.put("title", getString(R.string.title_promo_code));
			map.put("action", 1);//redeem
			myData.add(map);
		}
		
		Map map;
		
		map=new HashMap();
		map.put("title", getString(R.string.title_licensekey));
		map.put("action", 2);//license key
		myData.add(map);

		map=new HashMap();
		map.put("title", getString(R.string.purchase_pro));
		map.put("action", 3);
		myData.add(map);
		
		builder.setView(listView);
		builder.setTitle(getString(R.string.purchase_pro));
		// The dialog is created before the adapter is set, which works because it holds the same
		// ListView object that is filled afterwards.
		aDialog = builder.create();
			
		SimpleAdapter simAdapter=new SimpleAdapter(
				this,
				myData,
				R.layout.single_listitem,
				new String[]{"title"},
				new int[]{R.id.title});
		
		listView.setAdapter(simAdapter);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Map map=(Map)listView.getItemAtPosition(position);
				int act = (Integer) map.get("action");
				if(act==1){
					enterCode(1);
				}else if(act==2){
					enterCode(2);
				}else if(act==3){
					Intent i = new Intent(Intent.ACTION_VIEW);
					// A market: URI opens the installed store app on the details page for that
					// package id.
					i.setData(Uri.parse(String.format("market://details?id=%s", "com.quasavo.excelcontacts.excelcontactsfull")));
					startActivity(i);
				}
				aDialog.cancel();
			}
				
		});
		
		aDialog.show();
	}
	/**
	 * Shows a code entry dialog: type 1 for a promo code, anything else for a license key, which
	 * also shows the device IMEI from AppUtil.getIMEI. The builder's OK listener is empty; the
	 * real check is attached in onShow, so OK runs that check and the dialog stays open until a
	 * code is accepted.
	 */
	public void enterCode(final int type){
		AlertDialog.Builder splashDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this,R.style.DialogTheme));
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView;
		if(type==1){
			textEntryView = factory.inflate(R.layout.dialog_inputpromocode, null);
		}else{
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String imei = AppUtil.getIMEI(this);
			textEntryView = factory.inflate(R.layout.dialog_inputlicensekey, null);
			TextView imeiTextView = (TextView)textEntryView.findViewById(R.id.TextIMEI);
			imeiTextView.setText("IMEI: "+imei);
		}
		
		final EditText editCode = (EditText) textEntryView.findViewById(R.id.CodeValue);
		
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
		}
        };
        
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
		}
        };
        
        splashDialog.setView(textEntryView);
        splashDialog.setNegativeButton(getString(R.string.cancel), cancelListener);
        splashDialog.setPositiveButton(getString(R.string.ok), okListener);
        if(type==1){
        	splashDialog.setTitle(getString(R.string.title_promo_code));
        }else{
        	splashDialog.setTitle(getString(R.string.title_licensekey));
        }
        
        final AlertDialog aDialog = splashDialog.create();
        
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT);


                // Replace the positive button handler so the dialog stays open on an invalid code
                Button button = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    	String text = editCode.getText().toString().trim();
                    	if(type==1){
                    		// The promo code is compared to a fixed word without regard to case.
                    		// On a match, the native library is loaded and a key is produced by
                    		// passing a string built from the IMEI to jni.desEncrypt and reading
                    		// getDesResult. The key is then stored, the pro state is set, and the
                    		// key is shown and shared.
                    		if(text.compareToIgnoreCase("appoftheday")==0){
		            			XlsFuncJNI jni;
		            			String LibName="javaXlsFunc";
		            			System.loadLibrary(LibName);
		            			jni=new XlsFuncJNI();
		            			
								TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
								String imei = AppUtil.getIMEI(AppPreferencesActivity.this);
		            			
		            			// The license key is derived from the device IMEI
		            			jni.desEncrypt(String.format(Locale.US, "%s excelcontactslite 2.6.1", imei));
		            			String lKey = jni.getDesResult();
		            			AppSharedPrefs.setLicenseKey(AppPreferencesActivity.this, lKey);
								CommonUtil.licenseKey = lKey;
		            			CommonUtil.upgradedToPro = true;
		            			
		                		mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
		                		mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
		                		// The new listener does nothing, so later taps on the entry no
		                		// longer open the upgrade options.
		                		mUpgradeToProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

		                			@Override
		                			public boolean onPreferenceClick(Preference preference) {
		                				return true;
		                		}});
		                		
		                		aDialog.dismiss();
		                		
		                		// The same formatted body serves for both the toast and the share
		                		// intent, so the key the user sees matches the one sent.
		                		String emailBody = String.format(getString(R.string.send_licensekey_email_body), lKey);
		                		
		                		String msgText = String.format("%s\n%s", getString(R.string.promocode_redeemed),emailBody);
		                		        							            							            					        				
		                		Toast.makeText(AppPreferencesActivity.this, msgText, Toast.LENGTH_LONG).show();
		                		
		                		{
		        					Intent intent = new Intent(Intent.ACTION_SEND);

		        					intent.addCategory(Intent.CATEGORY_DEFAULT);
		        					MimeTypeMap myMime = MimeTypeMap.getSingleton();
		        					final String mimeType = myMime.getMimeTypeFromExtension(""+"txt");
		        					intent.setType(mimeType);

		        					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_licensekey_email_subject));
		        					intent.putExtra(Intent.EXTRA_TEXT,emailBody  
		        							+"\n\n"
		        							+"\n"+"IMEI:"+imei
		        							+"\n"+"ExcelContacts Lite V"+MainActivity.appVersion+"\n"+Build.MODEL+" "+Build.VERSION.RELEASE);
		        					
		        					startActivity(intent);
		                		}
                    		}else{
            					Toast.makeText(AppPreferencesActivity.this, getString(R.string.invalid_promocode), Toast.LENGTH_SHORT).show();	
                    		}
                    	}else{
                    		boolean isValidKey = false;
	            			{
	            				XlsFuncJNI jni;
	                			String LibName="javaXlsFunc";
	                			System.loadLibrary(LibName);
	                			jni=new XlsFuncJNI();
	                			
								TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
								String imei = AppUtil.getIMEI(AppPreferencesActivity.this);
	                			
	                			jni.desEncrypt(String.format(Locale.US, "%s excelcontactslite 2.6.1", imei));
	                			String lKey = jni.getDesResult();
	            				
	            				// The entered key must match the one computed for this device,
	            				// compared without regard to case; on a mismatch the dialog stays
	            				// open and a toast reports the invalid key.
	            				if(text.compareToIgnoreCase(lKey)==0)
	                			{
	                				isValidKey = true;
	                				AppSharedPrefs.setLicenseKey(AppPreferencesActivity.this, lKey);
	                				
	        						CommonUtil.licenseKey = lKey;
	        						CommonUtil.upgradedToPro = true;
	        						
	                        		mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
	                        		mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
	                        		mUpgradeToProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

	                        			@Override
	                        			public boolean onPreferenceClick(Preference preference) {
	                        				return true;
	                        		}});
	                        		
	                        		aDialog.dismiss();
	                			}
	            			}
	            				
	            			if(!isValidKey){
	        					Toast.makeText(AppPreferencesActivity.this, getString(R.string.invalid_licensekey), Toast.LENGTH_SHORT).show();
	    						
	            			}
                    	}
                    }
                });
            }
        });
        
		aDialog.show();
	}

    /**
     * The schedule editor's result is read back from storage instead of from the intent, and then
     * mirrored on the checkbox. Any other result goes to the cloud helper, which returns true when
     * that result completes its sign-in.
     */
    @Override 
    protected void onActivityResult(int requestCode,
            int resultCode, 
            Intent data){
		if(requestCode == REQUEST_EDIT_SCHEDULE){
			mScheduleActivated = AppSharedPrefs.getBackupScheduleActivated(this);
	        mEditBackupSchedulePref.setChecked(mScheduleActivated);
		}else{
			if(mCloudHelper!=null)
			{
				if(mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, data))
				{
					onEndAuthentication();
				}
			}
		}
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back must be pressed twice within two seconds to leave
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Time curTime = new Time();
    		curTime.setToNow();
    		// Example: a press at 10.0 s, more than 2000 ms after lastTime, records 10.0 s, shows
    		// the hint and consumes the key. A press at 11.5 s differs by 1500 ms, so it reaches
    		// super and onBackPressed. A press at 14.0 s differs by 4000 ms and shows the hint
    		// again.
    		if((curTime.toMillis(true)-lastTime.toMillis(true))>2000)
    		{
    			lastTime.setToNow();
    			
    			String tempString = getString(R.string.press_back_more);
    		    Toast.makeText(this, tempString, Toast.LENGTH_SHORT).show();
    		    return true;
    		}
    	}
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes as usual, then on API levels above 33, that is 34 and later, also broadcasts
     * MainActivity.BROADCAST_EXIT.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (android.os.Build.VERSION.SDK_INT > 33) {
            Intent exitIntent = new Intent(MainActivity.BROADCAST_EXIT);
            sendBroadcast(exitIntent);
        }
    }
}
