/*
 * Tests the Apps screen opened from Settings under Robolectric. They cover how the app list splits
 * into selected and other sections; the mode drop-down's placement, width, checked entry and saved
 * pick; and how CenterSnapHelper centres rows. Each test installs three launcher apps, drives the
 * app through AppDriver taps, then checks the visible texts and the saved preferences.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joevpn.app.AppsActivity;
import com.joevpn.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * The default preferences of the test application, used to seed and read selected_apps and
     * applist_type.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void stopFollowing() {
        AppDriver.follow = false;
    }

    /** Installs Zeta, alpha and Mid, each with a launcher activity, and opens Settings, Apps. */
    private static AppsActivity openApps() {
        // Mixed-case names show that the list sorts ignoring case: alpha, then the app's own
        // entry, then Mid and Zeta.
        for (String name : new String[] {"Zeta", "alpha", "Mid"}) {
            ApplicationInfo app = new ApplicationInfo();
            app.packageName = "org.example." + name.toLowerCase();
            app.nonLocalizedLabel = name;
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = app.packageName;
            pkg.applicationInfo = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = app.packageName;
            launcher.activityInfo.name = app.packageName + ".Main";
            launcher.activityInfo.applicationInfo = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
        AppDriver.follow = true;
        AppDriver.launch();
        // tap takes either a view id name, as here, or a shown text, as with Apps next.
        AppDriver.tap("open_settings");
        AppDriver.tap("Apps");
        return (AppsActivity) AppDriver.topActivity();
    }

    private static List<String> texts(View v, List<String> out) {
        // Walks the tree depth first in child order and keeps only shown, non-empty texts, so
        // headers and names come out in view-tree order and empty labels are skipped.
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> rows(AppsActivity apps) {
        return texts(apps.findViewById(R.id.apps_list), new ArrayList<>());
    }

    private static void back() {
        // Finishing the top activity and running AppDriver.pass(1) brings Settings back before the
        // caller checks it.
        AppDriver.topActivity().finish();
        AppDriver.pass(1);
    }

    private static boolean settingsShow(String text) {
        return texts(AppDriver.topWindow(), new ArrayList<>()).contains(text);
    }

    @Test
    public void appsListInSectionsAndTapsToggleTheSavedSelection() {
        prefs.edit().putStringSet("selected_apps", Set.of("org.example.mid")).commit();
        AppsActivity apps = openApps();
        // Mid is seeded, so Selected counts 1 and Other holds the remaining three, sorted ignoring
        // case.
        assertEquals(Arrays.asList("Selected apps  ·  1", "Mid", "Other apps  ·  3", "alpha", "JoeVPN", "Zeta"), rows(apps));

        // A tap moves Zeta to Selected, sorted after Mid, and saves its package.
        AppDriver.tap("Zeta");
        assertEquals(Arrays.asList("Selected apps  ·  2", "Mid", "Zeta", "Other apps  ·  2", "alpha", "JoeVPN"), rows(apps));
        assertEquals(Set.of("org.example.mid", "org.example.zeta"), prefs.getStringSet("selected_apps", null));
        AppDriver.tap("Zeta");
        AppDriver.tap("Mid");
        // With nothing selected, the Selected header stays but drops its count, and all four apps
        // sit under Other.
        assertEquals(Arrays.asList("Selected apps", "Other apps  ·  4", "alpha", "JoeVPN", "Mid", "Zeta"), rows(apps));
        // The key holds an empty set rather than being removed.
        assertEquals(Set.of(), prefs.getStringSet("selected_apps", null));

        AppDriver.tap("alpha");
        back();
        assertTrue(settingsShow("1 app selected"));
    }

    @Test
    public void modeSelectorDropsDownUnderItWithTheModeCheckedAndSavesThePick() {
        prefs.edit().putStringSet("selected_apps", Set.of("org.example.mid")).commit();
        AppsActivity apps = openApps();
        CompatSpinner spinner = apps.findViewById(R.id.apps_mode);
        DropdownPopup dropdown = (DropdownPopup) spinner.popup;
        AppDriver.tap("apps_mode");
        assertTrue(dropdown.popup.isShowing());
        assertEquals(0, dropdown.listView.getCheckedItemPosition());
        int[] at = new int[2];
        spinner.getLocationInWindow(at);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) AppDriver.topWindow().getLayoutParams();
        // The drop-down window's y equals the spinner's top in the window plus its height, so the
        // list opens right under the spinner.
        assertEquals(at[1] + spinner.getHeight(), window.y);

        AppDriver.tap("Off: every app uses the VPN");
        // Picking that entry saves disable; reopening the drop-down then checks position 1.
        assertEquals("disable", prefs.getString("applist_type", null));
        AppDriver.tap("apps_mode");
        assertEquals(1, dropdown.listView.getCheckedItemPosition());
        dropdown.popup.dismiss();
        back();
        // Though Mid is still in selected_apps, the off mode makes Settings report no apps.
        assertTrue(settingsShow("No apps selected"));
    }

    @Test
    public void dropDownWidthIsCappedAtTheScreenOrMatchesTheSpinnerAndMirrorsInRtl() {
        AppsActivity apps = openApps();
        CompatSpinner spinner = apps.findViewById(R.id.apps_mode);
        DropdownPopup dropdown = (DropdownPopup) spinner.popup;
        int inner = spinner.getWidth() - spinner.getPaddingLeft() - spinner.getPaddingRight();
        spinner.performClick();
        assertEquals(inner, dropdown.dropDownWidth);
        assertEquals(spinner.getPaddingLeft(), dropdown.dropDownHorizontalOffset);

        // A single 2000-character entry measures wider than the display, so the width is capped at
        // widthPixels.
        spinner.setAdapter(new ArrayAdapter<>(apps, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"W".repeat(2000)}));
        spinner.performClick();
        assertEquals(apps.getResources().getDisplayMetrics().widthPixels, dropdown.dropDownWidth);

        // popupWidth -1 brings back the inner width despite the wide entry.
        spinner.popupWidth = -1;
        spinner.performClick();
        assertEquals(inner, dropdown.dropDownWidth);

        // With width 100 in right-to-left layout, the list's right edge sits on the right padding:
        // offset = width - paddingRight - 100.
        spinner.popupWidth = 100;
        spinner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        AppDriver.idle();
        spinner.performClick();
        assertEquals(spinner.getWidth() - spinner.getPaddingRight() - 100, dropdown.dropDownHorizontalOffset);
    }

    @Test
    public void centerSnapHelperCentresTheNearestRowOnceAScrollSettles() {
        AppsActivity apps = openApps();
        RecyclerView list = apps.findViewById(R.id.apps_list);
        CenterSnapHelper snap = new CenterSnapHelper();
        snap.mRecyclerView = list;
        int centre = list.getHeight() / 2;
        View mid = list.getChildAt(3);
        View next = list.getChildAt(4);
        assertEquals(mid.getHeight(), next.getHeight());

        // the centre exactly between two rows of one height: the earlier row wins
        list.scrollTo(0, next.getTop() - centre);
        // With rows 100 high, mid's top at 300 and centre 250, the scroll is 150 and the centre
        // sits on 400. The snap then gives 300 + 50 - 250 = 100.
        snap.snapToTargetExistingView();
        assertEquals(mid.getTop() + mid.getHeight() / 2 - centre, list.getScrollY());

        // The helper's fling listener, set as the scroll-change listener, snaps after each scroll.
        list.setOnScrollChangeListener(snap.mFlingListener);
        // In the same numbers, scrolling from 100 to 153 puts the centre 53 from mid's middle and
        // 47 from next's, so the list snaps to 400 + 50 - 250 = 200.
        list.scrollBy(0, next.getHeight() / 2 + 3);
        assertEquals(next.getTop() + next.getHeight() / 2 - centre, list.getScrollY());

        // A new list with no layout manager or rows: snapping leaves it at 0 and finds no centre
        // view.
        RecyclerView empty = new RecyclerView(apps, null);
        snap.mRecyclerView = empty;
        snap.snapToTargetExistingView();
        assertNull(CenterSnapHelper.findCenterView(empty.getLayoutManager(), snap.getVerticalHelper(empty.getLayoutManager())));
        assertEquals(0, empty.getScrollY());
    }
}
