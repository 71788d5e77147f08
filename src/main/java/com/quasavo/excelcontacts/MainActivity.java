/*
 * Hosts the app's tab screen with export, import and settings tabs, each launched from an Intent,
 * and routes files opened or shared into the app to the import tab. onCreate fills default
 * preferences, builds the tabs, copies any incoming file to a cache folder and passes its path in
 * the import tab's Intent. It then checks permissions and registers a receiver that finishes the
 * activity on the exit broadcast. Subclasses supply onPermissionRequestCallBack, reached directly
 * on older systems or after the permission request flow. Back must be pressed twice within two
 * seconds to leave.
 */
package com.quasavo.excelcontacts;

import android.Manifest;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MainActivity extends TabActivity{
    public static final String TAG = "MainActivity";
    /**
     * Switched to the Lite name in onCreate and onResume when isLite() is true; being static, the
     * change is visible app-wide.
     */
    public static String appNameEn = "ExcelContacts";
    public static String appVersion = "2.8.23";
    /**
     * Action of the broadcast that makes this activity finish through exitReceiver.
     */
    public static String BROADCAST_EXIT = "com.quasavo.excelcontacts.exit";
    /**
     * Lets onRequestPermissionsResult recognise replies to the requests made in onCreateWrapper.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS=124;
    /**
     * Time of the last Back press that showed the exit hint; onKeyDown compares against it.
     */
    private Time lastTime;

    TabHost mTabHost;
    private BroadcastReceiver exitReceiver;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Window features must be requested before setContentView below.
       requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Runs before setContentView, so whatever it changes is in place before the layout is
        // inflated.
        if(CommonUtil.forcedLanguage != null){
             CommonUtil.changeLanguage(this, CommonUtil.forcedLanguage);
        }
        lastTime = new Time();

        setContentView(R.layout.main);
        if(isLite() == true){
            appNameEn = "ExcelContactsLite";
        }

        if(isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Empty or missing preferences get defaults: the current language, and "/" as the Google
        // Drive, Dropbox and Box default folders.
        String language = AppSharedPrefs.getLanguage (this);
        Log.d("ExcelContacts", "language=" + language);
        if(language == null || language.length() == 0){
            AppSharedPrefs.setLanguage (this, CommonUtil.getCurrentLanguage());
        }
        String defaultFolder = AppSharedPrefs.getGoogleDriveDefaultFolder (this);
        if(defaultFolder == null || defaultFolder.length() == 0){
            AppSharedPrefs.setGoogleDriveDefaultFolder (this, "/");
        }
        defaultFolder = AppSharedPrefs.getDropboxDefaultFolder (this);
        if(defaultFolder == null || defaultFolder.length() == 0){
            AppSharedPrefs.setDropboxDefaultFolder (this, "/");
        }
        defaultFolder = AppSharedPrefs.getBoxDefaultFolder (this);
        if(defaultFolder == null || defaultFolder.length() == 0){
            AppSharedPrefs.setBoxDefaultFolder (this, "/");
        }

        // The activity TabHost
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);

        // A TabHost found by id needs setup() before tabs can be added.
        mTabHost.setup();

        Intent intent = null;  // Reusable Intent for each tab


        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ExportActivity.class);
        addTab("export", this.getString(R.string.tab_export), R.drawable.tab_export, intent);

        intent = new Intent().setClass(this, ImportActivity.class);
        addTab("import", this.getString(R.string.tab_import), R.drawable.tab_import, intent);

        // At this point intent still refers to the import tab's Intent, so an incoming file's path
        // is attached to it as importedFilePath before intent is reused for the settings tab.
        Intent imputInten = this.getIntent();
        String action = imputInten.getAction();

        String type = imputInten.getType();
        Uri uri = null;

        // ACTION_VIEW: a URI with a display name is copied to cache; without one, the URI's path
        // is used directly as a file path.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            uri = getIntent().getData();
            String contentName;
            if(uri != null){
                contentName = getContentName(getContentResolver(), uri);
                if(contentName == null){
                    File file = new File(getIntent().getData().getPath());
                    String path = file.getAbsolutePath();
                    intent.putExtra("importedFilePath",path);
                }else{
                    String filePath = getAttachment(uri,contentName);
                    if(filePath != null){
                        intent.putExtra("importedFilePath",filePath);
                    }

                }
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            // ACTION_SEND: the name comes from the provider for content URIs or from the last path
            // segment for file URIs; other schemes give no name and nothing is attached.
            Uri eventUri = (Uri)imputInten.getParcelableExtra(Intent.EXTRA_STREAM);
            uri = eventUri;
            if (eventUri != null) {
                Log.d(TAG, "uri=" + eventUri.toString());
                String name = null;
                if(eventUri.getScheme().toString().compareTo("content") == 0){
                    name = getContentName(getContentResolver(), eventUri);
                }else if(eventUri.getScheme().compareTo("file") == 0){
                    name = eventUri.getLastPathSegment().toString();
                }
                if(name != null){
                    Log.d(TAG, "fileName=" + name);
                    String filePath = getAttachment(eventUri,name);
                    if(filePath != null){
                        Log.d(TAG, "filePath=" + filePath);
                        intent.putExtra("importedFilePath",filePath);
                    }
                }
            }
        }
        intent = new Intent(this, AppPreferencesActivity.class);
        addTab("tab_setting", this.getString(R.string.tab_setting), R.drawable.tab_setting, intent);

        // Any incoming URI, even one whose copy failed, opens the import tab (index 1); otherwise
        // the export tab (index 0) is shown.
        if(uri != null){
            mTabHost.setCurrentTab(1);
        }else{
            mTabHost.setCurrentTab(0);
        }

        // From Android 6.0 runtime permissions are checked first; earlier versions go straight to
        // the subclass callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onCreateWrapper();
        }else{
            onPermissionRequestCallBack();
        }

        // Finishes the activity when the exit broadcast arrives; on Android 8.0 and later it is
        // registered with the exported flag.
        exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(exitReceiver, new IntentFilter(BROADCAST_EXIT),Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(exitReceiver, new IntentFilter(BROADCAST_EXIT));
        }
    }

    /**
     * Inflates a custom indicator with title and icon, laid out against the tab widget as parent
     * but not attached, and binds the tab to the given Intent.
     */
    private void addTab(String tag, String title, int imageIndicatorId, Intent intent) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);

        LayoutInflater inflater = LayoutInflater.from( this );
        final View tabIndicatior =  inflater.inflate(R.layout.tab_indicator,
                getTabWidget(), // tab widget is the parent
                false); // don't attach to the parent

        final TextView tv = (TextView) tabIndicatior.findViewById(R.id.tabtitle);
        tv.setText(title);
        final ImageView icon = (ImageView) tabIndicatior.findViewById(R.id.tabicon);
        icon.setImageResource( imageIndicatorId);

        spec.setIndicator(tabIndicatior);

        spec.setContent(intent);
        mTabHost.addTab(spec);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isLite() == true){
            appNameEn = "ExcelContactsLite";
        }
        // The tabname extra is removed after reading so a later resume does not switch tabs again.
        // import selects tab 1; schedule sets the shared gotoViewSchedule flag and selects tab 2,
        // the settings tab; other values are ignored.
        Bundle bundle = getIntent().getExtras();
        String tab = null;
        if(bundle != null){
            tab = bundle.getString("tabname");
            getIntent().removeExtra("tabname");
        }
        if(tab != null){
            if(tab.equalsIgnoreCase("import")){
                mTabHost.setCurrentTab(1);
            }else if(tab.equalsIgnoreCase("schedule")){
                CommonUtil.gotoViewSchedule = true;
                mTabHost.setCurrentTab(2);
            }
        }
    }

    public boolean isLite(){
        return CommonUtil.isLite(this);
    }

    /**
     * Queries DISPLAY_NAME and reads the first row; returns null when there is no cursor, no row
     * or no such column, or when the query throws.
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        try {
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            } else {
                if (cursor.getCount() == 0) {
                    return null;
                }
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                } else {
                    return null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Copies the stream behind the URI into an excelcontacts.tmp folder under the external cache,
     * or the internal cache when external storage is unavailable or read-only, and returns the
     * copy's absolute path, or null on a file or I/O error.
     */
    public String getAttachment(Uri uri, String fileName){
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            File homeDirectory = null;
            if(CommonUtil.isExternalStorageAvailable() && (!CommonUtil.isExternalStorageReadOnly())){
                homeDirectory = getExternalCacheDir();
            }else{
                homeDirectory = this.getCacheDir();
            }
            File tempDir = new File(homeDirectory,"excelcontacts.tmp/");
            // Files from an earlier copy are deleted first, so old attachments do not pile up in
            // the folder.
            tempDir.mkdirs();
            if(tempDir.listFiles() != null){
                File [] files = tempDir.listFiles();
                for(File file: files){
                    file.delete();
                }
            }
            // Keep only the last path component so the copy stays inside tempDir
            File outputFile = new File(tempDir,new File(fileName).getName());
            OutputStream output = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024]; // Adjust if you want
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            output.close();
            return outputFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Estimates the diagonal in inches from pixel counts and physical dpi; e.g. 1080 by 1920
     * pixels at 400 dpi gives 2.7 and 4.8 inches, a diagonal of about 5.5, so not a tablet. Any
     * error yields false.
     */
    public boolean isTablet(Context context) {
        try{
            // Compute screen size
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float screenWidth  = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) +
                    Math.pow(screenHeight, 2));
            // Tablet devices should have a screen size of at least 6 inches
            return size >= 6;
        }catch(Throwable t){
            return false;
        }
    }

    /**
     * Called by this class directly before Android 6.0, when no permission is missing, and after
     * every permission reply.
     */
    public abstract void onPermissionRequestCallBack();

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is
     * missing and the system says no rationale should be shown; a granted permission, or one
     * needing a rationale, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * Cancel has no listener, so it only closes the dialog and no permissions are requested.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }
    /**
     * Lists missing permissions (notifications from Android 13, otherwise external storage read
     * and write, plus contacts read and write in both cases) and collects a message for each one
     * that addPermission returned false for.
     */
    private void onCreateWrapper(){
        List<String> msgList = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!addPermission(permissionsList, Manifest.permission.POST_NOTIFICATIONS))
                msgList.add(getString(R.string.title_permission_post_notification));
        }else {
            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                msgList.add(getString(R.string.title_permission_write_external_storage));
            if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                msgList.add(getString(R.string.title_permission_read_external_storage));
        }
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            msgList.add(getString(R.string.title_permission_read_contact));
        if (!addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS))
            msgList.add(getString(R.string.title_permission_write_contact));

        // With messages, the joined list goes into the grant_access text and the request waits for
        // OK; otherwise the missing permissions are requested at once; with none missing the
        // subclass callback runs now.
        if (permissionsList.size() > 0) {
            if (msgList.size() > 0) {
                String message = msgList.get(0);
                for (int i = 1; i < msgList.size(); i++) {
                    message = message + "\n" + msgList.get(i);
                }
                // Need Rationale
                showMessageOKCancel(String.format(getString(R.string.grant_access), message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

                            }
                        });
                return;
            }

            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }else{
            onPermissionRequestCallBack();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Entries default to 0, which equals PERMISSION_GRANTED, so a permission absent from the
        // reply counts as granted; storage entries are only checked below Android 13.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        // Initial
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        }
        perms.put(Manifest.permission.READ_CONTACTS, 0);
        perms.put(Manifest.permission.WRITE_CONTACTS, 0);
        // Fill with results
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);
        // The Lite and full branches apply the same checks; any denied permission shows a short
        // toast, and the subclass callback runs afterwards whether or not all were granted.
        if (isLite() == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }else{
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
        onPermissionRequestCallBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Time now = new Time();
            now.setToNow();
            // A second Back within 2000 ms goes to the default handling; otherwise the press is
            // consumed, its time recorded and a hint shown.
            if(now.toMillis(true) - lastTime.toMillis(true) <= 2000){
                return super.onKeyDown(keyCode, event);
            }else{
                lastTime.setToNow();
                Toast.makeText(this,getString(R.string.press_back_more),Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
