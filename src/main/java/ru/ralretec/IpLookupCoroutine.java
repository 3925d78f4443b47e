/*
 * Suspendable task that finds the device's public IP address and, where possible, a country or
 * location code. It asks public services in a fixed order and stops at the first usable answer.
 * The order is the Cloudflare trace endpoint, then api.country.is, then ipwho.is, then
 * api.ipify.org. Each request goes through the same HttpSession via HttpHelper.fetch. The task
 * returns an IpInfo, or null if every service fails.
 */
package ru.ralretec;

import java.util.LinkedHashMap;
import java.util.Map;

public final class IpLookupCoroutine extends SuspendingBlock implements BinaryFunction {

    public final HttpSession session;

    public IpLookupCoroutine(HttpSession httpSession, ResumeCallback continuation) {
        super(2, continuation);
        this.session = httpSession;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance bound to the given continuation and starts it with the
        // unit value.
        return ((IpLookupCoroutine) create((TaskScope) obj, (ResumeCallback) obj2)).execute(UnitValue.INSTANCE);
    }

    @Override
    public final ResumeCallback create(Object obj, ResumeCallback continuation) {
        return new IpLookupCoroutine(this.session, continuation);
    }

    @Override
    public final Object execute(Object obj) {
        IpInfo ipInfo;
        // A failed resume result is rethrown here, before any network request is made.
        ViewUtils.throwIfFailure(obj);
        HttpSession httpSession = this.session;
        // services are tried in order until one reports an address
        String w = HttpHelper.fetch(httpSession, "www.cloudflare.com", "/cdn-cgi/trace");
        if (w != null) {
            TraceLineSource traceLineSource = new TraceLineSource(2, w);
            LineFilter lineFilter = new LineFilter(2);
            LineSequence lineSequence = new LineSequence(traceLineSource, lineFilter, 1);
            LineFilter lineFilter2 = new LineFilter(4);
            LineSequence lineSequence2 = new LineSequence(lineSequence, lineFilter2, 0);
            // LinkedHashMap keeps insertion order, and a repeated key keeps its last value.
            Map map = new LinkedHashMap();
            LineIterator lineIterator = new LineIterator(lineSequence2);
            while (lineIterator.hasNext()) {
                TraceEntry traceEntry = (TraceEntry) lineIterator.next();
                map.put(traceEntry.key, traceEntry.value);
            }
            // Zero or one entry is swapped for a shared empty map or a singleton map; lookups
            // behave the same either way.
            int size = map.size();
            if (size == 0) {
                map = EmptyEntries.INSTANCE;
            } else if (size == 1) {
                map = MapUtils.toSingletonMap(map);
            }
            String str = (String) map.get("ip");
            String ip;
            if (str != null) {
                ip = StringHelper.trim(str).toString();
            } else {
                ip = null;
            }
            // A missing or blank ip becomes the empty string, which counts as failure and moves on
            // to the next service.
            if (ip == null) {
                ip = "";
            }
            if (ip.length() != 0) {
                String str2 = (String) map.get("loc");
                String location = str2 != null ? StringHelper.trim(str2).toString() : null;
                // The location may be empty, but an IpInfo is still returned because an ip was
                // found.
                ipInfo = new IpInfo(ip, location == null ? "" : location);
            } else {
                ipInfo = null;
            }
        } else {
            ipInfo = null;
        }
        if (ipInfo == null) {
            String w2 = HttpHelper.fetch(httpSession, "api.country.is", "/");
            String str3;
            // An ip field is required; a missing country only becomes the empty string.
            if (w2 != null && (str3 = HttpHelper.extractField(w2, "ip")) != null) {
                String v2 = HttpHelper.extractField(w2, "country");
                ipInfo = new IpInfo(str3, v2 == null ? "" : v2);
            }
            if (ipInfo == null) {
                String w3 = HttpHelper.fetch(httpSession, "ipwho.is", "/");
                String str5;
                if (w3 != null && (str5 = HttpHelper.extractField(w3, "ip")) != null) {
                    // This service reports the country under country_code.
                    String v3 = HttpHelper.extractField(w3, "country_code");
                    ipInfo = new IpInfo(str5, v3 == null ? "" : v3);
                }
                if (ipInfo == null) {
                    String w4 = HttpHelper.fetch(httpSession, "api.ipify.org", "/");
                    if (w4 != null) {
                        // The plain body is just the address, so the result has no country and a
                        // blank body counts as failure.
                        String str7 = StringHelper.trim(w4).toString();
                        if (str7.length() > 0) {
                            return new IpInfo(str7, "");
                        }
                    }
                    // Null is returned only after all four services fail.
                    return null;
                }
            }
        }
        return ipInfo;
    }
}
