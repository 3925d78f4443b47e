/*
 * Builds the settings screen's cards and a network diagnostic report, picking the branch by the
 * page number fixed at construction. The diagnostic first runs TCP checks on a random sample of
 * consumer-range addresses. It then probes a handshake for every address, port and offered name on
 * a thread pool, prints one table per address and ends with a verdict that compares the Zero Trust
 * edge against the consumer addresses. The card branches read shared preferences and registration
 * state, then add rows or switches through the fragment. Most rows carry a small action object
 * with a numeric code.
 */
package ru.ralretec;

import android.content.Context;
import android.content.SharedPreferences;

import com.joevpn.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Each instance handles one settings card, chosen by page. Case 0 expects a UnaryFunction and
 * returns the report String; every other page expects the LinearLayout to fill and returns
 * Unit.INSTANCE.
 */
public final class SettingsCardBinder implements UnaryFunction {

    /**
     * Selects the branch of invoke: 0 is the diagnostic, 1 to 4 are specific cards, and any other
     * value gets the version and licenses card.
     */
    public final int page;
    /**
     * Fragment that supplies the context, strings, resources and the helpers that add rows and
     * switches.
     */
    public final SettingsFragment screen;

    public SettingsCardBinder(SettingsFragment screen, int page) {
        this.page = page;
        this.screen = screen;
    }

