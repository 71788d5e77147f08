/*
 * Stands in for the cloud drives around the app: starts the Dropbox, Google Drive and Box server stand-ins on
 * this machine (loopback, ports the system picks), points the SDKs at them through the system properties the
 * helpers read (dropbox.api.url, google.drive.api.url, box.api.url) and plays the user's part in each sign-in:
 * Dropbox's browser sign-in (AuthActivity's web flow with its PKCE code) and Google's account chooser (which
 * adds the Google account to the phone if it is missing). Box's sign-in stand-in in the Box SDK stand-in needs no user. The start and the
 * tests call install(); Google Drive also needs the token stand-in GoogleAuthStandIn (robolectric.properties).
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;
import com.quasavo.sacontacts.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public final class CloudStandIns {
    public static final String DROPBOX_ACCOUNT = DropboxServerStandIn.ACCOUNT_EMAIL;
    public static final String BOX_ACCOUNT = BoxServerStandIn.ACCOUNT_LOGIN;
    public static final String GOOGLE_ACCOUNT = "drive.user@example.com";

    private static DropboxServerStandIn dropbox;
    private static GoogleDriveServerStandIn googleDrive;
    private static BoxServerStandIn box;

    private CloudStandIns() {
    }

    /** Starts the servers (once per JVM) with empty drives and points the SDKs at them. */
    public static synchronized void install() {
        try {
            if (dropbox == null) {
                File home = Files.createTempDirectory("cloud-drives").toFile();
                home.deleteOnExit();
                dropbox = new DropboxServerStandIn(new File(home, "dropbox"));
                googleDrive = new GoogleDriveServerStandIn(new File(home, "googledrive"));
                box = new BoxServerStandIn(new File(home, "box"));
            } else {
                dropbox.clear();
                googleDrive.clear();
                box.clear();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the cloud server stand-ins", e);
        }
        System.setProperty("dropbox.api.url", dropbox.baseUrl());
        System.setProperty("google.drive.api.url", googleDrive.baseUrl() + "/");
        System.setProperty("box.api.url", box.baseUrl());
    }

    /** Points the SDKs back at their own hosts; the servers keep running for the next install(). */
    public static void uninstall() {
        System.clearProperty("dropbox.api.url");
        System.clearProperty("google.drive.api.url");
        System.clearProperty("box.api.url");
    }

    /** The folders holding each drive's files (Dropbox: the app folder). */
    public static File dropboxFolder() {
        return dropbox.root;
    }

    public static File googleDriveFolder() {
        return googleDrive.root;
    }

    public static File boxFolder() {
        return box.root;
    }

    /**
     * Plays the browser after the app started Dropbox's sign-in from the activity of app: runs the SDK's
     * AuthActivity, approves the sign-in page it opens and returns to it with a code, which AuthActivity trades
     * for tokens at the server; then the app's activity resumes, where the helper ends the sign-in.
     */
    public static void signInToDropbox(ActivityController<? extends Activity> app) {
        Application application = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(application).getNextStartedActivity();
        if (start == null || start.getComponent() == null
                || !start.getComponent().getClassName().equals(AuthActivity.class.getName())) {
            throw new IllegalStateException("The app did not start Dropbox's sign-in: " + start);
        }
        app.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(application).getNextStartedActivity();
        if (page == null || page.getData() == null) {
            throw new IllegalStateException("Dropbox's sign-in opened no page: " + page);
        }
        Uri pageUri = page.getData();
        Uri back = new Uri.Builder().scheme("db-" + pageUri.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2code:")
                .appendQueryParameter("oauth_token_secret", "stand-in-code")
                .appendQueryParameter("uid", "12345")
                .appendQueryParameter("state", pageUri.getQueryParameter("state"))
                .build();
        auth.newIntent(new Intent(Intent.ACTION_VIEW, back));
        auth.pause().stop().destroy();
        app.resume();
    }

    /** Plays Google's account chooser that the activity started: the user picks the phone's Google account. */
    public static void chooseGoogleAccount(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        if (chooser == null) {
            throw new IllegalStateException("No account chooser was started");
        }
        // the user adds the Google account in the chooser if the phone does not have it yet
        AccountManager accounts = AccountManager.get(activity);
        if (!Arrays.asList(accounts.getAccountsByType("com.google")).contains(new Account(GOOGLE_ACCOUNT, "com.google"))) {
            // The account is added at once with no sign-in, whereas Google's own chooser has the
            // user sign in before the account is added.
            shadowOf(accounts).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        }
        Intent picked = new Intent();
        picked.putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE_ACCOUNT);
        picked.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, picked);
    }

    /** Leaves the app linked to the Dropbox stand-in as a finished sign-in does (tokens and name in Prefs). */
    public static void linkDropbox(Context context) {
        String[] tokens = dropbox.issueTokens();
        Prefs.setDropboxAccessToken(context, tokens[0]);
        Prefs.setDropboxRefreshToken(context, tokens[1]);
        Prefs.setDropboxExpiresAt(context, System.currentTimeMillis() + 4 * 3600 * 1000L);
        Prefs.setDropboxAccountName(context, DROPBOX_ACCOUNT);
    }
}
