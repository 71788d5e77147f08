/*
 * Finds the installed apps that can handle adding a contact, reduces them to one entry per package
 * with Google Contacts first, and offers them in an alert dialog list. The constructor takes that
 * list once, and the dialog, its adapter and the click callback all read the same snapshot, so a
 * tapped position maps straight to the ResolveInfo shown there. The static helpers query the
 * package manager afresh on each call.
 */
package com.quasavo.sacontacts.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactAppSelector {
    private List<ResolveInfo> mResolveInfos;
    private Context mContext;

    public ContactAppSelector(Context context) {
        this.mContext = context;
        mResolveInfos = getResolveInfos(context);
    }

    /**
     * Queries activities for the contacts insert action with the contacts content type, keeping
     * only default matches. The first activity seen for each package wins, and Google Contacts, if
     * present, moves to index 0 while the others keep their relative order: for example A, B, A2,
     * G becomes G, A, B.
     */
    public static List<ResolveInfo> getResolveInfos(Context context) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> contactApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        List<ResolveInfo> uniqueApps = new ArrayList<>();
        // Add unique apps
        Set<String> packages = new HashSet<>();
        for (ResolveInfo resolveInfo : contactApps) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!packages.contains(packageName)) {
                packages.add(packageName);
                uniqueApps.add(resolveInfo);
            }
        }

        // Move Google Contacts on top if available
        for (int i = 0; i < uniqueApps.size(); i++) {
            ResolveInfo ri = uniqueApps.get(i);
            if ("com.google.android.contacts".equals(ri.activityInfo.packageName)) {
                uniqueApps.remove(i);
                uniqueApps.add(0, ri);
                // Stopping after the move is enough, since deduplication leaves at most one entry
                // for that package.
                break;
            }
        }

        return uniqueApps;
    }

    /**
     * Runs a fresh query and returns the first entry whose application package equals, ignoring
     * case, the stored default contacts package from Prefs, or null when none does.
     */
    public static ResolveInfo getResolveInfoByPackageName(Context context, String packageName) {
        List<ResolveInfo> infos = getResolveInfos(context);
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                if (infos.get(i).activityInfo.applicationInfo.packageName.compareToIgnoreCase(Prefs.getDefaultContactsPackage()) == 0) {
                    return infos.get(i);
                }
            }
        }
        return null;
    }

    public void showAppSelector(final String title, final OnContactAppSelectorListener listener) {
        // The adapter wraps mResolveInfos itself, so the which index passed to the click handler
        // is a position in that same list.
        AppSelectorAdapter adapter = new AppSelectorAdapter(mContext, mResolveInfos);
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a selection is reported; closing the dialog any other way calls no
                        // listener method.
                        listener.onContactAppSelectorClick(mResolveInfos.get(which));
                    }
                })
                .show();

    }

    public class AppSelectorAdapter extends ArrayAdapter<ResolveInfo> {
        public AppSelectorAdapter(@NonNull Context context, List<ResolveInfo> apps) {
            super(context, 0, apps);
        }

        @NonNull
        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup parent) {
            // A row is inflated only when no recycled view is offered, but the icon and label for
            // position i are rebound from the package manager on every call.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_app_selector, parent, false);
            }

            ResolveInfo app = getItem(i);
            ImageView icon = view.findViewById(R.id.app_icon);
            TextView label = view.findViewById(R.id.app_name);

            if (app != null) {
                ApplicationInfo appInfo = app.activityInfo.applicationInfo;
                icon.setImageDrawable(getContext().getPackageManager().getApplicationIcon(appInfo));
                label.setText(getContext().getPackageManager().getApplicationLabel(appInfo).toString());
            }

            return view;
        }
    }

    public interface OnContactAppSelectorListener {
        void onContactAppSelectorClick(ResolveInfo contactApp);
    }
}
