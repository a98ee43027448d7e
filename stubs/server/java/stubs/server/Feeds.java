/*
 * Part of the local stand-in server (see LocalServer): the outside feeds — RSS news, the Facebook, Instagram,
 * YouTube and Flickr APIs in the shapes the app reads — and the images their replies name (solid-colour PNGs
 * drawn from data/images.csv). Data: data/news.xml, data/social.json, data/images.csv.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Element;

import stubs.server.LocalServer.Reply;
import stubs.server.RaceResults.Runner;

final class Feeds {
    private static final DateTimeFormatter DATA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final DateTimeFormatter GRAPH = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateTimeFormatter YOUTUBE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final LocalServer server;
    private final Element news;
    private final JsonObject social;
    private final List<Map<String, String>> images;

    Feeds(LocalServer server) throws Exception {
        this.server = server;
        news = Xml.read(server.file("news.xml")).getDocumentElement();
        try (Reader in = new InputStreamReader(new FileInputStream(server.file("social.json")), StandardCharsets.UTF_8)) {
            social = JsonParser.parseReader(in).getAsJsonObject();
        }
        images = Xml.csv(server.file("images.csv"));
    }

    /** Data times ("yyyy-MM-dd HH:mm:ss") are the race's local time. */
    private OffsetDateTime time(String dataTime) {
        return java.time.LocalDateTime.parse(dataTime, DATA_TIME).atOffset(server.race.zone);
    }

    static String imageUrl(String name) {
        return "https://timing.example/img/" + name + ".png";
    }

    // ---------------------------------------------------------------------------------------------------------
    // RSS

    /** One news feed (feed=...), newest first, at most limit items (default 20). */
    Reply rss(Map<String, String> q) {
        String feed = q.getOrDefault("feed", "news");
        List<Element> items = new ArrayList<>();
        for (Element item : Xml.children(news, "item")) {
            if (item.getAttribute("feed").equals(feed)) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            return Reply.text(404, "no such feed: " + feed);
        }
        items.sort(Comparator.comparing((Element i) -> i.getAttribute("date")).reversed());
        int limit = Xml.toInt(q.getOrDefault("limit", ""), 20);
        Xml x = new Xml().openRaw("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">")
                .open("channel").el("title", news.getAttribute("title") + " – " + feed).el("link", "https://timing.example/news/" + feed);
        for (Element item : items.subList(0, Math.min(limit, items.size()))) {
            String link = "https://timing.example/news/" + feed + "/" + item.getAttribute("id") + "/";
            x.open("item").el("title", Xml.text(item, "title")).el("link", link).el("guid", link)
                    .el("pubDate", RFC822.format(time(item.getAttribute("date")))).el("dc:creator", item.getAttribute("creator"))
                    .el("description", Xml.text(item, "description"));
            if (!item.getAttribute("image").isEmpty()) {
                x.el("image", imageUrl(item.getAttribute("image")));
            }
            x.el("content:encoded", "<p>" + Xml.text(item, "description") + "</p><p>" + Xml.text(item, "body") + "</p>").close("item");
        }
        return Reply.xml(x.close("channel").close("rss").toString());
    }

    // ---------------------------------------------------------------------------------------------------------
    // social APIs

    private List<JsonObject> posts(String network, String account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : social.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("network").getAsString().equals(network) && p.get("account").getAsString().equals(account)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString()).reversed());
        return list;
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /**
     * The error object holds only a message, whereas real Graph errors also carry a type and a
     * code, and real YouTube errors carry a code and an errors list.
     */
    private static Reply apiError(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return new Reply(status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /social/facebook/{page}/posts, /social/instagram/{account}/media, /social/youtube/search, /social/flickr/rest */
    Reply social(String path, Map<String, String> q) {
        String[] parts = path.split("/");
        String network = parts[0];
        if (network.equals("flickr")) {
            return flickr(q);
        }
        String key = q.getOrDefault(network.equals("youtube") ? "key" : "access_token", "");
        if (!key.equals(server.setting("key." + network))) {
            return apiError(401, "Invalid access token or key");
        }
        String account = network.equals("youtube") ? q.getOrDefault("channelid", "") : parts.length > 1 ? parts[1] : "";
        List<JsonObject> posts = posts(network, account);
        // Every network gets one default of 25 and no upper cap, whereas the YouTube Data API
        // defaults maxResults to 5 and allows at most 50.
        int limit = Xml.toInt(q.getOrDefault(network.equals("youtube") ? "maxresults" : "limit", ""), 25);
        posts = posts.subList(0, Math.min(limit, posts.size()));
        JsonArray data = new JsonArray();
        JsonObject reply = new JsonObject();
        // The fields parameter is ignored and each post gets this fixed set; the real Graph APIs
        // return only the fields asked for, and Instagram media gives just its id when none are
        // asked for.
        for (JsonObject p : posts) {
            JsonObject o = new JsonObject();
            OffsetDateTime date = time(s(p, "date"));
            switch (network) {
                case "facebook": {
                    o.addProperty("id", account + "_" + s(p, "id"));
                    if (p.has("text")) {
                        o.addProperty("message", s(p, "text"));
                    }
                    o.addProperty("created_time", GRAPH.format(date.withOffsetSameInstant(ZoneOffset.UTC)));
                    JsonObject from = new JsonObject();
                    from.addProperty("name", s(p, "from"));
                    from.addProperty("id", account);
                    o.add("from", from);
                    if (p.has("image")) {
                        o.addProperty("full_picture", imageUrl(s(p, "image")));
                    }
                    break;
                }
                case "instagram":
                    o.addProperty("id", s(p, "id"));
                    o.addProperty("media_type", s(p, "type"));
                    o.addProperty("media_url", imageUrl(s(p, "image")));
                    o.addProperty("permalink", "https://timing.example/social/instagram/" + account + "/p/" + s(p, "id"));
                    if (p.has("text")) {
                        o.addProperty("caption", s(p, "text"));
                    }
                    o.addProperty("timestamp", GRAPH.format(date.withOffsetSameInstant(ZoneOffset.UTC)));
                    break;
                case "youtube": {
                    JsonObject id = new JsonObject();
                    id.addProperty("kind", "youtube#video");
                    id.addProperty("videoId", s(p, "id"));
                    o.add("id", id);
                    JsonObject snippet = new JsonObject();
                    snippet.addProperty("publishedAt", YOUTUBE.format(date.withOffsetSameInstant(ZoneOffset.UTC)));
                    snippet.addProperty("channelId", account);
                    snippet.addProperty("title", s(p, "title"));
                    snippet.addProperty("description", s(p, "text"));
                    snippet.addProperty("channelTitle", s(p, "from"));
                    JsonObject thumbnails = new JsonObject();
                    // Both sizes name the same image, whereas real search results list default,
                    // medium and high thumbnails.
                    for (String size : new String[]{"medium", "standard"}) {
                        JsonObject t = new JsonObject();
                        t.addProperty("url", imageUrl(s(p, "image")));
                        thumbnails.add(size, t);
                    }
                    snippet.add("thumbnails", thumbnails);
                    o.add("snippet", snippet);
                    break;
                }
                default:
                    return apiError(404, "Unknown network: " + network);
            }
            data.add(o);
        }
        // Only the list is sent; real Graph replies add a paging object and YouTube search adds
        // kind, etag, pageInfo and page tokens, so no second page can be asked for.
        reply.add(network.equals("youtube") ? "items" : "data", data);
        return Reply.json(reply.toString());
    }

    private List<JsonObject> sets() {
        List<JsonObject> sets = new ArrayList<>();
        for (JsonElement c : social.getAsJsonObject("flickr").getAsJsonArray("collections")) {
            c.getAsJsonObject().getAsJsonArray("sets").forEach(s -> sets.add(s.getAsJsonObject()));
        }
        return sets;
    }

    private static Reply flickrFail(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("stat", "fail");
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return Reply.json(reply.toString());
    }

    /** Flickr REST: collections.getTree (user_id), photosets.getInfo and photosets.getPhotos (photoset_id, per_page). */
    private Reply flickr(Map<String, String> q) {
        JsonObject account = social.getAsJsonObject("flickr");
        if (!q.getOrDefault("api_key", "").equals(server.setting("key.flickr"))) {
            return flickrFail(100, "Invalid API Key (Key not found)");
        }
        String method = q.getOrDefault("method", "");
        JsonObject reply = new JsonObject();
        if (method.equals("flickr.collections.getTree")) {
            if (!s(account, "user").equals(q.get("user_id"))) {
                return flickrFail(1, "User not found");
            }
            JsonArray collections = new JsonArray();
            for (JsonElement c : account.getAsJsonArray("collections")) {
                JsonObject collection = new JsonObject();
                collection.addProperty("title", s(c.getAsJsonObject(), "title"));
                JsonArray sets = new JsonArray();
                for (JsonElement e : c.getAsJsonObject().getAsJsonArray("sets")) {
                    JsonObject set = new JsonObject();
                    for (String key : new String[]{"id", "title", "description"}) {
                        set.addProperty(key, s(e.getAsJsonObject(), key));
                    }
                    sets.add(set);
                }
                collection.add("set", sets);
                collections.add(collection);
            }
            JsonObject tree = new JsonObject();
            tree.add("collection", collections);
            reply.add("collections", tree);
        } else if (method.equals("flickr.photosets.getInfo") || method.equals("flickr.photosets.getPhotos")) {
            JsonObject set = sets().stream().filter(x -> s(x, "id").equals(q.get("photoset_id"))).findFirst().orElse(null);
            if (set == null) {
                return flickrFail(1, "Photoset not found");
            }
            JsonArray photos = set.getAsJsonArray("photos");
            JsonObject out = new JsonObject();
            out.addProperty("id", s(set, "id"));
            if (method.equals("flickr.photosets.getInfo")) {
                int views = 0;
                for (JsonElement p : photos) {
                    views += p.getAsJsonObject().get("views").getAsInt();
                }
                // Real getInfo replies also give owner, title and description, the last two as
                // objects holding _content; all three are left out here.
                out.addProperty("username", s(account, "username"));
                out.addProperty("primary", s(photos.get(0).getAsJsonObject(), "id"));
                out.addProperty("secret", s(set, "secret"));
                out.addProperty("server", s(set, "server"));
                // This is always 1, whereas the real reply names the farm of the set's primary
                // photo.
                out.addProperty("farm", 1);
                out.addProperty("count_photos", photos.size());
                out.addProperty("count_views", views);
                out.addProperty("date_create", time(s(set, "created")).toEpochSecond());
            } else {
                // There is no cap here, whereas the real API caps per_page at 500 and adds page,
                // pages, perpage and total for paging, which this reply lacks.
                int perPage = Xml.toInt(q.getOrDefault("per_page", ""), 500);
                JsonArray list = new JsonArray();
                for (int i = 0; i < Math.min(perPage, photos.size()); i++) {
                    JsonObject p = photos.get(i).getAsJsonObject(), o = new JsonObject();
                    o.addProperty("id", s(p, "id"));
                    o.addProperty("title", s(p, "title"));
                    o.addProperty("ownername", s(account, "username"));
                    o.addProperty("views", p.get("views").getAsInt());
                    o.addProperty("url_m", imageUrl(s(p, "image")));
                    list.add(o);
                }
                out.add("photo", list);
            }
            reply.add("photoset", out);
        } else {
            return flickrFail(112, "Method \"" + method + "\" not found");
        }
        reply.addProperty("stat", "ok");
        return Reply.json(reply.toString());
    }

    /** A set's cover on the image farm: /{server}/{primary}_{secret}.jpg, drawn as its primary photo. */
    Reply flickrImage(String path) throws IOException {
        for (JsonObject set : sets()) {
            JsonObject primary = set.getAsJsonArray("photos").get(0).getAsJsonObject();
            if (path.equals("/" + s(set, "server") + "/" + s(primary, "id") + "_" + s(set, "secret") + ".jpg")) {
                return image(s(primary, "image") + ".png");
            }
        }
        return Reply.text(404, "no such photo");
    }

    // ---------------------------------------------------------------------------------------------------------
    // images

    /** /img/{name}.png from images.csv; /img/photo/{bib}-{n}.png: a finisher's n-th finish photo. */
    Reply image(String path) throws IOException {
        String name = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
        if (name.startsWith("photo/")) {
            String[] bibAndNumber = name.substring("photo/".length()).split("-");
            int n = bibAndNumber.length == 2 ? Xml.toInt(bibAndNumber[1], 0) : 0;
            for (Runner r : server.race.race().runners.values()) {
                if (String.valueOf(r.e.bib).equals(bibAndNumber[0]) && r.finished && n >= 1 && n <= r.e.photos) {
                    return image("finish-" + n + ".png");
                }
            }
            return Reply.text(404, "no such photo");
        }
        for (Map<String, String> row : images) {
            if (row.get("name").equals(name)) {
                return new Reply(200, "image/png", png(Integer.parseInt(row.get("width")), Integer.parseInt(row.get("height")),
                        Integer.parseInt(row.get("colour"), 16)));
            }
        }
        return Reply.text(404, "no such image: " + name);
    }

    /** A PNG of one colour (8-bit RGB, no filter). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
