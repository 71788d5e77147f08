/*
 * Launches MainActivity through its launcher intent under Robolectric and moves along the bottom
 * navigation from the home tab to search and settings, checking what the screen shows at each
 * stop. Steps whose views appear later are passed to Wait.until with a description and a
 * condition.
 */
package com.quasavo.sacontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeThenSearchAndSettings() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through create, start and resume, so its views and navigation
        // exist; the try block closes the controller afterwards.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity activity = controller.get();
            NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment_activity_main);
            assertEquals(R.id.navigation_home, nav.getCurrentDestination().getId());
            // The action bar title is expected to follow the current destination's label.
            assertEquals(nav.getCurrentDestination().getLabel().toString(), activity.getSupportActionBar().getTitle().toString());

            BottomNavigationView bottom = activity.findViewById(R.id.nav_view);
            Menu tabs = bottom.getMenu();
            assertEquals(3, tabs.size());

            // a new database holds no books: the list offers to create the phone contacts copy
            Wait.until("the create phone contacts copy row", () -> activity.findViewById(R.id.btn_copy) != null);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_copy).getVisibility());

            // Selecting a menu item navigates, so the test waits for the destination to change
            // before it reads that screen's views.
            bottom.setSelectedItemId(R.id.navigation_search);
            Wait.until("the search tab", () -> nav.getCurrentDestination().getId() == R.id.navigation_search);
            assertNotNull(activity.findViewById(R.id.search_edit));

            bottom.setSelectedItemId(R.id.navigation_settings);
            // The settings list counts as ready only once the destination is settings and the
            // list's adapter holds at least one row.
            Wait.until("the settings rows", () -> {
                RecyclerView rows = activity.findViewById(R.id.recycler_view);
                return nav.getCurrentDestination().getId() == R.id.navigation_settings
                        && rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
            });
        }
    }
}
