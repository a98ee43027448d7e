/*
 * Part of the local stand-in server (see LocalServer): the registration service (event list, registrations,
 * discounts, team choice), "my results", the training teams (workouts JSON) and the push service.
 * Data: data/onreg.json (events, identities with their registrations and past results) and data/workouts.json.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.LocalServer.Reply;
import stubs.server.RaceResults.Entrant;
import stubs.server.RaceResults.Race;
import stubs.server.RaceResults.Runner;

/**
 * Answers the registration, results, training-team and push requests from onreg.json and
 * workouts.json, which the constructor loads once, while team choices and push subscriptions live
 * only in in-memory maps. Event-list requests need no id; the other /onreg/ paths need an onregid
 * equal to the onreg.id setting, or they get a 403. A text field may be a plain string or an
 * object keyed by language: str takes its "en" entry and local takes the asked language when it is
 * present. Registrations and results for the race's event are joined to the RaceResults entrants
 * by OnReg id, so myResults also lists a finished runner with an empty status. workouts subtracts
 * the stored team choices from each team's free places, never going below zero. push checks the
 * service id and an MD5 of the request fields before it changes the ids a device follows, and its
 * list method skips both checks.
 */
final class OnReg {
    private static final DateTimeFormatter DATA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DMY_HM = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

    private final LocalServer server;
    private final JsonObject data;
    private final JsonArray teams;
    /** Push subscriptions: "device/event" to the OnReg ids followed. */
    private final Map<String, Set<Integer>> subscriptions = new ConcurrentHashMap<>();
    /** Team choices: profile record id to team id. */
    private final Map<String, Integer> teamChoices = new ConcurrentHashMap<>();

    OnReg(LocalServer server) throws Exception {
        this.server = server;
        data = json("onreg.json");
        teams = json("workouts.json").getAsJsonArray("teams");
    }

    private JsonObject json(String name) throws Exception {
        try (Reader in = new InputStreamReader(new FileInputStream(server.file(name)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonObject() ? str(e.getAsJsonObject(), "en") : e.getAsString();
    }

    private static String local(JsonObject o, String key, String lang) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() && e.getAsJsonObject().has(lang) ? e.getAsJsonObject().get(lang).getAsString() : str(o, key);
    }

    private Instant instant(String dataTime) {
        return LocalDateTime.parse(dataTime, DATA_TIME).toInstant(server.race.zone);
    }

    private String dmy(String dataTime) {
        return DMY_HM.format(LocalDateTime.parse(dataTime, DATA_TIME));
    }

    private List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o.has(key)) {
            o.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        }
        return list;
    }

