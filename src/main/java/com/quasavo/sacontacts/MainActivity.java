/*
 * Hosts the three bottom-navigation screens and turns incoming VIEW and SEND intents into file
 * imports. onCreate follows a fixed order. It wires the toolbar, NavController and bottom bar,
 * runs app initialisation and raises the phone-contacts sync flag. It then registers the import
 * result launcher and only afterwards calls handleIntent, because importFromFile launches through
 * that launcher. mCurrentNavItemId is the shared state: the bottom-bar listener, onBackPressed and
 * restored instance state write it, and onPrepareOptionsMenu reads it to choose a menu. Shared or
 * opened files are copied into a cache folder before ImportOtherFileActivity starts, and a
 * data_changed result posts a ContactSourcesUpdateEvent.
 */
package com.quasavo.sacontacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.common.events.EventBus;
import com.quasavo.sacontacts.common.events.Events;
import com.quasavo.sacontacts.databinding.ActivityMainBinding;
import com.quasavo.sacontacts.ui.contactimport.ImportOtherFileActivity;
import com.quasavo.sacontacts.ui.contactsources.ContactSourcesFragment;
import com.quasavo.sacontacts.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BaseActivity {

    private ActivityMainBinding mBinding;
    private AppBarConfiguration mAppBarConfiguration;
    private MainViewModel mViewModel;
    /**
     * Assigned in onCreate before handleIntent runs. Any launch through it ends in the callback
     * registered there.
     */
    public ActivityResultLauncher<Intent> requestImportFromFileLauncher;
    /**
     * Tracks which of the three top-level destinations is showing. It picks the options menu and
     * the back behaviour, and it survives recreation under the key currentNavItemId.
     */
    private int mCurrentNavItemId = R.id.navigation_home;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(MainViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);

        BottomNavigationView navView = mBinding.navView;
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_search, R.id.navigation_settings
        ).build();
        // The NavController belongs to the nav host fragment inflated from the layout, so this
        // lookup must come after setContentView.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        appInit();

        // This runs on every creation of the activity, including recreation, so the phone contacts
        // are marked for sync each time.
        Prefs.setNeedSyncPhoneContacts(true);

        // Replaces the item listener that setupWithNavController installed. It records the tab and
        // rebuilds the menu before navigating. It returns false for any other item, so the bar
        // does not select that item.
        navView.setOnItemSelectedListener(menuItem -> {
            // Single-top stops a repeated tap on the current tab from stacking a second copy of
            // that destination.
            NavOptions navOptions = new NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .build();
            int menuId = menuItem.getItemId();
            if (menuId == R.id.navigation_home ||
                    menuId == R.id.navigation_search ||
                    menuId == R.id.navigation_settings) {
                mCurrentNavItemId = menuId;
                // Makes the framework call onPrepareOptionsMenu again, which swaps in the menu for
                // the newly chosen tab.
                invalidateOptionsMenu();
                navController.navigate(menuId, null, navOptions);
            } else  {
                return false;
            }
            return true;
        });

        // On recreation the saved tab replaces the home default, so the toolbar menu matches the
        // restored destination.
        if (savedInstanceState != null) {
            mCurrentNavItemId = savedInstanceState.getInt("currentNavItemId", R.id.navigation_home);
        }

        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts. Only RESULT_OK with a true data_changed extra posts the update event; a cancel,
        // null data or false flag posts nothing.
        requestImportFromFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getBooleanExtra("data_changed", false)) {
                            EventBus.getInstance().postEvent(new Events.ContactSourcesUpdateEvent());
                        }
                    }
                });
        handleIntent();

        // The purchase check runs only while the stored flag is false. A false result leaves the
        // flag unchanged, so the check repeats on the next creation.
        if (!Prefs.getSuccessUpgradeToPro(this)) {
            boolean purchasedPro = Globals.hasPurchasedPro(this);
            LogUtil.d("TAG0615", "purchasedPro = " + purchasedPro);
            if (purchasedPro) {
                Prefs.setSuccessUpgradeToPro(this, true);
            }
        }
    }

    public void appInit() {
        SAContactsApplication.getInstance().appInit();
        LogUtil.d("MainActivity", "应用初始化完成");
    }

    public void hideToolbar() {
        mBinding.toolbar.setVisibility(View.GONE);
    }

    public void showToolbar() {
        mBinding.toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or the restored tab falls back to
        // home.
        outState.putInt("currentNavItemId", mCurrentNavItemId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears what onCreateOptionsMenu or an earlier call inflated, so menus never pile up. An
        // id matching none of the three tabs leaves the menu empty.
        menu.clear();
        if (mCurrentNavItemId == R.id.navigation_home) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        } else if (mCurrentNavItemId == R.id.navigation_search) {
            getMenuInflater().inflate(R.menu.menu_search, menu);
        } else if (mCurrentNavItemId == R.id.navigation_settings) {
            getMenuInflater().inflate(R.menu.menu_settings, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first start.
        getViewModel().deleteVirtualRawContactAsync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The add action goes to the fragment now on screen. It does nothing unless that is a
        // ContactSourcesFragment, yet the item is still reported as handled.
        if (item.getItemId() == R.id.action_add) {
            Fragment navHost = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
            if (navHost != null) {
                // The nav host's primary navigation fragment is the destination currently
                // displayed.
                Fragment navFragment = navHost.getChildFragmentManager().getPrimaryNavigationFragment();
                if (navFragment instanceof ContactSourcesFragment) {
                    ((ContactSourcesFragment) navFragment).onClickAddContactSource();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void importFromFile(File path) {
        // The import screen receives an absolute file path, not a Uri, so content Uris must be
        // copied to a file first.
        Intent importOtherFileIntent = ImportOtherFileActivity.createIntent(this, path.getAbsolutePath());
        requestImportFromFileLauncher.launch(importOtherFileIntent);
    }

    /**
     * ACTION_VIEW carries the Uri as intent data. If a display name can be queried, the content is
     * copied to cache; otherwise the Uri's path is used directly, so a Uri with path /sdcard/a.vcf
     * imports /sdcard/a.vcf. ACTION_SEND carries it in EXTRA_STREAM. Content Uris are named by
     * query and file Uris by last path segment. Any other scheme, or a null name, imports nothing.
     * Both branches need a non-null MIME type.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_VIEW.equals(action) && type != null && getIntent().getData() != null) {
            String filename = getContentName(getContentResolver(), getIntent().getData());
            if (filename == null) {
                // The path is already in the intent.
                importFromFile(new File(getIntent().getData().getPath()));
            } else {
                //Copy the file to our cache directory
                String filepath = getAttachment(getIntent().getData(), filename);
                if (filepath != null) {
                    importFromFile(new File(filepath));
                }
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                String filename = null;
                if (uri.getScheme().compareTo("content") == 0) {
                    filename = getContentName(getContentResolver(), uri);
                } else if (uri.getScheme().compareTo("file") == 0) {
                    filename = uri.getLastPathSegment();
                }

                // Without a name there is nothing to build the cache file from, so the share is
                // ignored.
                if (filename != null) {
                    // Copy the file to our cache directory
                    String filepath = getAttachment(uri, filename);
                    if (filepath != null) {
                        importFromFile(new File(filepath));
                    }
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Lets the up arrow pop within the nav graph. At a top-level destination navigateUp
        // returns false, and the call falls back to the activity.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        // Back from home closes the activity outright, and back from search or settings returns to
        // home with the home menu. Only an unrecognised id gets the default back behaviour.
        if (mCurrentNavItemId == R.id.navigation_home) {
            finish();
        } else if (mCurrentNavItemId == R.id.navigation_search ||
                mCurrentNavItemId == R.id.navigation_settings) {
            mCurrentNavItemId = R.id.navigation_home;
            invalidateOptionsMenu();
            navController.navigate(R.id.navigation_home);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Attempts to retrieve the display name for a content: Uri, by querying
     * the MediaStore display name column
     *
     * @param resolver - The ContentResolver that resolves the URI to a file
     * @param uri      - The Url or content: intent
     * @return String - the RAW filename
     */
    private static String getContentName(ContentResolver resolver, Uri uri) {
        try {
            // Only the display-name column is requested. A null cursor, an empty cursor or a
            // missing column gives null. Any exception, for instance from a Uri the resolver
            // cannot query, is printed and also gives null.
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            // Only the first row's name is used, whatever the row count.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

            if (columnIndex >= 0) {
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Opens and writes out an attachment to cache
     *
     * @param uri      - The Content: Uri for the file
     * @param filename - The Filename
     * @return String - The path to the file
     */
    private String getAttachment(Uri uri, String filename) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);

            // A fixed folder under the app cache is created if missing and emptied of files before
            // each copy, so it holds only the latest import copy.
            File tmpPath = new File(getCacheDir(), "sacontacts.tmp/");
            tmpPath.mkdirs();
            File[] files = tmpPath.listFiles();
            if (files != null) {
                for (File file : tmpPath.listFiles()) file.delete();
            }

            // Keep only the last path component so the copy stays inside the cache folder
            String name = new File(filename).getName();
            // The import picks the vCard parser only by a lowercase ".vcf" name, so a vCard named
            // otherwise gets that extension.
            if (getIntent().getType().equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf"))
                    && !name.endsWith(".vcf")) {
                // For example, a vCard shared as export becomes export.vcf. A vCard named
                // export.VCF becomes export.VCF.vcf, since endsWith is case-sensitive.
                name = name + ".vcf";
            }
            File tempFile = new File(tmpPath, name);

            FileOutputStream out = new FileOutputStream(tempFile);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream; a zero-length read
            // also ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();

            // Callers pass this absolute path to importFromFile. A failure to open, create or
            // write is printed and yields null, which both callers treat as nothing to import.
            return tempFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
