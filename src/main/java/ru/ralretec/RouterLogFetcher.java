/*
 * Joins the logs found in filesDir/router in the fixed order of LOGS. Each file that exists adds a
 * "== name ==" header, its last TAIL lines and a blank line. If no file exists, the owner's
 * empty-log string is returned instead.
 */
package ru.ralretec;

import android.content.Context;

import com.joevpn.app.R;

import java.io.File;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Gathers the tunnel programs' logs under filesDir/router, the last lines of each. */
public final class RouterLogFetcher {
    private static final String[] LOGS = {"psiphon.log", "usque.log", "xray.log"};
    private static final int TAIL = 200;

    public final Context context;
    public final SettingsFragment owner;

    /** The middle argument is unused. */
    public RouterLogFetcher(Context context, Object unused, SettingsFragment owner) {
        this.context = context;
        this.owner = owner;
    }

    public String invoke() {
        StringBuilder sb = new StringBuilder();
        for (String name : LOGS) {
            File file = new File(new File(context.getFilesDir(), "router"), name);
            if (!file.exists()) continue;
            List<String> lines = FilesKt.readLines(file, Charsets.UTF_8);
            sb.append("== ").append(name).append(" ==\n");
            // For a 350-line file the tail starts at index 150; a file under 200 lines is copied
            // whole from 0.
            for (String line : lines.subList(Math.max(0, lines.size() - TAIL), lines.size())) sb.append(line).append('\n');
            sb.append('\n');
        }
        // An existing but empty file still adds its header, so sb stays empty only when every file
        // is missing.
        return sb.length() == 0 ? owner.getString(R.string.joe_router_log_empty) : sb.toString().trim();
    }
}
