/*
 * Lists every launchable app sorted by label, with the apps in the selected_apps preference under
 * a first header and the rest under a second, and hands the rows to AppsAdapter. A spinner shows
 * applist_type as an index into MODES and saves the chosen mode on each selection; JoeVpnService
 * reads both preferences when it builds the VPN interface.
 */
package com.joevpn.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import ru.ralretec.AppItem;
import ru.ralretec.AppsAdapter;
import ru.ralretec.CompatSpinner;
import ru.ralretec.EmptyValues;
import ru.ralretec.HeaderItem;
import ru.ralretec.RuntimeHelpers;

/** The launchable apps, selected ones first, and the VPN's applist_type mode. */
public class AppsActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /** applist_type of each mode row. */
    public static final List<String> MODES = Arrays.asList("blacklist", "disable");
    /** HeaderItem and AppItem rows. */
    public final List items = new ArrayList();
    /**
     * Sorted values of the byName map, kept so buildSections can regroup the rows.
     */
    public Collection<AppItem> apps;
    public AppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        SharedPreferences prefs = RuntimeHelpers.getDefaultSharedPreferences(this);
        // A missing set falls back to EmptyValues.emptySet.
        Set selected = prefs.getStringSet("selected_apps", EmptyValues.emptySet);
        PackageManager pm = getPackageManager();
        // by name, one row per package
        TreeMap<String, AppItem> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Keys join label and package with a newline, so two apps sharing a label stay separate
        // rows ordered by package, while two launcher activities of one package collapse into one
        // row, the later put winning; case is ignored, so apple sorts before Zoom.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            CharSequence name = app.loadLabel(pm);
            byName.put(name + "\n" + app.packageName, new AppItem(new AppItem.Info(name, app.loadIcon(pm), app.packageName),
                    selected.contains(app.packageName)));
        }
        apps = byName.values();
        buildSections();
        adapter = new AppsAdapter(this);
        ((RecyclerView) findViewById(R.id.apps_list)).setAdapter(adapter);
        CompatSpinner mode = findViewById(R.id.apps_mode);
        // Shows the saved mode, blacklist when none is saved, at its index in MODES.
        mode.setSelection(MODES.indexOf(prefs.getString("applist_type", "blacklist")));
        mode.setOnItemSelectedListener(this);
    }

    /** Rebuilds items: the selected apps under their header, then the others. */
    public void buildSections() {
        // Splitting keeps the alphabetical order inside each group; each header carries its
        // group's size.
        List<AppItem> on = new ArrayList<>();
        List<AppItem> off = new ArrayList<>();
        for (AppItem app : apps) {
            (app.selected ? on : off).add(app);
        }
        // Cleared in place because items is final.
        items.clear();
        items.add(new HeaderItem(R.string.joe_apps_selected, on.size()));
        items.addAll(on);
        items.add(new HeaderItem(R.string.joe_apps_others, off.size()));
        items.addAll(off);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes MODES, so the spinner rows must follow the order of MODES; apply
        // writes in the background.
        RuntimeHelpers.getDefaultSharedPreferences(this).edit().putString("applist_type", MODES.get(position)).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