    private JsonObject event(int id) {
        return list(data, "events").stream().filter(e -> e.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** An identity by its id or by the OnReg id of one of its registrations (what the app's profile knows). */
    private JsonObject identity(String id) {
        return list(data, "identities").stream().filter(i -> str(i, "id").equals(id)
                || list(i, "registrations").stream().anyMatch(r -> str(r, "onRegId").equals(id))).findFirst().orElse(null);
    }

    Reply handle(String path, Map<String, String> q) {
        if (path.startsWith("events")) {
            return events(q);
        }
        if (!server.setting("onreg.id").equals(q.get("onregid"))) {
            return Reply.text(403, "unknown onregid");
        }
        if (path.startsWith("registrations")) {
            return registrations(q);
        } else if (path.startsWith("discounts")) {
            return discounts(q);
        } else if (path.startsWith("setteam")) {
            return setTeam(q);
        }
        return Reply.text(404, "not found: " + path);
    }

    /** The company's events (of the clients asked for) that have not ended by the date given, in date order, texts in lang. */
    private Reply events(Map<String, String> q) {
        Instant after = Instant.ofEpochSecond(Long.parseLong(q.getOrDefault("date", "0")));
        List<String> clients = Arrays.asList(q.getOrDefault("clients", "").split(","));
        String lang = q.getOrDefault("lang", "en");
        List<JsonObject> events = list(data, "events");
        events.removeIf(e -> !str(e, "company").equals(q.get("company")) || !clients.contains(str(e, "client"))
                || instant(str(e, "end")).isBefore(after));
        events.sort(Comparator.comparing(e -> str(e, "date")));
        Xml x = new Xml().open("EventList");
        for (JsonObject e : events) {
            x.open("Event").el("EventId", e.get("id").getAsInt()).el("eventStatus", e.get("status").getAsInt())
                    .el("EventVisible", e.get("visible").getAsBoolean() ? "Yes" : "No").el("EventName", local(e, "name", lang))
                    .el("EventLocation", str(e, "location")).el("EventAddress", str(e, "address")).el("EventGPS", str(e, "gps"))
                    .el("EventSport", e.get("sport").getAsInt());
            e.getAsJsonArray("hashtags").forEach(h -> x.el("EventHashTag", h.getAsString()));
            x.el("EventCurrency", str(e, "currency")).el("EventDate", str(e, "date")).el("EventEndDate", str(e, "end"))
                    .el("EventInfoShort", local(e, "infoShort", lang)).el("EventInfoLong", local(e, "infoLong", lang))
                    .el("EventImageShare", str(e, "image")).el("evententryopens", str(e, "entryOpens"))
                    .el("evententrycloses", str(e, "entryCloses")).el("EventEntryUrl", str(e, "entryUrl"))
                    .el("eventstartlisturl", str(e, "startListUrl")).el("EventOrganiserUrl", str(e, "organiserUrl"));
            for (JsonObject d : list(e, "distances")) {
                x.open("EventDistance").el("EventDistanceId", str(d, "id")).el("EventDistanceShortName", local(d, "name", lang))
                        .el("EventDistanceStartDateTime", str(d, "start"));
                for (JsonObject fee : list(d, "fees")) {
                    x.open("EventDistanceEntryFee").el("EventDistanceEntryFeeStart", str(fee, "start"))
                            .el("EventDistanceEntryFeeEnd", str(fee, "end")).el("EventDistanceEntryFeeAmount", str(fee, "amount"))
                            .el("EventDistanceEntryFeeServiceFee", str(fee, "serviceFee"))
                            .el("EventDistanceEntryFeeMaxEntries", str(fee, "maxEntries")).close("EventDistanceEntryFee");
                }
                x.close("EventDistance");
            }
            x.close("Event");
        }
        return Reply.xml(x.close("EventList").toString());
    }

    /** An identity's registrations, next event first; for the race the distance and category come from the entrant. */
    private Reply registrations(Map<String, String> q) {
        JsonObject identity = identity(q.getOrDefault("identityid", ""));
        Xml x = new Xml().open("Records");
        if (identity != null) {
            List<JsonObject> list = list(identity, "registrations");
            list.sort(Comparator.comparing(r -> str(event(r.get("eventId").getAsInt()), "date")));
            for (JsonObject r : list) {
                JsonObject e = event(r.get("eventId").getAsInt());
                Entrant entrant = e.get("id").getAsInt() == server.race.eventId ? server.race.byOnRegId(r.get("onRegId").getAsInt()) : null;
                x.open("Record").el("EventId", e.get("id").getAsInt()).el("EntryId", str(r, "entryId")).el("OnRegId", str(r, "onRegId"))
                        .el("Distance", entrant != null ? entrant.distance.title : str(r, "distance"))
                        .el("Category", entrant != null && entrant.category != null ? entrant.category.title : str(r, "category"))
                        .el("EventName", str(e, "name")).el("EventDate", dmy(str(e, "date"))).el("EventEndDate", dmy(str(e, "end")))
                        .el("SignupStatus", "SUBSCRIBED").el("SignupUrl", str(e, "entryUrl")).close("Record");
            }
        }
        return Reply.xml(x.close("Records").toString());
    }

    /**
     * Discounts on events still open for entry: the event's discount, or its returning-runner discount for an
     * identity with past results; with an identity also whether it is signed up.
     */
    private Reply discounts(Map<String, String> q) {
        JsonObject identity = q.containsKey("identityid") ? identity(q.get("identityid")) : null;
        Instant now = Instant.now();
        Xml x = new Xml().open("Records");
        List<JsonObject> events = list(data, "events");
        events.sort(Comparator.comparing(e -> str(e, "date")));
        for (JsonObject e : events) {
            int pct = e.has("discount") ? e.get("discount").getAsInt() : 0;
            if (pct == 0 || !e.get("visible").getAsBoolean() || instant(str(e, "entryCloses")).isBefore(now)) {
                continue;
            }
            x.open("Record").el("EventId", e.get("id").getAsInt()).el("EventName", str(e, "name"))
                    .el("EventDate", dmy(str(e, "date"))).el("EventEndDate", dmy(str(e, "end")));
            if (identity != null) {
                boolean signedUp = list(identity, "registrations").stream().anyMatch(r -> r.get("eventId").getAsInt() == e.get("id").getAsInt());
                x.el("SignupStatus", signedUp ? "SUBSCRIBED" : "NOT-SUBSCRIBED");
                if (!list(identity, "results").isEmpty() && e.has("returningDiscount")) {
                    pct = e.get("returningDiscount").getAsInt();
                }
            }
            x.el("SignupUrl", str(e, "entryUrl")).el("EventDiscountPct", pct).close("Record");
        }
        return Reply.xml(x.close("Records").toString());
    }

    /** A profile's choice of training team: true when the team exists (the choice then counts against its places). */
    private Reply setTeam(Map<String, String> q) {
        int team = Xml.toInt(q.getOrDefault("value", ""), -1);
        boolean exists = false;
        for (JsonElement t : teams) {
            exists |= t.getAsJsonObject().get("id").getAsInt() == team;
        }
        if (!exists || q.getOrDefault("recordid", "").isEmpty() || q.getOrDefault("recordkey", "").isEmpty()) {
            return Reply.text(200, "false");
        }
        teamChoices.put(q.get("recordid"), team);
        return Reply.text(200, "true");
    }

    /** Results of an identity (method=myresults): past ones from the data and, once finished, the race's, newest first. */
    Reply myResults(Map<String, String> q) {
        JsonObject identity = identity(q.getOrDefault("identityid", ""));
        if (identity == null) {
            return RaceResults.error("Unknown identity");
        }
        List<String[]> rows = new ArrayList<>();
        for (JsonObject r : list(identity, "results")) {
            rows.add(new String[]{str(r, "date"), str(r, "eventId"), str(r, "entryId"), str(r, "onRegId"), str(r, "distance"), str(r, "category"),
                    str(r, "eventName"), str(r, "time"), str(r, "posAll"), str(r, "posSex"), str(r, "posCat")});
        }
        Race race = server.race.race();
        for (JsonObject reg : list(identity, "registrations")) {
            Entrant e = reg.get("eventId").getAsInt() == server.race.eventId ? server.race.byOnRegId(reg.get("onRegId").getAsInt()) : null;
            Runner r = e == null ? null : race.runners.get(e);
            if (r != null && r.finished && r.status.isEmpty()) {
                int k = e.times.length - 1;
                rows.add(new String[]{DATA_TIME.format(race.start.atOffset(server.race.zone)), String.valueOf(server.race.eventId),
                        String.valueOf(e.entryId), String.valueOf(e.onRegId), e.distance.title, e.category == null ? "" : e.category.title,
                        server.race.title, Xml.hms(r.time(k)), String.valueOf(r.ranks[k][0]), String.valueOf(r.ranks[k][1]), String.valueOf(r.ranks[k][2])});
            }
        }
        rows.sort(Comparator.comparing((String[] row) -> row[0]).reversed());
        int records = Xml.toInt(q.getOrDefault("records", ""), 100);
        Xml x = new Xml().open("Records");
        for (String[] row : rows.subList(0, Math.min(records, rows.size()))) {
            x.open("Record").el("EventId", row[1]).el("EntryId", row[2]).el("OnRegId", row[3]).el("Distance", row[4]).el("Category", row[5])
                    .el("EventName", row[6]).el("EventDate", dmy(row[0])).el("TimeRace", row[7])
                    .el("PosAll", row[8]).el("PosSex", row[9]).el("PosCat", row[10]).close("Record");
        }
        return Reply.xml(x.close("Records").toString());
    }

    /** Training teams with their places left and their coming sessions (from today, in date order, limit per team). */
    Reply workouts(Map<String, String> q) {
        LocalDate today = LocalDate.now(server.race.zone);
        int limit = Xml.toInt(q.getOrDefault("limit", ""), 10);
        JsonArray out = new JsonArray();
        for (JsonElement element : teams) {
            JsonObject t = element.getAsJsonObject();
            int id = t.get("id").getAsInt();
            long chosen = teamChoices.values().stream().filter(v -> v == id).count();
            JsonObject w = new JsonObject();
            w.addProperty("ID", id);
            w.addProperty("Available", Math.max(0, t.get("capacity").getAsInt() - t.get("members").getAsInt() - chosen));
            w.addProperty("Team", str(t, "team"));
            w.addProperty("Presentation", str(t, "presentation"));
            w.addProperty("TeamWebURL", str(t, "web"));
            w.addProperty("PresentationImageURL", str(t, "image"));
            w.addProperty("ExtraInfo", str(t, "extra"));
            List<JsonObject> sessions = list(t, "trainings");
            sessions.removeIf(s -> LocalDate.parse(str(s, "date")).isBefore(today));
            sessions.sort(Comparator.comparing((JsonObject s) -> str(s, "date") + str(s, "time")));
            JsonArray details = new JsonArray();
            for (JsonObject s : sessions.subList(0, Math.min(limit, sessions.size()))) {
                JsonObject d = new JsonObject();
                d.addProperty("TrainingDate", LocalDate.parse(str(s, "date")).format(DateTimeFormatter.ofPattern("dd/MM/yy")));
                d.addProperty("TrainingTime", str(s, "time"));
                String[][] keys = {{"event", "TrainingEvent"}, {"type", "TrainingType"}, {"place", "TrainingPlace"}, {"intensity", "TrainingIntensity"},
                        {"description", "TrainingDescription"}, {"distance", "TrainingDistance"}, {"remark", "TrainingRemark"}, {"url", "URL"}};
                for (String[] key : keys) {
                    if (s.has(key[0])) {
                        d.add(key[1], s.get(key[0]));
                    }
                }
                details.add(d);
            }
            w.add("details", details);
            out.add(w);
        }
        JsonObject reply = new JsonObject();
        reply.add("workouts", out);
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        return Reply.json(gson.toJson(reply));
    }

    /**
     * Push subscriptions per device and event (https://timing.example/api/push/): subscribe / unsubscribe one
     * participant, checked against the service id and the request's MD5 checksum; method=list answers the OnReg
     * ids a device follows in an event.
     */
    synchronized Reply push(Map<String, String> q) throws Exception {
        String method = q.getOrDefault("method", ""), device = q.getOrDefault("deviceid", ""), event = q.getOrDefault("eventid", "");
        String key = device + "/" + event;
        if (method.equals("list")) {
            return Reply.text(200, String.join(",", subscriptions.getOrDefault(key, new TreeSet<>()).stream().map(String::valueOf).toList()));
        }
        if (!server.setting("push.serviceid").equals(q.get("serviceid"))) {
            return Reply.text(200, "error: unknown service");
        }
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                ("RaceService@AppPushRequest@" + q.get("serviceid") + "@" + device + "@" + event + "@" + q.getOrDefault("entryid", "")
                        + "@" + method).getBytes(StandardCharsets.UTF_8))));
        if (!expected.equalsIgnoreCase(q.getOrDefault("checksum", ""))) {
            return Reply.text(200, "error: bad checksum");
        }
        int onRegId = Xml.toInt(q.getOrDefault("onregid", ""), 0);
        if (Xml.toInt(event, -1) != server.race.eventId || server.race.byOnRegId(onRegId) == null) {
            return Reply.text(200, "error: unknown participant");
        }
        if (method.equals("subscribe")) {
            subscriptions.computeIfAbsent(key, k -> new TreeSet<>()).add(onRegId);
            return Reply.text(200, "subscribed");
        } else if (method.equals("unsubscribe")) {
            subscriptions.computeIfAbsent(key, k -> new TreeSet<>()).remove(onRegId);
            return Reply.text(200, "unsubscribed");
        }
        return Reply.text(200, "error: unknown method");
    }
}
