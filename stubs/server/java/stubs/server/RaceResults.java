/*
 * Part of the local stand-in server (see LocalServer): the race's results API (search, resultsinfo,
 * lateststandings, timingpointstandings, eventinfo, videostreams, home) and the video config service.
 * The race comes from data/event.xml and data/participants.csv; every reply is worked out for the moment of
 * the request from the race start (system property stubs.server.raceStart, default the event's Date).
 */
package stubs.server;

import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.server.LocalServer.Reply;

final class RaceResults {
    static final String RACE_START = "stubs.server.raceStart";
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-])(\\d+)([smh]?))?");

    static final class Split {
        String id, title, segment;
        int length;
    }

    static final class Category {
        String id, title, sex;
        int minAge, maxAge;
    }

    static final class Distance {
        String id, title;
        int length;
        final List<Category> categories = new ArrayList<>();
        final List<Category> national = new ArrayList<>();
        final List<Split> splits = new ArrayList<>();
        /** Route points: latitude, longitude, metres along the route (scaled to the distance's length). */
        final List<double[]> track = new ArrayList<>();
    }

    static final class Entrant {
        Map<String, String> f;
        Distance distance;
        Category category, national;
        int[] times;
        int entryId, onRegId, bib, offset, photos;

        String get(String key) {
            return f.getOrDefault(key, "");
        }

        String name() {
            return get("FirstName") + " " + get("LastName");
        }
    }

    /** An entrant as of one moment of the race. */
    static final class Runner {
        final Entrant e;
        boolean started, finished;
        long elapsed;
        int last = -1;
        String status = "";
        int[][] ranks;

        Runner(Entrant e) {
            this.e = e;
            ranks = new int[e.times.length][4];
        }

        int time(int split) {
            return e.times[split];
        }
    }

    /** The race at one moment: each runner's progress, split ranks (all, sex, category, start group) and starters. */
    final class Race {
        final Instant now, start, end;
        final Map<Entrant, Runner> runners = new LinkedHashMap<>();
        final Map<String, Integer> starters = new HashMap<>();

        Race(Instant now) {
            this.now = now;
            start = raceStart(now);
            end = start.plus(raceLength);
            boolean gun = !now.isBefore(start);
            for (Entrant e : entrants) {
                Runner r = new Runner(e);
                String status = e.get("Status");
                r.elapsed = Duration.between(start.plusSeconds(e.offset), now).getSeconds();
                r.started = gun && r.elapsed >= 0 && !status.equals("DNS");
                for (int k = 0; r.started && k < e.times.length; k++) {
                    if (e.times[k] >= 0 && e.times[k] <= r.elapsed) {
                        r.last = k;
                    }
                }
                r.finished = r.last == e.times.length - 1;
                if (status.equals("DNS") && gun || status.equals("DNF") && !now.isBefore(end) || status.equals("DSQ") && r.finished) {
                    r.status = status;
                }
                runners.put(e, r);
                if (!(gun && status.equals("DNS"))) {
                    for (String group : groups(e)) {
                        starters.merge(group, 1, Integer::sum);
                    }
                }
            }
            for (Distance d : distances) {
                for (int k = 0; k < d.splits.size(); k++) {
                    final int split = k;
                    List<Runner> passed = new ArrayList<>();
                    for (Runner r : runners.values()) {
                        if (r.e.distance == d && r.last >= split && !r.status.equals("DSQ")) {
                            passed.add(r);
                        }
                    }
                    passed.sort(Comparator.comparingInt((Runner r) -> r.time(split)).thenComparingInt(r -> r.e.bib));
                    Map<String, Integer> counters = new HashMap<>();
                    for (Runner r : passed) {
                        String[] g = groups(r.e);
                        for (int i = 0; i < 4; i++) {
                            r.ranks[split][i] = counters.merge(g[i], 1, Integer::sum);
                        }
                    }
                }
            }
        }

        /** Standings order: finishers by time, then the furthest split passed, then the time there. */
        int compareLatest(Runner a, Runner b) {
            if (a.last != b.last) {
                return b.last - a.last;
            }
            return a.last < 0 ? a.e.bib - b.e.bib : a.time(a.last) != b.time(b.last) ? a.time(a.last) - b.time(b.last) : a.e.bib - b.e.bib;
        }

        int starters(Entrant e, int group) {
            return starters.getOrDefault(groups(e)[group], 0);
        }
    }

    private final LocalServer server;
    final int eventId;
    final String title;
    final ZoneOffset zone;
    private final LocalDateTime eventDate;
    private final Duration raceLength;
    private final Document eventDoc;
    final List<Distance> distances = new ArrayList<>();
    final List<Entrant> entrants = new ArrayList<>();
    private final Set<String> apiUsers = new HashSet<>();
    private final List<Map<String, String>> videoStreams;
    private final Element home;

    RaceResults(LocalServer server) throws Exception {
        this.server = server;
        apiUsers.addAll(Arrays.asList(server.setting("api.users").split(",")));
        eventDoc = Xml.read(server.file("event.xml"));
        Element record = Xml.children(eventDoc.getDocumentElement(), "Record").get(0);
        eventId = Integer.parseInt(Xml.text(record, "EventId"));
        title = Xml.text(record, "Title");
        zone = ZoneOffset.ofTotalSeconds(Xml.toInt(Xml.text(record, "TimeZoneInternet"), 0) * 60);
        eventDate = LocalDateTime.parse(Xml.text(record, "Date"), DMY);
        raceLength = Duration.between(eventDate, LocalDateTime.parse(Xml.text(record, "EndDate"), DMY));
        for (Element de : Xml.children(record, "Distance")) {
            Distance d = new Distance();
            d.id = Xml.text(de, "DistanceID");
            d.title = Xml.text(de, "DistanceTitle");
            d.length = Integer.parseInt(Xml.text(de, "DistanceLength"));
            for (Element ce : Xml.children(de, "Category")) {
                d.categories.add(category(ce));
            }
            for (Element ce : Xml.children(de, "NCCategory")) {
                d.national.add(category(ce));
            }
            for (Element te : Xml.children(de, "Time")) {
                Split s = new Split();
                s.id = Xml.text(te, "Id");
                s.title = Xml.text(te, "Title");
                s.segment = Xml.text(te, "Segment");
                s.length = Integer.parseInt(Xml.text(te, "Length"));
                d.splits.add(s);
            }
            for (Element se : Xml.children(de, "Segment")) {
                readTrack(d, Xml.text(se, "GPSTrack"));
            }
            distances.add(d);
        }
        for (Map<String, String> row : Xml.csv(server.file("participants.csv"))) {
            entrants.add(entrant(row));
        }
        videoStreams = Xml.csv(server.file("videostreams.csv"));
        home = Xml.read(server.file("home.xml")).getDocumentElement();
    }

    private static Category category(Element ce) {
        Category c = new Category();
        c.id = Xml.text(ce, "Id");
        c.title = Xml.text(ce, "WebTitle");
        c.sex = Xml.text(ce, "Sex");
        c.minAge = Xml.toInt(Xml.text(ce, "MinAge"), 0);
        c.maxAge = Xml.toInt(Xml.text(ce, "MaxAge"), 999);
        return c;
    }

    private static void readTrack(Distance d, String track) {
        double along = 0;
        double[] previous = null;
        for (String point : track.split(";")) {
            String[] ll = point.split(",");
            if (ll.length != 2) {
                continue;
            }
            double[] p = {Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 0};
            if (previous != null) {
                along += metres(previous, p);
            }
            p[2] = along;
            d.track.add(p);
            previous = p;
        }
        for (double[] p : d.track) {
            p[2] = along > 0 ? p[2] * d.length / along : 0;
        }
    }

    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Entrant entrant(Map<String, String> row) {
        Entrant e = new Entrant();
        e.f = row;
        e.entryId = Integer.parseInt(row.get("EntryID"));
        e.onRegId = Integer.parseInt(row.get("OnRegId"));
        e.bib = Integer.parseInt(row.get("Bib"));
        e.offset = Xml.toInt(row.get("StartOffset"), 0);
        e.photos = Xml.toInt(row.get("Photos"), 0);
        e.distance = distances.stream().filter(d -> d.id.equals(row.get("Distance"))).findFirst().orElseThrow();
        e.times = new int[e.distance.splits.size()];
        for (int k = 0; k < e.times.length; k++) {
            e.times[k] = Xml.seconds(row.get(e.distance.splits.get(k).id));
        }
        int age = eventDate.getYear() - Integer.parseInt(row.get("BirthYear"));
        for (Category c : e.distance.categories) {
            if (c.sex.equals(row.get("Gender")) && age >= c.minAge && age <= c.maxAge) {
                e.category = c;
            }
        }
        for (Category c : e.distance.national) {
            if (c.sex.equals(row.get("Gender")) && row.get("NationCode").equals("DEN")) {
                e.national = c;
            }
        }
        return e;
    }

    /** Group keys of an entrant: all, sex, category, start group (each within the distance). */
    private static String[] groups(Entrant e) {
        String d = e.distance.id + "/";
        return new String[]{d, d + "S" + e.get("Gender"), d + "C" + (e.category == null ? "" : e.category.id), d + "G" + e.get("StartGroup")};
    }

    Instant raceStart(Instant now) {
        String value = System.getProperty(RACE_START, "").trim();
        if (value.isEmpty()) {
            return eventDate.toInstant(zone);
        }
        Matcher m = RELATIVE.matcher(value);
        if (m.matches()) {
            if (m.group(1) == null) {
                return now;
            }
            long amount = Long.parseLong(m.group(2)) * ("h".equals(m.group(3)) ? 3600 : "s".equals(m.group(3)) ? 1 : 60);
            return now.plusSeconds(m.group(1).equals("-") ? -amount : amount);
        }
        return LocalDateTime.parse(value, DMY).toInstant(zone);
    }

    Race race() {
        return new Race(Instant.now());
    }

    Entrant byOnRegId(int id) {
        return entrants.stream().filter(e -> e.onRegId == id).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------------------------------------------------
    // results API

    Reply api(Map<String, String> q) throws Exception {
        if (!apiUsers.contains(q.getOrDefault("apiuser", "") + ":" + q.getOrDefault("apikey", ""))) {
            return error("Access denied: unknown apiuser or apikey");
        }
        String method = q.getOrDefault("method", "");
        if (method.equals("myresults")) {
            return server.onreg.myResults(q);
        }
        if (Xml.toInt(q.getOrDefault("eventid", ""), -1) != eventId) {
            return error("Unknown event: " + q.getOrDefault("eventid", ""));
        }
        Race race = race();
        switch (method) {
            case "search":
                return search(race, q);
            case "resultsinfo":
                return resultsInfo(race, q);
            case "lateststandings":
                return standings(race, q, null);
            case "timingpointstandings":
                if (q.getOrDefault("time", "").isEmpty()) {
                    return error("timingpointstandings needs time");
                }
                return standings(race, q, q.get("time"));
            case "eventinfo":
                return eventInfo(race, q);
            case "videostreams":
                return videoStreams(q);
            case "home":
                return home(race, q);
            default:
                return error("Unknown method: " + method);
        }
    }

    static Reply error(String message) {
        return Reply.xml(new Xml().open("RaceData").el("Error", message).close("RaceData").toString());
    }

    private Reply search(Race race, Map<String, String> q) {
        String bib = q.get("search_bib"), text = q.get("search_bibnameclub"), onRegIds = q.get("search_onregid");
        if (bib == null && text == null && onRegIds == null) {
            return error("search needs search_bib, search_bibnameclub or search_onregid");
        }
        // The favourites tab searches by a list of OnReg ids ("1003,1023")
        List<String> ids = onRegIds == null ? null : Arrays.asList(onRegIds.split("[,;|]"));
        Pattern p = Xml.like(bib != null ? bib : text != null ? text : "");
        // search_bib carries a typed bib, or the entry id that a profile link (entryid=...) sends
        Predicate<Entrant> match = ids != null ? e -> ids.contains(String.valueOf(e.onRegId))
                : bib != null ? e -> p.matcher(e.get("Bib")).matches() || p.matcher(String.valueOf(e.entryId)).matches()
                : e -> p.matcher(e.get("Bib")).matches() || p.matcher(e.name()).matches() || p.matcher(e.get("LastName")).matches()
                || p.matcher(e.get("Club")).matches() || p.matcher(e.get("Team")).matches();
        List<Runner> list = new ArrayList<>();
        for (Runner r : race.runners.values()) {
            if (match.test(r.e) && filter(r.e, q)) {
                list.add(r);
            }
        }
        String[] sort = q.getOrDefault("sortby", "e.Bib ASC").trim().split("\\s+");
        String field = sort[0].substring(sort[0].indexOf('.') + 1).toLowerCase(Locale.ROOT);
        Comparator<Runner> order;
        switch (field) {
            case "pid":
            case "entryid":
                order = Comparator.comparingInt(r -> r.e.entryId);
                break;
            case "bib":
                order = Comparator.comparingInt(r -> r.e.bib);
                break;
            case "lastname":
            case "firstname":
            case "club":
                String key = field.equals("lastname") ? "LastName" : field.equals("firstname") ? "FirstName" : "Club";
                order = Comparator.comparing((Runner r) -> r.e.get(key).toLowerCase(Locale.ROOT)).thenComparingInt(r -> r.e.bib);
                break;
            default:
                return error("Unknown sort field: " + sort[0]);
        }
        list.sort(sort.length > 1 && sort[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        return records(race, limit(list, q), null, false);
    }

    private Reply resultsInfo(Race race, Map<String, String> q) {
        List<Runner> list = new ArrayList<>();
        String onRegIds = q.get("search_onregid"), entryIds = q.get("search_entryid");
        if (onRegIds != null) {
            for (String id : onRegIds.split("[,;|]")) {
                race.runners.values().stream().filter(r -> String.valueOf(r.e.onRegId).equals(id.trim())).forEach(list::add);
            }
        } else if ("leaders".equalsIgnoreCase(entryIds)) {
            list = leaders(race, q.getOrDefault("leaders", "1"));
        } else if (entryIds != null) {
            for (String id : entryIds.split("[,;|]")) {
                race.runners.values().stream().filter(r -> String.valueOf(r.e.entryId).equals(id.trim())).forEach(list::add);
            }
        } else {
            return error("resultsinfo needs search_onregid or search_entryid");
        }
        return records(race, list, null, false);
    }

    /**
     * Leaders by groups "from:to|filter|filter" joined with "*", e.g. "1:1|S_M*1|S_W" (first man, first woman);
     * filters S_ (sex), C_ (category), D_ (distance); a single number n means places 1 to n.
     */
    private List<Runner> leaders(Race race, String spec) {
        List<Runner> standings = new ArrayList<>();
        for (Runner r : race.runners.values()) {
            if (r.last >= 0 && r.status.isEmpty()) {
                standings.add(r);
            }
        }
        standings.sort(race::compareLatest);
        List<Runner> list = new ArrayList<>();
        for (String group : spec.split("\\*")) {
            String[] parts = group.split("\\|");
            String[] range = parts[0].split(":");
            int from = range.length > 1 ? Xml.toInt(range[0], 1) : 1, to = Xml.toInt(range[range.length - 1], 1);
            int place = 0;
            for (Runner r : standings) {
                boolean ok = true;
                for (int i = 1; i < parts.length; i++) {
                    String value = parts[i].substring(Math.min(2, parts[i].length()));
                    ok &= parts[i].startsWith("S_") ? r.e.get("Gender").equals(value)
                            : parts[i].startsWith("C_") ? r.e.category != null && r.e.category.id.equals(value)
                            : !parts[i].startsWith("D_") || r.e.distance.id.equals(value);
                }
                if (ok && ++place >= from && place <= to) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    private Reply standings(Race race, Map<String, String> q, String splitId) {
        String distance = q.get("distance");
        if (distance != null && distances.stream().noneMatch(d -> d.id.equals(distance))) {
            return error("Unknown distance: " + distance);
        }
        Integer split = null;
        if (splitId != null) {
            Distance d = distance != null ? distances.stream().filter(x -> x.id.equals(distance)).findFirst().get() : distances.get(0);
            for (int k = 0; k < d.splits.size(); k++) {
                if (d.splits.get(k).id.equals(splitId) || d.splits.get(k).title.equals(splitId)) {
                    split = k;
                }
            }
            if (split == null) {
                return error("Unknown timing point: " + splitId);
            }
        }
        final Integer k = split;
        List<Runner> list = new ArrayList<>();
        for (Runner r : race.runners.values()) {
            if (r.status.isEmpty() && (k == null ? r.last >= 0 : r.last >= k) && filter(r.e, q)) {
                list.add(r);
            }
        }
        list.sort(k == null ? race::compareLatest : Comparator.comparingInt((Runner r) -> r.time(k)).thenComparingInt(r -> r.e.bib));
        return records(race, limit(list, q), k, true);
    }

    private static boolean filter(Entrant e, Map<String, String> q) {
        return (!q.containsKey("distance") || e.distance.id.equals(q.get("distance")))
                && (!q.containsKey("sex") || e.get("Gender").equalsIgnoreCase(q.get("sex")))
                && (!q.containsKey("category") || is(e.category, q.get("category")))
                && (!q.containsKey("nccategory") || is(e.national, q.get("nccategory")))
                && (!"1".equals(q.get("ncall")) || e.national != null);
    }

    /** A category asked for by its id or its title. */
    private static boolean is(Category c, String idOrTitle) {
        return c != null && (c.id.equals(idOrTitle) || c.title.equals(idOrTitle));
    }

    private static List<Runner> limit(List<Runner> list, Map<String, String> q) {
        int records = Xml.toInt(q.getOrDefault("records", ""), 100);
        return records >= 0 && list.size() > records ? list.subList(0, records) : list;
    }

    /** The RaceData reply; split = the timing point the standings are for (else each runner's last), ranked = standings. */
    private Reply records(Race race, List<Runner> list, Integer split, boolean ranked) {
        Xml x = new Xml().open("RaceData").open("Data").open("Info").el("Event", title).close("Info");
        int position = 0;
        for (Runner r : list) {
            record(x, race, r, split != null ? split : r.last, ranked ? ++position : 0);
        }
        return Reply.xml(x.close("Data").close("RaceData").toString());
    }

    private void record(Xml x, Race race, Runner r, int ref, int position) {
        Entrant e = r.e;
        Distance d = e.distance;
        Instant gun = race.start, started = race.start.plusSeconds(e.offset);
        int[] rank = ref >= 0 ? r.ranks[ref] : new int[4];
        int completed = ref >= 0 ? d.splits.get(ref).length : 0;
        String category = e.category == null ? "" : e.category.id, categoryTitle = e.category == null ? "" : e.category.title;
        x.open("Record").el("EntryID", e.entryId).el("OnRegId", e.onRegId)
                .el("AllowPublic", "Yes").el("AllowPictures", "Yes").el("AllowVideo", "Yes")
                .el("FirstName", e.get("FirstName")).el("LastName", e.get("LastName")).el("Bib", e.bib).el("Gender", e.get("Gender"))
                .el("BirthYear", e.get("BirthYear")).el("Team", e.get("Team")).el("Club", e.get("Club")).el("City", e.get("City"))
                .el("Nation", e.get("Nation")).el("NationCode", e.get("NationCode")).el("Distance", d.id).el("Category", category)
                .el("StartGroup", e.get("StartGroup")).el("DistanceTitle", d.title).el("CategoryTitle", categoryTitle)
                .el("StartGroupTitle", "Start group " + e.get("StartGroup")).el("TimingPoint", ref >= 0 ? d.splits.get(ref).id : "")
                .el("ProfileUrl", "").el("PhotoUrl", r.finished && e.photos > 0 ? photoUrl(e, 1) : "").el("SpeakerNote", "")
                .el("GPSLastHeartRate", 0).el("AVGHeartRate", 0).el("Status", r.status)
                .el("Rank", position > 0 ? position : rank[0]).el("RankAll", rank[0]).el("RankSex", rank[1]).el("RankCat", rank[2]).el("RankStgr", rank[3])
                .el("StartersAll", race.starters(e, 0)).el("StartersSex", race.starters(e, 1))
                .el("StartersCat", race.starters(e, 2)).el("StartersStgr", race.starters(e, 3))
                .el("Time", Xml.hms(ref >= 0 ? r.time(ref) : 0)).el("DistanceCompleted", completed)
                .el("Laps", r.finished ? 1 : 0).el("LapsKm", String.format(Locale.ROOT, "%.3f", completed / 1000.0))
                .el("DistanceStartDate", DMY.format(gun.atOffset(zone))).el("DistanceEndDate", DMY.format(race.end.atOffset(zone)));
        if (r.finished) {
            int finish = r.time(e.times.length - 1);
            x.el("TimeFinish", Xml.hms(finish)).el("TimeFinishNet", Xml.hms(finish)).el("TimeFinishGross", Xml.hms(finish + e.offset));
        }
        x.el("ClockGun", CLOCK.format(gun.atOffset(zone)));
        if (r.started) {
            x.el("ClockStart", CLOCK.format(started.atOffset(zone)));
        }
        if (r.last >= 0) {
            x.open("Times");
            for (int k = 0; k <= r.last; k++) {
                Split s = d.splits.get(k);
                int previousTime = k > 0 ? r.time(k - 1) : 0, previousLength = k > 0 ? d.splits.get(k - 1).length : 0;
                x.open("Time").el("Id", s.id).el("DistanceLength", s.length).el("DistanceTitle", s.title).el("Segment", s.segment)
                        .el("TimeRaceRankDistance", r.ranks[k][0]).el("TimeRaceRankDistanceSex", r.ranks[k][1])
                        .el("TimeRaceRankDistanceCategory", r.ranks[k][2]).el("TimeRaceRankDistanceStartGroup", r.ranks[k][3])
                        .el("TimeRace", Xml.hms(r.time(k))).el("TimeSplit", Xml.hms(r.time(k) - previousTime)).el("TimeSegment", Xml.hms(r.time(k)))
                        .el("TimeOfDay", CLOCK.format(started.plusSeconds(r.time(k)).atOffset(zone)))
                        .el("AvgSplit", Xml.ms(Math.round((r.time(k) - previousTime) * 1000.0 / (s.length - previousLength))))
                        .el("AvgSegment", Xml.ms(Math.round(r.time(k) * 1000.0 / s.length))).close("Time");
            }
            x.close("Times");
        }
        if (r.started && !r.finished && r.status.isEmpty()) {
            tracking(x, r);
        }
        if (r.finished && e.photos > 0) {
            x.open("Pictures");
            for (int n = 1; n <= e.photos; n++) {
                x.el("PictureUrl", photoUrl(e, n));
            }
            x.close("Pictures");
        }
        x.close("Record");
    }

    /** Where a runner on the course is now: between the last split passed and the next one the data holds. */
    private void tracking(Xml x, Runner r) {
        Distance d = r.e.distance;
        int fromTime = r.last >= 0 ? r.time(r.last) : 0, fromLength = r.last >= 0 ? d.splits.get(r.last).length : 0;
        double at = fromLength;
        boolean slower = false;
        if (r.last + 1 < r.e.times.length && r.time(r.last + 1) > 0) {
            int toTime = r.time(r.last + 1), toLength = d.splits.get(r.last + 1).length;
            at = fromLength + (toLength - fromLength) * (double) (r.elapsed - fromTime) / (toTime - fromTime);
            slower = fromLength > 0 && (toTime - fromTime) * 1000.0 / (toLength - fromLength) > 1.15 * fromTime * 1000.0 / fromLength;
        }
        int metres = (int) Math.min(at, d.length - 1);
        x.open("Tracking").el("Segment", d.splits.get(Math.min(r.last + 1, d.splits.size() - 1)).segment).el("DistanceCompleted", metres)
                .el("AvgMilliSecs", metres > 0 ? r.elapsed * 1000L * 1000L / metres : 0).el("RaceTimerMilliSecs", r.elapsed * 1000L)
                .el("SlowDownWarning", slower ? "Yes" : "No");
        for (int i = 1; i < d.track.size(); i++) {
            double[] a = d.track.get(i - 1), b = d.track.get(i);
            if (metres <= b[2]) {
                double t = b[2] > a[2] ? (metres - a[2]) / (b[2] - a[2]) : 0;
                x.el("GPSPosition", String.format(Locale.ROOT, "%.6f,%.6f", a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t));
                break;
            }
        }
        x.close("Tracking");
    }

    static String photoUrl(Entrant e, int n) {
        return "https://timing.example/img/photo/" + e.bib + "-" + n + ".png";
    }

    /** The event record of event.xml, its dates moved to the race start; route, map and screen setup only with fullinfo=true. */
    private Reply eventInfo(Race race, Map<String, String> q) throws Exception {
        Document doc = (Document) eventDoc.cloneNode(true);
        Duration shift = Duration.between(eventDate.toInstant(zone), race.start);
        for (String name : new String[]{"Date", "EndDate", "DistanceStartDate", "DistanceEndDate"}) {
            NodeList list = doc.getElementsByTagName(name);
            for (int i = 0; i < list.getLength(); i++) {
                LocalDateTime t = LocalDateTime.parse(list.item(i).getTextContent().trim(), DMY).plus(shift);
                list.item(i).setTextContent(DMY.format(t));
            }
        }
        if (!"true".equalsIgnoreCase(q.get("fullinfo"))) {
            for (String name : new String[]{"GPSTrack", "GPSObject", "MapInfo", "Configurations", "MenuItems"}) {
                NodeList list = doc.getElementsByTagName(name);
                for (int i = list.getLength() - 1; i >= 0; i--) {
                    list.item(i).getParentNode().removeChild(list.item(i));
                }
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return Reply.xml(out.toString());
    }

    private Reply videoStreams(Map<String, String> q) {
        Xml x = new Xml().open("records");
        for (Map<String, String> s : videoStreams) {
            if (Xml.toInt(s.get("EventId"), -1) == eventId && (!q.containsKey("distance") || s.get("DistanceId").equals(q.get("distance")))) {
                x.open("Record");
                for (String key : new String[]{"Id", "DistanceId", "Title", "ResultsField", "Url", "HttpServer", "TimeFrom", "TimeTo", "Duration", "Offset"}) {
                    x.el(key, s.get(key));
                }
                x.close("Record");
            }
        }
        return Reply.xml(x.close("records").toString());
    }

    /** The finish camera's clip of one runner: the stream filming their finish, at their finish time. */
    Reply videoConfig(Map<String, String> q) {
        Race race = race();
        for (Runner r : race.runners.values()) {
            if (String.valueOf(r.e.bib).equals(q.get("bib")) && String.valueOf(eventId).equals(q.get("eventid")) && r.finished) {
                Distance d = r.e.distance;
                for (Map<String, String> s : videoStreams) {
                    for (int k = 0; k < d.splits.size(); k++) {
                        int from = Xml.seconds(s.get("TimeFrom")), to = Xml.seconds(s.get("TimeTo"));
                        if (d.splits.get(k).id.equals(s.get("ResultsField")) && s.get("DistanceId").equals(d.id) && r.time(k) >= from && r.time(k) <= to) {
                            long at = r.time(k) - from + Xml.toInt(s.get("Offset"), 0);
                            return Reply.text(200, s.get("HttpServer") + s.get("Url") + "?t=" + at);
                        }
                    }
                }
            }
        }
        return Reply.text(404, "no video");
    }

    // ---------------------------------------------------------------------------------------------------------
    // home feed

    /**
     * The home records of data/home.xml for the moment: a participant's own record (by onregid: waiting, running,
     * finished or out) first, then the one for everybody of the race's phase (pre, live, post), placeholders filled.
     */
    private Reply home(Race race, Map<String, String> q) {
        String phase = race.now.isBefore(race.start) ? "pre" : race.now.isBefore(race.end) ? "live" : "post";
        Map<String, String> values = new HashMap<>();
        values.put("[EVENT]", title);
        values.put("[DAYS]", String.valueOf(Math.max(0, (Duration.between(race.now, race.start).getSeconds() + 86399) / 86400)));
        long finished = race.runners.values().stream().filter(r -> r.finished && r.status.isEmpty()).count();
        values.put("[FINISHED]", String.valueOf(finished));
        values.put("[STARTERS]", String.valueOf(race.starters.getOrDefault(distances.get(0).id + "/", 0)));
        List<Runner> order = new ArrayList<>(race.runners.values());
        order.removeIf(r -> r.last < 0 || !r.status.isEmpty());
        order.sort(race::compareLatest);
        values.put("[LEADER]", order.isEmpty() ? "" : order.get(0).e.name());
        String state = null;
        Entrant e = byOnRegId(Xml.toInt(q.getOrDefault("onregid", ""), 0));
        if (e != null) {
            Runner r = race.runners.get(e);
            state = !r.status.isEmpty() ? "out" : r.finished ? "finished" : r.started ? "running" : "waiting";
            values.put("[FIRSTNAME]", e.get("FirstName"));
            values.put("[BIB]", String.valueOf(e.bib));
            values.put("[STARTGROUP]", e.get("StartGroup"));
            values.put("[STATUS]", r.status);
            values.put("[TIMINGPOINT]", r.last >= 0 ? e.distance.splits.get(r.last).title : "");
            values.put("[TIME]", r.last >= 0 ? Xml.hms(r.time(r.last)) : "");
            values.put("[RANK]", r.last >= 0 ? String.valueOf(r.ranks[r.last][0]) : "");
        }
        Xml x = new Xml().open("Home").open("Data");
        for (String pass : new String[]{"participant", "all"}) {
            for (Element record : Xml.children(home, "Record")) {
                String when = pass.equals("all") ? phase : state;
                if (record.getAttribute("for").equals(pass) && record.getAttribute("when").equals(when)) {
                    x.open("Record");
                    for (Element field : Xml.children(record, null)) {
                        String text = field.getTextContent().trim();
                        boolean known = true;
                        for (Map.Entry<String, String> v : values.entrySet()) {
                            known &= !(text.contains(v.getKey()) && v.getValue().isEmpty());
                            text = text.replace(v.getKey(), v.getValue());
                        }
                        // a line whose value is not known yet (e.g. no split passed) is left out
                        if (known) {
                            x.el(field.getTagName(), text);
                        }
                    }
                    x.close("Record");
                }
            }
        }
        return Reply.xml(x.close("Data").close("Home").toString());
    }
}