    /** Case 0 runs the Cloudflare diagnostic and returns its report; the other cases fill a settings card. */
    @Override
    public final Object invoke(Object obj) {
        switch (page) {
            case 0: {
                // The argument is a progress callback, sent a status line at each stage while this
                // thread waits on the futures below.
                UnaryFunction log = (UnaryFunction) obj;

                final List ports = CloudflareDiagnostic.ports;
                // An empty team name prints as not set and later forces the inconclusive verdict,
                // since the Zero Trust edge cannot be probed under it.
                String team = RouterUtils.teamName(screen.requireContext());
                StringBuilder sb = new StringBuilder("JOE VPN · Cloudflare diagnostic\n")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
                        .append("\nteam: ").append(team.length() == 0 ? "(not set)" : team)
                        .append("\n\n");

                log.invoke("looking for consumer addresses that answer…");
                // Every host .1-.254 of each consumer prefix, shuffled, then 48 of them sampled.
                ArrayList candidates = new ArrayList();
                for (String prefix : (Iterable<String>) ConsumerRanges.prefixes) {
                    // Hosts 1 to 254 in steps of 1, so each prefix adds 254 candidate addresses.
                    NumberSpan hosts = new NumberRange(1, 254, 1);
                    ArrayList addresses = new ArrayList(CollectionHelpers.sizeOrDefault(hosts));
                    Iterator hostIterator = hosts.iterator();
                    while (((NumberSpanIterator) hostIterator).hasMore) {
                        addresses.add(prefix + "." + ((NumberSpanIterator) hostIterator).nextInt());
                    }
                    CollectionAdders.addAll(candidates, addresses);
                }
                List shuffled = ListHelpers.toMutableList(candidates);
                Collections.shuffle(shuffled);
                Iterable sample = ListHelpers.take(shuffled, 48);

                // A concurrent queue because up to 32 scan tasks add addresses that answered at
                // the same time.
                ConcurrentLinkedQueue answered = new ConcurrentLinkedQueue();
                ExecutorService pool = Executors.newFixedThreadPool(32);
                try {
                    ArrayList scans = new ArrayList(CollectionHelpers.sizeOrDefault(sample));
                    for (String addr : (Iterable<String>) sample) {
                        scans.add(pool.submit(new QueueTask(answered, 1, addr)));
                    }
                    for (int j = 0; j < scans.size(); j++) {
                        Future scan = (Future) scans.get(j);
                        try {
                            // Each wait allows up to 10 seconds and starts only after the previous
                            // one returns, so the whole scan can take longer than 10 seconds.
                            scan.get(10L, TimeUnit.SECONDS);
                        } catch (Throwable e) {
                            // A failed or timed-out scan just leaves its address out.
                            ResultHelpers.failure(e);
                        }
                    }
                } finally {
                    // shutdownNow stops the pool from taking work and interrupts any scans still
                    // running.
                    pool.shutdownNow();
                }

                // Copies the queue before sorting, so the report lists addresses in string order,
                // not in the order they answered.
                Collection found = ListHelpers.toList(answered);
                List live;
                if (found.size() <= 1) {
                    live = ListHelpers.toList(found);
                } else {
                    Object[] array = found.toArray(new Comparable[0]);
                    Comparable[] comparables = (Comparable[]) array;
                    // This is string order, so a host ending in .10 sorts before one ending in .9.
                    if (comparables.length > 1) {
                        Arrays.sort(comparables);
                    }
                    live = Arrays.asList(array);
                }
                sb.append("-- consumer range, TCP only --\n")
                        .append(
                                live.isEmpty()
                                        ? "none of 48 sampled addresses in 162.159.198-199 answered\n"
                                        : live.size() + " of 48 sampled addresses answered: "
                                                + ListHelpers.joinToString(live, ", ", null, 62)
                                                + "\n")
                        .append('\n');

                // Names offered during the handshakes, in this order: the team name if set, the
                // consumer name, a third public name, then null for a handshake that offers no
                // name at all.
                GrowingList names = new GrowingList(10);
                if (team.length() > 0) names.add(team);
                names.add("consumer-masque.cloudflareclient.com");
                names.add("www.speedtest.net");
                names.add(null);
                names = AndroidUtils.build(names);

                Collection targets = ArrayHelpers.listOf(new String[]{"162.159.197.2", "162.159.198.2"}); // Zero Trust edge, consumer default
                Collection live2 = ListHelpers.take(live, 3); // up to three answering consumer addresses
                int length = live2.size() + targets.size();
                ArrayList collection = new ArrayList(length);
                collection.addAll(targets);
                collection.addAll(live2);
                // distinct drops a sampled address that repeats one of the two fixed targets, so
                // no combination is probed twice.
                List addrs = ListHelpers.distinct(collection);
                ArrayList results = new ArrayList();

                // The number of probes is addresses times ports times names. Example: 5 addresses,
                // 2 ports and 4 names give 40 probes across 8 threads.
                ExecutorService pool2 = Executors.newFixedThreadPool(8);
                try {
                    try {
                        ArrayList futures = new ArrayList();
                        // Futures are queued by address, then port, then name, the same nesting
                        // the report loop below uses.
                        for (String addr : (List<String>) addrs) {
                            ArrayList addrFutures = new ArrayList();
                            for (Number port : (List<Number>) ports) {
                                int idx = port.intValue();
                                ArrayList futs2 = new ArrayList(CollectionHelpers.sizeOrDefault(names));
                                ListIterator nameIterator = names.listIterator(0);
                                while (nameIterator.hasNext()) {
                                    String sni = (String) nameIterator.next();
                                    futs2.add(pool2.submit(new HandshakeProbe(addr, idx, sni)));
                                }
                                CollectionAdders.addAll(addrFutures, futs2);
                            }
                            CollectionAdders.addAll(futures, addrFutures);
                        }

                        log.invoke("probing " + futures.size() + " combinations…");
                        Iterator iterator = futures.iterator();
                        while (iterator.hasNext()) {
                            // Each probe gets up to 30 seconds. A timeout or failure is noted and
                            // collection goes on with the rest.
                            try {
                                Object it = ((Future) iterator.next()).get(30L, TimeUnit.SECONDS);
                                // Only probes that finish in time reach results; a combination
                                // with no result prints no line in its table.
                                results.add(it);
                            } catch (Exception e) {
                                sb.append("probe aborted: ").append(e.getMessage()).append('\n');
                            }
                        }
                    } catch (Exception e) {
                        // Catches a failure while submitting or iterating, so the report still
                        // gets its tables and verdict.
                        sb.append("probe aborted: ").append(e.getMessage()).append('\n');
                    }
                } finally {
                    pool2.shutdownNow();
                }

                // Prints one block per probed address. Its header marks the control, the consumer
                // default or a sampled address.
                for (String addr : (List<String>) addrs) {
                    sb.append("-- ").append(addr)
                            .append(RuntimeHelpers.areEqual(addr, "162.159.197.2") ? "  (Zero Trust edge - the control)\n"
                                    : RuntimeHelpers.areEqual(addr, "162.159.198.2") ? "  (consumer default)\n"
                                    : "  (consumer range)\n");
                    for (Number port : (List<Number>) ports) {
                        int idx = port.intValue();
                        ListIterator namesIterator = names.listIterator(0);
                        while (namesIterator.hasNext()) {
                            String sni = (String) namesIterator.next();
                            // Linear search of results for this address, port and name. areEqual
                            // is used because the offered name can be null.
                            ProbeResult found2 = null;
                            Iterator it = results.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Object next = it.next();
                                ProbeResult match = (ProbeResult) next;
                                if (RuntimeHelpers.areEqual(match.address, addr) && match.port == idx
                                        && RuntimeHelpers.areEqual(match.serverName, sni)) {
                                    found2 = match;
                                    break;
                                }
                            }
                            if (found2 != null) {
                                String shown = sni == null ? "(no name offered)" : sni;
                                // Pad the name to a 38-character column.
                                CharSequence padded;
                                // A name of 38 characters or more is printed whole and pushes its
                                // outcome out of the column. Example: a 12-character name gets 26
                                // spaces.
                                if (38 <= shown.length()) {
                                    padded = shown.subSequence(0, shown.length());
                                } else {
                                    StringBuilder padding = new StringBuilder(38);
                                    padding.append((CharSequence) shown);
                                    for (int k = shown.length(); k < 38; k++) {
                                        padding.append(' ');
                                    }
                                    padded = padding;
                                }
                                sb.append("  ").append(idx).append("  ").append(padded.toString())
                                        .append(found2.outcome).append('\n');
                            }
                        }
                    }
                    sb.append('\n');
                }

                // Distinct probed addresses, without the Zero Trust edge.
                String verdict;
                ArrayList probed = new ArrayList(CollectionHelpers.sizeOrDefault(results));
                for (int k = 0; k < results.size(); k++) {
                    // Collects the address of every result, failed ones included, so filtered
                    // holds each consumer address that produced any result.
                    probed.add(((ProbeResult) results.get(k)).address);
                }
                Iterable probedAddresses = ListHelpers.distinct(probed);
                Collection filtered = new ArrayList();
                Iterator it2 = probedAddresses.iterator();
                while (it2.hasNext()) {
                    Object e2 = it2.next();
                    if (!RuntimeHelpers.areEqual((String) e2, "162.159.197.2")) {
                        filtered.add(e2);
                    }
                }

                // A comparison needs the control. Without a team name, or when handshakeOk reports
                // no success for the edge under it, the run is inconclusive.
                if (team.length() <= 0 || !CloudflareDiagnostic.handshakeOk(results, "162.159.197.2", team)) {
                    verdict = "-- verdict --\nThe Zero Trust edge did not answer either, so this run cannot"
                            + " tell the two explanations apart. Run it again on a network"
                            + " where the app connects.\n";
                } else {
                    // Starts true and is cleared only when the iterator runs out. It ends true
                    // exactly when some consumer address passes handshakeOk under the team name.
                    boolean underTeamName = true;
                    Iterator it3 = filtered.iterator();
                    while (true) {
                        if (!it3.hasNext()) {
                            underTeamName = false;
                            break;
                        }
                        String addr = (String) it3.next();
                        if (CloudflareDiagnostic.handshakeOk(results, addr, team)) {
                            break;
                        }
                    }

                    // Same search under the consumer name. A hit here outranks the team-name
                    // result in the verdict below.
                    boolean underOwnName = true;
                    Iterator it3b = filtered.iterator();
                    while (true) {
                        if (!it3b.hasNext()) {
                            underOwnName = false;
                            break;
                        }
                        String addr = (String) it3b.next();
                        if (CloudflareDiagnostic.handshakeOk(results, addr, "consumer-masque.cloudflareclient.com")) {
                            break;
                        }
                    }

                    // Stays empty unless a successful outcome mentions neither cloudflare nor the
                    // host named in its offered name.
                    String mitm = "";
                    Iterator it4 = results.iterator();
                    while (true) {
                        if (!it4.hasNext()) {
                            break;
                        }
                        Object result = it4.next();
                        ProbeResult r = (ProbeResult) result;
                        // Only successful handshakes that offered a name and whose outcome lacks
                        // cloudflare are checked further. Unnamed probes are never flagged.
                        if (StringMatching.startsWith(r.outcome, "ok") && r.serverName != null
                                && !StringHelpers.contains(r.outcome, "cloudflare", true)) {
                            // Expected name: the offered name without '*' and leading dots.
                            String stripped = StringHelpers.stripChar(r.serverName, '*');
                            int start = 0;
                            while (start < stripped.length() && stripped.charAt(start) == '.') {
                                start++;
                            }
                            // Example: an offered name *.example.com loses the '*' to become
                            // .example.com, then the leading dot, leaving example.com. A name made
                            // only of dots gives an empty string, which every outcome contains, so
                            // it is never flagged.
                            CharSequence expected = start < stripped.length()
                                    ? stripped.subSequence(start, stripped.length()) : "";
                            if (!StringHelpers.contains(r.outcome, expected.toString(), true)) {
                                mitm = "\nA handshake completed under a certificate Cloudflare"
                                        + " would not serve for that name, so something on this"
                                        + " network is answering in Cloudflare's place.\n";
                                break;
                            }
                        }
                    }

                    // The interception note, if any, comes before the verdict text. Success under
                    // the consumer's own name outranks success under the team name, which outranks
                    // neither.
                    StringBuilder vsb = new StringBuilder("-- verdict --\n").append(mitm)
                            .append(
                                    underOwnName
                                            ? "A consumer address completed the handshake under"
                                                    + " its own name, so nothing here is blocking"
                                                    + " it: consumer WARP fails later, past TLS.\n"
                                            : underTeamName
                                                    ? "A consumer address completed the handshake"
                                                            + " under the Zero Trust name but not under"
                                                            + " its own. ⇒ THE NAME IS WHAT IS"
                                                            + " BLOCKED, not the address range. Changing"
                                                            + " the name usque offers should bring"
                                                            + " consumer WARP back.\n"
                                                    : "No consumer address completed the handshake"
                                                            + " under any name, while the Zero Trust edge"
                                                            + " did. ⇒ THE ADDRESS RANGE IS WHAT IS"
                                                            + " BLOCKED. No name will help, and only a"
                                                            + " path off 162.159.198-199 can work.\n");
                    verdict = vsb.toString();
                }
                sb.append(verdict);
                return sb.toString();
            }

            case 1: {
                android.widget.LinearLayout card = (android.widget.LinearLayout) obj;

                // The stored team name is trimmed; a missing or null value becomes empty.
                SharedPreferences prefs = RuntimeHelpers.getDefaultSharedPreferences(screen.requireContext());
                String stored = prefs.getString("joe_zt_team", "");
                String trimmed = null;
                if (stored != null) {
                    trimmed = StringHelpers.trim(stored).toString();
                }
                String team = trimmed != null ? trimmed : "";

                Context ctx = screen.requireContext();
                // A registration file on disk means signed in. Otherwise a non-blank pending
                // registration means pending, and anything else means none.
                ZeroTrustState status = RouterUtils.registrationFile(ctx).exists() ? ZeroTrustState.SignedIn
                        : !StringHelpers.isBlank(RouterUtils.pendingRegistration(ctx)) ? ZeroTrustState.Pending
                        : ZeroTrustState.None;

                String state;
                // Cases 0 to 2 are ZeroTrustState ordinals, with the none, pending and signed-in
                // summaries; any other ordinal throws.
                switch (status.ordinal()) {
                    case 0:
                        state = screen.getString(R.string.joe_zt_row_title);
                        String noneSummary = screen.getString(R.string.joe_zt_row_none);
                        screen.addRow(card, state, noneSummary, new CardRowAction(screen, 0));
                        break;
                    case 1:
                        state = screen.getString(R.string.joe_zt_row_title);
                        String pendingSummary;
                        if (team.length() == 0)
                            pendingSummary = screen.getString(R.string.joe_zt_row_pending_noteam);
                        else
                            pendingSummary = screen.getFormattedString(R.string.joe_zt_row_pending, team);
                        // Pending and signed-in rows share TeamRowAction with the team name and
                        // differ only in the code, 0 here and 1 below.
                        screen.addRow(card, state, pendingSummary, new TeamRowAction(screen, team, 0));
                        break;
                    case 2:
                        state = screen.getString(R.string.joe_zt_row_title);
                        String signedInSummary;
                        if (team.length() == 0)
                            signedInSummary = screen.getString(R.string.joe_zt_row_signed_in_noteam);
                        else
                            signedInSummary = screen.getFormattedString(R.string.joe_zt_row_signed_in, team);
                        android.view.View signedInRow = screen.addRow(card, state, signedInSummary, new TeamRowAction(screen, team, 1));
                        android.widget.TextView signedInDetail = (android.widget.TextView) signedInRow.findViewById(R.id.row_summary);
                        // The signed-in summary is recolored with the accent color; the other
                        // states keep the default color.
                        signedInDetail.setTextColor(AndroidUtils.getColor(screen.requireContext(), R.color.joe_accent));
                        break;
                    default:
                        throw new UnhandledCaseException();
                }
                return Unit.INSTANCE;
            }

            case 2: {
                android.widget.LinearLayout card = (android.widget.LinearLayout) obj;

                Context ctx = screen.requireContext();
                SharedPreferences prefs = RuntimeHelpers.getDefaultSharedPreferences(ctx);

                Set selected;
                // With the app list set to disable, the count reads zero whatever apps remain
                // stored.
                if (RuntimeHelpers.areEqual(prefs.getString("applist_type", "blacklist"), "disable")) {
                    selected = EmptyValues.emptySet;
                } else {
                    SharedPreferences prefs2 = RuntimeHelpers.getDefaultSharedPreferences(ctx);
                    Set found = prefs2.getStringSet("selected_apps", EmptyValues.emptySet);
                    // A null set from preferences falls back to the empty set, so size below
                    // cannot fail.
                    if (found == null) {
                        selected = EmptyValues.emptySet;
                    } else {
                        selected = found;
                    }
                }

                int count = selected.size();
                String appsSummary;
                if (count == 0) {
                    appsSummary = screen.getString(R.string.joe_apps_none);
                } else {
                    // The plural form is chosen by count, and the count is also passed in for
                    // formatting.
                    appsSummary = screen.getResources().getQuantityString(R.plurals.joe_apps_count, count, Integer.valueOf(count));
                }

                String title = screen.getString(R.string.joe_apps_title);
                screen.addRow(card, title, appsSummary, new CardRowAction(screen, 1));
                return Unit.INSTANCE;
            }

            case 3: {
                android.widget.LinearLayout card = (android.widget.LinearLayout) obj;

                String autostart = screen.getString(R.string.joe_autostart_title);
                String autostartDesc = screen.getString(R.string.joe_autostart_summary);
                // Each switch is bound to the preference key given last, autostart here and
                // auto_connect below.
                screen.addSwitch(card, autostart, autostartDesc, "autostart");

                String autoconnect = screen.getString(R.string.joe_autoconnect_title);
                String autoconnectDesc = screen.getString(R.string.joe_autoconnect_summary);
                screen.addSwitch(card, autoconnect, autoconnectDesc, "auto_connect");
                return Unit.INSTANCE;
            }

            case 4: {
                android.widget.LinearLayout card = (android.widget.LinearLayout) obj;

                String logTitle = screen.getString(R.string.joe_router_log_title);
                String logDesc = screen.getString(R.string.joe_router_log_summary);
                // Codes 2 and 3 let the fragment tell the log row from the diagnostic row, which
                // share CardRowAction.
                screen.addRow(card, logTitle, logDesc, new CardRowAction(screen, 2));

                String diagTitle = screen.getString(R.string.joe_cf_diag_title);
                String diagDesc = screen.getString(R.string.joe_cf_diag_summary);
                screen.addRow(card, diagTitle, diagDesc, new CardRowAction(screen, 3));
                return Unit.INSTANCE;
            }

            // Any page other than 0 to 4 builds the version and licenses card.
            default: {
                android.widget.LinearLayout card = (android.widget.LinearLayout) obj;

                String versionTitle = screen.getString(R.string.joe_version_title);
                // The version row is given no action; the licenses row below gets code 4.
                screen.addRow(card, versionTitle, "1.12.4", null);

                String licTitle = screen.getString(R.string.joe_licenses);
                String licDesc = screen.getString(R.string.joe_licenses_summary);
                screen.addRow(card, licTitle, licDesc, new CardRowAction(screen, 4));
                return Unit.INSTANCE;
            }
        }
    }
}
