package ru.ralretec;

import android.content.SharedPreferences;
import android.view.View;

import com.joevpn.app.AppsActivity;

import java.util.HashSet;
import java.util.Set;

/** A tap on an app row: flips it in selected_apps and redraws the sections. */
public final class AppClickListener implements View.OnClickListener {
    public final AppsActivity activity;
    public final AppItem item;

    public AppClickListener(AppsActivity activity, AppItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        item.selected = !item.selected;
        SharedPreferences prefs = RuntimeHelpers.getDefaultSharedPreferences(activity);
        // a new set: getStringSet's must not change
        Set apps = new HashSet(prefs.getStringSet("selected_apps", EmptyValues.emptySet));
        if (item.selected) {
            apps.add(item.info.packageName);
        } else {
            apps.remove(item.info.packageName);
        }
        prefs.edit().putStringSet("selected_apps", apps).apply();
        activity.buildSections();
        activity.adapter.notifyDataSetChanged();
    }
}
