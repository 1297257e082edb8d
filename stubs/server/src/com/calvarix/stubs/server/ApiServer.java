/*
 * Replacement of the remote wxengine API server, which cannot be had here. A plain HTTP server on
 * the JDK's com.sun.net.httpserver that answers every /wxengine/rest/... call of the app and of its
 * client library from its data file stubs/server/data.csv: spots and stations, regions, features,
 * accounts.
 * Sessions, profiles, favourites, containers, alerts, alert devices, onsite reports and members are
 * kept in memory; models, model data, tides and images are computed (see Weather).
 * Every JSON answer carries "status": {"status_code", "status_message"}: 0 success, 1 failure,
 * 2 invalid or expired token. Accounts are free members.
 * Start alone: java -cp target/test-classes com.calvarix.stubs.server.ApiServer [port]
 */
package com.calvarix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final String PREFIX = "/wxengine/rest/";

    static class Region {
        int id;
        String name;
        TimeZone tz;
    }

    static class Spot {
        int id, type, provider, status, rank, dir;
        String name;
        double lat, lon, avg, gust, lull, atemp, wtemp, pres, wave, period;
        boolean premium;
        Region region;
    }

    static class Profile {
        int id;
        String name;
        List<Integer> spots = new ArrayList<>();
        List<Map<String, Object>> containers = new ArrayList<>();
    }

    static class Account {
        String email, username, password;
        int zip, activeProfile;
        List<Profile> profiles = new ArrayList<>();
        List<Map<String, Object>> alerts = new ArrayList<>();
        Map<String, Object> device = new LinkedHashMap<>();
        List<String> pushTokens = new ArrayList<>();
    }

    /** A session: a token, signed in to an account or not. */
    static class Session {
        Account account;
    }

    private final HttpServer server;
    private final Map<Integer, Region> regions = new HashMap<>();
    private final List<Spot> spots = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Map<String, Object>> features = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private int nextId = 5000;

    private ApiServer(HttpServer server) throws IOException {
        this.server = server;
        load();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server at " + s.getBaseUrl());
    }

    // ---- data ----

    private void load() throws IOException {
        Path file = Paths.get("stubs/server/data.csv");
        if (!Files.exists(file))
            file = Paths.get(System.getProperty("apiserver.data", "data.csv"));
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            if (f[0].equals("region")) {
                Region r = new Region();
                r.id = Integer.parseInt(f[1]);
                r.name = f[2];
                r.tz = TimeZone.getTimeZone(f[3]);
                regions.put(r.id, r);
            } else if (f[0].equals("spot")) {
                Spot s = new Spot();
                s.name = f[2];
                int[] n = new int[20];
                double[] d = new double[20];
                for (int i = 3; i < 20; i++) {
                    d[i] = Double.parseDouble(f[i]);
                    n[i] = (int) d[i];
                }
                s.id = Integer.parseInt(f[1]);
                s.type = n[3];
                s.provider = n[4];
                s.status = n[5];
                s.lat = d[6];
                s.lon = d[7];
                s.region = regions.get(n[8]);
                s.rank = n[9];
                s.premium = n[10] == 1;
                s.avg = d[11];
                s.gust = d[12];
                s.lull = d[13];
                s.dir = n[14];
                s.atemp = d[15];
                s.wtemp = d[16];
                s.pres = d[17];
                s.wave = d[18];
                s.period = d[19];
                spots.add(s);
            } else if (f[0].equals("feature")) {
                features.add(map("id", f[1], "memberLevels", Arrays.asList(f[2].split("\\|"))));
            } else if (f[0].equals("account")) {
                Account a = addAccount(f[1], f[2], f[3]);
                a.zip = Integer.parseInt(f[4]);
                for (String id : f[5].split("\\|"))
                    a.profiles.get(0).spots.add(Integer.parseInt(id));
            } else if (f[0].equals("report")) {
                addReport(Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        System.currentTimeMillis() - Long.parseLong(f[3]) * 60000L,
                        map("avg", f[4], "gust", f[5], "lull", f[6], "direction", f[7], "temperature", f[8],
                                "primary_activity", f[9], "narrative", f[10], "note", f[11], "app_id", "data"));
            }
        }
    }

    private Account addAccount(String email, String username, String password) {
        Account a = new Account();
        a.email = email;
        a.username = username;
        a.password = password;
        Profile p = new Profile();
        p.id = nextId++;
        p.name = "Favorites";
        a.profiles.add(p);
        a.activeProfile = p.id;
        a.device.put("alert_device_id", nextId++);
        a.device.put("alert_device_type_id", 5);
        a.device.put("name", "Android");
        accounts.put(email.toLowerCase(), a);
        return a;
    }

    private Spot spot(int id) {
        for (Spot s : spots)
            if (s.id == id) return s;
        return null;
    }

    private Region nearestRegion(double lat, double lon) {
        Spot best = null;
        for (Spot s : spots)
            if (best == null || km(s.lat, s.lon, lat, lon) < km(best.lat, best.lon, lat, lon)) best = s;
        return best.region;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        int code = 200;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                Map<String, String> b = text.startsWith("{") ? flatJson(text) : query(text);
                for (Map.Entry<String, String> e : b.entrySet())
                    q.putIfAbsent(e.getKey(), e.getValue());
            }
            String path = ex.getRequestURI().getPath();
            String ep = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path.startsWith("/tiles/") || path.startsWith("/assets/") ? path.substring(1) : "";
            answer = image(ep, q);
            if (answer == null) {
                synchronized (this) {
                    answer = route(ep, q);
                }
            }
            if (answer == null) {
                code = 404;
                answer = status(1, "Unknown endpoint " + path);
            }
        } catch (Exception e) {
            code = 500;
            answer = status(1, String.valueOf(e));
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : (answer instanceof String ? (String) answer : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query or form text to a map; the first value of a repeated name wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static final Pattern PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+0-9.eE]+|true|false|null)");

    /** The name/value pairs of a JSON body, nested objects flattened. */
    static Map<String, String> flatJson(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher x = PAIR.matcher(text);
        while (x.find())
            m.putIfAbsent(x.group(1), x.group(3) != null ? x.group(3).replace("\\\"", "\"") : x.group(2));
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> status(int code, String message) {
        return map("status", map("status_code", code, "status_message", message));
    }

    static Map<String, Object> ok() {
        return status(0, "OK");
    }

    static double num(Map<String, String> q, String name, double def) {
        try {
            return Double.parseDouble(q.get(name));
        } catch (Exception e) {
            return def;
        }
    }

    static int integer(Map<String, String> q, String name, int def) {
        return (int) num(q, name, def);
    }

    static String first(Map<String, String> q, String... names) {
        for (String n : names)
            if (q.get(n) != null && !q.get(n).isEmpty()) return q.get(n);
        return null;
    }

    // ---- units ----

    /** The wind unit asked for: kph, kts, m/s or (by default) mph. */
    static String speedLabel(String unit) {
        String u = unit == null ? "" : unit.toLowerCase();
        return u.startsWith("k") && !u.startsWith("kt") && !u.startsWith("kn") ? "kph" : u.startsWith("k") ? "kts"
                : u.startsWith("m/s") || u.equals("ms") || u.equals("mps") ? "m/s" : "mph";
    }

    static double speed(double kts, String unit) {
        String u = speedLabel(unit);
        return kts * (u.equals("kph") ? 1.852 : u.equals("kts") ? 1 : u.equals("m/s") ? 0.514444 : 1.15078);
    }

    static double temp(double c, String unit) {
        return unit != null && unit.toLowerCase().startsWith("c") ? c : c * 9 / 5 + 32;
    }

    static double distance(double km, String unit) {
        return unit != null && unit.toLowerCase().startsWith("k") ? km : km / 1.609344;
    }

    // ---- routes ----

    private Object route(String ep, Map<String, String> q) {
        switch (ep) {
            case "session/getToken":
                if (first(q, "wf_apikey") == null) return status(1, "Missing API key");
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, new Session());
                Map<String, Object> m = ok();
                m.put("wf_token", token);
                return user(m, token, sessions.get(token));
            case "tide/getTideData": return tides(q); // the library asks for tides with no token
            case "sst/getDates":
                return dates();
        }
        String token = q.get("wf_token");
        Session s = token == null ? null : sessions.get(token);
        if (s == null) return status(2, "Invalid or expired token");
        Account a = s.account;
        switch (ep) {
            case "session/checkToken":
                return user(ok(), token, s);
            case "session/authUser": {
                Account found = accounts.get(String.valueOf(q.get("wf_user")).toLowerCase());
                for (Account x : accounts.values())
                    if (x.username.equalsIgnoreCase(String.valueOf(q.get("wf_user")))) found = x;
                if (found == null || !found.password.equals(q.get("wf_pass")))
                    return status(1, "Invalid username or password");
                s.account = found;
                return user(ok(), token, s);
            }
            case "session/purgeToken":
                sessions.remove(token);
                return ok();
            case "member/addMember": {
                String email = first(q, "email");
                if (email == null || first(q, "password") == null) return status(1, "E-mail and password are required");
                if (accounts.containsKey(email.toLowerCase())) return status(1, "An account with this e-mail exists");
                s.account = addAccount(email, email.split("@")[0], q.get("password"));
                return user(ok(), token, s);
            }
            case "member/sendPasswordResetToken":
                return accounts.containsKey(String.valueOf(first(q, "wf_username", "email")).toLowerCase())
                        ? ok() : status(1, "No account with this e-mail");
            case "spot/getSpotSetBySearch":
            case "spot/getSpotSetByLatLon":
            case "spot/getSpotSetByZoomLevel":
            case "spot/getSpotSetByList":
            case "spot/getSpotSetByProfile":
            case "spot/getSpotSetByTides":
                return spotSet(ep.substring("spot/getSpotSetBy".length()), q, s);
            case "spot/getCompleteReport":
                return completeReport(q);
            case "report/getOnsiteReportSet":
                return onsiteReports(q);
            case "collection/onsiteReport": {
                Map<String, Object> r = addReport(num(q, "latitude", num(q, "lat", 0)), num(q, "longitude", num(q, "lon", 0)),
                        System.currentTimeMillis(), new LinkedHashMap<>(q));
                return map("status", ok().get("status"), "report_id", r.get("report_id"), "server_id", r.get("report_id"));
            }
            case "forecast/addFeedback":
                feedback.add(q);
                return ok();
            case "ad/getBannerAd": {
                String[] what = String.valueOf(q.get("what")).split(",");
                String size = what[0].replace("_", "");
                return map("status", ok().get("status"), "size", size, "show_ads", true,
                        "html", "<html><body><a href=\"https://ads.example/" + (what.length > 1 ? what[1] : "") + "\">" + size + "</a></body></html>");
            }
            case "model/getAvailableModelsByArea":
            case "model/getAvailableModelsByLatLon":
            case "model/getAvailableModelsBySpot":
                return models(q);
            case "model/getModelDataBySpot":
            case "model/getModelDataByLatLon":
                return modelData(q);
            case "forecast/getAvailableOperationalForecasts":
            case "forecast/getOperationalForecast":
                return operationalForecasts(q);
        }
        if (a == null) return ep.matches("(profile|alert)/.*") ? status(1, "Not signed in") : null;
        return member(ep, q, a);
    }

    /**
     * User fields: under "wf_user" as the token fetch gives them, and flat as sign-in and checks read
     * them; with the features and the member levels that have them.
     */
    private Map<String, Object> user(Map<String, Object> m, String token, Session s) {
        Account a = s.account;
        boolean free = a != null;
        String level = a == null ? "guest" : "free";
        String levelName = a == null ? "Guest" : "Free";
        String username = a == null ? "Guest" : a.username;
        int access = a == null ? 0 : 1;
        m.put("wf_user", map("access_level", access, "wf_username", username, "email", a == null ? "" : a.email,
                "member_level_name", levelName, "member_level", level,
                "active_profile_id", a == null ? 0 : a.activeProfile, "zip", a == null ? 0 : a.zip));
        m.put("token", token);
        m.put("username", username);
        m.put("email", a == null ? "" : a.email);
        m.put("access_level", access);
        m.put("member_level", level);
        m.put("member_level_name", levelName);
        m.put("zip", a == null ? 0 : a.zip);
        m.put("profile_id", a == null ? 0 : a.activeProfile);
        m.put("show_ads", "true");
        m.put("can_toggle_ads", "false");
        m.put("show_ads_toggle", "false");
        m.put("default_ads_toggle_state", "1");
        m.put("trial_msg", "");
        m.put("msg_title", free ? "Plus membership" : "");
        m.put("msg_msg", free ? "Plus members see every station and no ads." : "");
        m.put("msg_action_labels", free ? Arrays.asList("Sign up", "Not now") : Collections.emptyList());
        m.put("msg_action_types", free ? Arrays.asList("1", "-1") : Collections.emptyList());
        m.put("msg_action_urls", free ? Arrays.asList("", "") : Collections.emptyList());
        m.put("features", features);
        return m;
    }

    private Map<String, Object> dates() {
        long now = System.currentTimeMillis(), step = 24 * Weather.HOUR;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            list.add(Weather.format((now / step - i) * step, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss"));
        return map("status", ok().get("status"), "dates", list);
    }

    // ---- spot sets ----

    private Map<String, Object> spotSet(String by, Map<String, String> q, Session session) {
        List<String> types = Arrays.asList(String.valueOf(first(q, "spot_types") == null ? "1,100,101" : q.get("spot_types")).split(","));
        long now = System.currentTimeMillis();
        double lat = num(q, "lat", 0), lon = num(q, "lon", 0);
        List<Spot> found = new ArrayList<>();
        Map<String, Object> head = map("search_lat", lat, "search_lon", lon, "spot_count", 0, "accuracy", 3);
        Map<String, Object> res = ok();
        Profile profile = null;
        String sort = q.get("sort");
        boolean byDistance = false;
        if (by.equals("Search")) {
            String term = String.valueOf(q.get("search")).trim().toLowerCase();
            String[] ll = term.split("\\s*,\\s*");
            if (ll.length == 2 && ll[0].matches("-?[0-9.]+") && ll[1].matches("-?[0-9.]+")) {
                // a "lat,lon" text finds the spot nearest that place
                final double la = Double.parseDouble(ll[0]), lo = Double.parseDouble(ll[1]);
                found.add(Collections.min(spots, Comparator.comparingDouble(x -> km(la, lo, x.lat, x.lon))));
            } else
            for (Spot s : spots)
                if (!term.isEmpty() && (s.name.toLowerCase().contains(term) || s.region.name.toLowerCase().contains(term)))
                    found.add(s);
            head.put("spot_count", found.size());
            if (found.isEmpty()) {
                head = map("search_lat", 0.0, "search_lon", 0.0, "spot_count", 0, "accuracy", 0);
            } else {
                lat = found.get(0).lat;
                lon = found.get(0).lon;
                head.put("search_lat", lat);
                head.put("search_lon", lon);
                head.put("accuracy", found.size() == 1 ? 3 : found.get(0).region == found.get(found.size() - 1).region ? 2 : 1);
                if (q.containsKey("search_dist")) {
                    found = new ArrayList<>(spots);
                    byDistance = true;
                }
            }
        } else if (by.equals("LatLon") || by.equals("Tides")) {
            found.addAll(spots);
            byDistance = true;
        } else if (by.equals("ZoomLevel")) {
            double zoom = num(q, "zoom", 10), cell = integer(q, "marker_w", 70) * 360 / (256 * Math.pow(2, zoom));
            Map<String, Spot> cells = new HashMap<>();
            for (Spot s : spots) {
                if (s.lat < num(q, "lat_min", -90) || s.lat > num(q, "lat_max", 90) || s.lon < num(q, "lon_min", -180)
                        || s.lon > num(q, "lon_max", 180) || !types.contains(String.valueOf(s.type))) continue;
                String key = Math.floor(s.lat / cell) + ":" + Math.floor(s.lon / cell);
                if (!cells.containsKey(key) || cells.get(key).rank < s.rank) cells.put(key, s);
            }
            found.addAll(cells.values());
            found.sort(Comparator.comparingInt(s -> s.id));
        } else if (by.equals("List")) {
            String list = String.valueOf(first(q, "spot_list") == null ? "" : q.get("spot_list"));
            if (list.contains(":")) {
                double la = Double.parseDouble(list.split(":")[0]), lo = Double.parseDouble(list.split(":")[1]);
                Spot near = null;
                for (Spot s : spots)
                    if (s.type != 1 && (near == null || km(la, lo, s.lat, s.lon) < km(la, lo, near.lat, near.lon))) near = s;
                found.add(near);
            } else {
                for (String id : list.split(","))
                    if (!id.trim().isEmpty() && spot(Integer.parseInt(id.trim())) != null) found.add(spot(Integer.parseInt(id.trim())));
            }
        } else if (by.equals("Profile")) {
            if (session.account == null) return status(1, "Not signed in");
            profile = profile(session.account, integer(q, "profile_id", session.account.activeProfile));
            if (profile == null) return status(1, "No such profile");
            for (int id : profile.spots)
                found.add(spot(id));
            res.put("profile", map("name", profile.name, "profile_id", profile.id));
            if (sort == null) sort = "user_defined";
        }
        if (by.equals("Tides")) found.removeIf(s -> s.wave <= 0);
        if (!by.equals("List") && !by.equals("Profile") && !by.equals("ZoomLevel"))
            found.removeIf(s -> !types.contains(String.valueOf(s.type)));
        final double la = lat, lo = lon;
        String distUnit = q.get("units_distance");
        if (byDistance) {
            double max = num(q, "search_dist", Double.MAX_VALUE);
            found.removeIf(s -> distance(km(la, lo, s.lat, s.lon), distUnit) > max);
            found.sort(Comparator.comparingDouble(s -> km(la, lo, s.lat, s.lon)));
            if (!by.equals("Search")) head.put("spot_count", found.size());
        }
        int per = integer(q, "num_per_page", 0), page = Math.max(1, integer(q, "page", 1));
        if (per > 0 && byDistance) { // the page of nearest spots, then in the order asked for
            found = new ArrayList<>(found.subList(Math.min(found.size(), (page - 1) * per), Math.min(found.size(), page * per)));
            per = 0;
        }
        if ("name".equals(sort)) found.sort(Comparator.comparing(s -> s.name));
        else if ("provider".equals(sort)) found.sort(Comparator.comparingInt(s -> s.provider));
        else if ("rank".equals(sort) || "star".equals(sort)) found.sort(Comparator.comparingInt(s -> -s.rank));
        else if ("wind_speed".equals(sort) || "windspeed".equals(sort))
            found.sort(Comparator.comparingDouble(s -> -s.avg * Weather.dayFactor(s.id, s.region.tz, now)));
        if (per > 0) found = found.subList(Math.min(found.size(), (page - 1) * per), Math.min(found.size(), page * per));
        List<String> names = Arrays.asList("spot_id", "name", "type", "spot_status", "lat", "lon", "spot_rank", "wind_desc",
                "current_time_local", "timestamp", "dir", "dir_text", "avg", "gust", "lull", "wave_height", "wave_period", "atemp",
                "wtemp", "pres", "distance", "provider", "fav_spot_id", "fav_sort_order", "region_id", "region_name", "source_message",
                "spot_message", "status_message", "spot_product_ids", "wind_alert_active", "wind_alert_exists", "is_favorite",
                "upgrade_available", "last_wind_ob_utc");
        List<Object> rows = new ArrayList<>();
        Account a = session.account;
        for (Spot s : found) {
            Map<String, Object> r = row(s, q, now, a, byDistance || q.containsKey("lat") ? km(la, lo, s.lat, s.lon) : 0);
            if (profile != null) r.put("fav_sort_order", profile.spots.indexOf(s.id) + 1);
            List<Object> values = new ArrayList<>();
            for (String n : names)
                values.add(r.get(n));
            rows.add(values);
        }
        if (!by.equals("List") && !by.equals("Profile") && !by.equals("ZoomLevel")) res.putAll(head);
        res.put("data_names", names);
        res.put("data_values", rows);
        return res;
    }

    /** One spot row with readings at now in the units asked for; premium stations hide them, as every account is a free member. */
    private Map<String, Object> row(Spot s, Map<String, String> q, long now, Account a, double km) {
        String wu = q.get("units_wind"), tu = q.get("units_temp");
        long obs = (now / 300000L) * 300000L - (s.status == 7 ? 90 * 60000L : 0);
        double f = Weather.dayFactor(s.id, s.region.tz, obs);
        double dir = s.dir + 15 * Math.sin(obs / (3.0 * Weather.HOUR));
        boolean locked = s.premium, down = s.status == 4;
        Map<String, Object> r = map("spot_id", s.id, "name", s.name, "type", s.type, "spot_status", s.status, "lat", s.lat,
                "lon", s.lon, "spot_rank", s.rank, "provider", s.provider, "region_id", s.region.id, "region_name", s.region.name,
                "current_time_local", Weather.format(now, s.region.tz, "yyyy-MM-dd HH:mm:ss"),
                "fav_spot_id", s.type == 101 ? s.id : 0, "distance", Weather.round(distance(km, q.get("units_distance"))),
                "atemp", Weather.round(temp(s.atemp, tu)), "wtemp", Weather.round(temp(s.wtemp, tu)), "pres", s.pres,
                "wave_height", s.wave, "wave_period", s.period, "source_message", s.type == 1 ? "Station" : "Nowcast model",
                "spot_message", "", "status_message", down ? "Station down" : s.status == 7 ? "Late report" : "",
                "spot_product_ids", s.type == 1 ? Collections.emptyList() : Collections.singletonList("nowcast"),
                "upgrade_available", locked, "is_favorite", false, "wind_alert_exists", false, "wind_alert_active", false);
        if (down || locked) {
            r.put("avg", null);
            r.put("dir_text", "");
            r.put("wind_desc", down ? "Station down" : "Plus members only");
            r.put("last_wind_ob_utc", null);
        } else {
            String unit = speedLabel(wu);
            r.put("avg", Weather.round(speed(s.avg * f, wu)));
            r.put("gust", Weather.round(speed(s.gust * f, wu)));
            r.put("lull", Weather.round(speed(s.lull * f, wu)));
            r.put("dir", (int) Math.round((dir + 360) % 360));
            r.put("dir_text", Weather.dirText(dir));
            r.put("wind_desc", Weather.dirText(dir) + " " + Math.round(speed(s.avg * f, wu)) + " " + unit
                    + " (" + Math.round(speed(s.lull * f, wu)) + "-" + Math.round(speed(s.gust * f, wu)) + ")");
            r.put("timestamp", Weather.format(obs, s.region.tz, "yyyy-MM-dd HH:mm:ssZ"));
            r.put("last_wind_ob_utc", obs / 1000);
        }
        if (a != null) {
            for (Profile p : a.profiles)
                if (p.id == a.activeProfile && p.spots.contains(s.id)) r.put("is_favorite", true);
            for (Map<String, Object> al : a.alerts)
                if (al.get("spot_id").equals(s.id)) {
                    r.put("wind_alert_exists", true);
                    if (active(al)) r.put("wind_alert_active", true);
                }
        }
        return r;
    }

    // ---- onsite reports ----

    private Map<String, Object> addReport(double lat, double lon, long time, Map<String, Object> fields) {
        Map<String, Object> r = new LinkedHashMap<>(fields);
        r.remove("wf_token");
        r.remove("wf_apikey");
        int id = nextId++;
        TimeZone tz = nearestRegion(lat, lon).tz;
        for (String k : new String[]{"avg", "gust", "lull", "temperature"})
            r.put(k, fields.get(k) == null ? null : Double.parseDouble(String.valueOf(fields.get(k))));
        r.put("direction", fields.get("direction") == null ? null : (int) Double.parseDouble(String.valueOf(fields.get("direction"))));
        r.put("report_id", id);
        r.put("latitude", lat);
        r.put("longitude", lon);
        r.put("time_utc", time);
        r.put("timezone", tz.getID());
        r.put("timestamp", Weather.format(time, tz, "yyyy-MM-dd HH:mm:ssZ"));
        r.put("timestamp_local", Weather.format(time, tz, "yyyy-MM-dd HH:mm:ss"));
        reports.add(r);
        return r;
    }

    private Map<String, Object> onsiteReports(Map<String, String> q) {
        long now = System.currentTimeMillis(), since = now - (long) num(q, "time_start_offset_minutes", 4320) * 60000L;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : reports) {
            double lat = (Double) r.get("latitude"), lon = (Double) r.get("longitude");
            if ((Long) r.get("time_utc") < since || lat < num(q, "lat_min", -90) || lat > num(q, "lat_max", 90)
                    || lon < num(q, "lon_min", -180) || lon > num(q, "lon_max", 180)) continue;
            Map<String, Object> out = new LinkedHashMap<>(r);
            out.remove("time_utc");
            TimeZone tz = TimeZone.getTimeZone((String) r.get("timezone"));
            out.put("current_time_local", Weather.format(now, tz, "yyyy-MM-dd HH:mm:ss"));
            out.put("avg", r.get("avg") == null ? null : Weather.round(speed((Double) r.get("avg"), q.get("units_wind"))));
            out.put("gust", r.get("gust") == null ? null : Weather.round(speed((Double) r.get("gust"), q.get("units_wind"))));
            out.put("lull", r.get("lull") == null ? null : Weather.round(speed((Double) r.get("lull"), q.get("units_wind"))));
            out.put("temperature", r.get("temperature") == null ? null : Weather.round(temp((Double) r.get("temperature"), q.get("units_temp"))));
            list.add(out);
        }
        return map("status", ok().get("status"), "reports", list);
    }

    // ---- models, tides, operational forecasts ----

    private double[] position(Map<String, String> q) {
        if (q.containsKey("spot_id") && spot(integer(q, "spot_id", 0)) != null) {
            Spot s = spot(integer(q, "spot_id", 0));
            return new double[]{s.lat, s.lon, s.lat, s.lon};
        }
        if (q.containsKey("max_lat"))
            return new double[]{num(q, "min_lat", 0), num(q, "min_lon", 0), num(q, "max_lat", 0), num(q, "max_lon", 0)};
        return new double[]{num(q, "lat", 0), num(q, "lon", 0), num(q, "lat", 0), num(q, "lon", 0)};
    }

    private Map<String, Object> models(Map<String, String> q) {
        double[] p = position(q);
        double lat1 = Math.min(p[0], p[2]), lat2 = Math.max(p[0], p[2]), lon1 = Math.min(p[1], p[3]), lon2 = Math.max(p[1], p[3]);
        TimeZone tz = nearestRegion((lat1 + lat2) / 2, (lon1 + lon2) / 2).tz;
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (Object[] m : Weather.MODELS) {
            double oLat = Math.max(0, Math.min(lat2, (Double) m[6]) - Math.max(lat1, (Double) m[5]));
            double oLon = Math.max(0, Math.min(lon2, (Double) m[8]) - Math.max(lon1, (Double) m[7]));
            boolean point = lat1 == lat2 && lon1 == lon2;
            double overlap = point ? (Weather.covers(m, lat1, lon1) ? 100 : 0) : 100 * oLat * oLon / ((lat2 - lat1) * (lon2 - lon1));
            if (overlap <= 0) continue;
            List<Object> runs = new ArrayList<>();
            for (int n = 1; n >= 0; n--)
                runs.add(Weather.run(m, Weather.runStart(m, now, n), tz));
            list.add(map("model_id", m[0], "model_name", m[1], "overlap_percent", Weather.round(overlap), "model_runs", runs));
        }
        return map("status", ok().get("status"), "local_timezone", tz.getID(),
                "local_timezone_short", tz.getDisplayName(tz.inDaylightTime(new java.util.Date(now)), TimeZone.SHORT), "model_summary", list);
    }

    /**
     * The id asked for is a run id, or a model id: then the latest run, with the previous run's
     * points before it, so that every step of the two runs that models() lists has its point.
     */
    private Map<String, Object> modelData(Map<String, String> q) {
        double[] p = position(q);
        int id = integer(q, "model_run_id", integer(q, "model_id", integer(q, "id", 1)));
        // -1 (the app's "no model chosen") is the first model, the global one
        Object[] m = Weather.model(id < 0 ? 1 : id < 10 ? id : id % 10);
        if (m == null) return status(1, "Unknown model");
        long now = System.currentTimeMillis(), start = id < 10 ? Weather.runStart(m, now, 0) : (id / 10) * Weather.HOUR;
        TimeZone tz = nearestRegion(p[0], p[1]).tz;
        String startUtc = Weather.utc(start);
        List<Map<String, Object>> points = Weather.points(m, start, p[0], p[1], tz);
        if (id < 10) {
            List<Map<String, Object>> previous = Weather.points(m, Weather.runStart(m, now, 1), p[0], p[1], tz);
            previous.removeIf(point -> ((String) point.get("model_run_time_utc")).compareTo(startUtc) >= 0);
            points.addAll(0, previous);
        }
        return map("status", ok().get("status"), "model_id", m[0], "model_name", m[1], "model_run_id", Weather.runId(m, start),
                "model_run_name", Weather.runName(m, start), "model_run_time_utc", startUtc, "local_timezone", tz.getID(),
                "model_data", points);
    }

    private Map<String, Object> tides(Map<String, String> q) {
        double[] p = position(q);
        TimeZone tz = nearestRegion(p[0], p[1]).tz;
        long now = System.currentTimeMillis(), step = 600000L;
        List<Object> events = new ArrayList<>();
        for (long t = now / step * step; t < now + 48 * Weather.HOUR; t += step) {
            double a = Weather.tide(p[1], t - step), b = Weather.tide(p[1], t), c = Weather.tide(p[1], t + step);
            if ((b >= a && b > c) || (b <= a && b < c))
                events.add(map("event", b > a ? "High" : "Low", "height", Weather.round(b), "time_utc", Weather.utc(t),
                        "time_local", Weather.format(t, tz, "yyyy-MM-dd HH:mm:ss")));
        }
        return map("status", ok().get("status"), "local_timezone", tz.getID(), "tide_events", events);
    }

    /** One operational forecast per region: its text is drawn from the global model at the region's first spot. */
    private Map<String, Object> operationalForecasts(Map<String, String> q) {
        double[] p = position(q);
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (Region r : regions.values()) {
            Spot s = null;
            for (Spot x : spots)
                if (x.region == r && s == null) s = x;
            boolean in = q.containsKey("id") ? integer(q, "id", 0) == r.id
                    : q.containsKey("max_lat") ? s.lat >= p[0] && s.lat <= p[2] && s.lon >= p[1] && s.lon <= p[3]
                    : km(p[0], p[1], s.lat, s.lon) < 300;
            if (!in) continue;
            StringBuilder text = new StringBuilder();
            for (int d = 0; d < 3; d++) {
                long t = now + (d * 24 + 6) * Weather.HOUR;
                double ws = Weather.windSpeed(s.lat, s.lon, t);
                text.append(Weather.format(t, r.tz, "EEEE")).append(": ").append(Weather.dirText(Weather.windDir(s.lat, s.lon, t)))
                        .append(" ").append(Math.round(speed(ws, q.get("units_wind")))).append(" ").append(speedLabel(q.get("units_wind"))).append(". ");
            }
            list.add(map("forecast_id", r.id, "name", r.name, "lat", s.lat, "lon", s.lon, "issued_utc", Weather.utc(now / Weather.HOUR * Weather.HOUR),
                    "text", text.toString().trim()));
        }
        return map("status", ok().get("status"), "forecasts", list);
    }

    /**
     * The spot's complete report page (by spot_id, or the nearest spot to lat/lon): one section per
     * tab, by element id. Tides where the spot has waves, the marine forecast for US waters, archives
     * and stats for stations.
     */
    private String completeReport(Map<String, String> q) {
        Spot s = spot(integer(q, "spot_id", 0));
        if (s == null) {
            final double la = num(q, "lat", 0), lo = num(q, "lon", 0);
            s = Collections.min(spots, Comparator.comparingDouble(x -> km(la, lo, x.lat, x.lon)));
        }
        long now = System.currentTimeMillis();
        StringBuilder h = new StringBuilder("<html><body><h1>").append(s.name).append("</h1><div id=\"graph\"><img src=\"")
                .append(PREFIX).append("graph/getGraph?format=raw&spot_id=").append(s.id).append("\"></div><div id=\"forecast-table\"><table>");
        for (int i = 0; i < 24; i += 3)
            h.append("<tr><td>").append(Weather.format(now + i * Weather.HOUR, s.region.tz, "EEE HH:00")).append("</td><td>")
                    .append(Weather.dirText(Weather.windDir(s.lat, s.lon, now + i * Weather.HOUR))).append(" ")
                    .append(Math.round(Weather.windSpeed(s.lat, s.lon, now + i * Weather.HOUR))).append(" kts</td></tr>");
        h.append("</table></div>");
        if (s.lon < -60) h.append("<div id=\"marine-forecast\">Coastal waters of ").append(s.region.name).append("</div>");
        if (s.wave > 0) h.append("<div id=\"tides\">Next ").append(Weather.round(Weather.tide(s.lon, now + 6 * Weather.HOUR))).append(" m</div>");
        if (s.type == 1) h.append("<div id=\"wind-archives\">Archives</div><div id=\"wind-stats\">Average ").append(s.avg).append(" kts</div>");
        return h.append("<div id=\"station-info\">").append(s.type == 1 ? "Station" : "Nowcast model").append(", ")
                .append(s.lat).append(", ").append(s.lon).append("</div></body></html>").toString();
    }

    // ---- signed-in calls: profiles, favourites, containers, alerts ----

    private Profile profile(Account a, int id) {
        for (Profile p : a.profiles)
            if (p.id == id) return p;
        return null;
    }

    private boolean active(Map<String, Object> al) {
        Spot s = spot((Integer) al.get("spot_id"));
        if (s == null || s.status == 4 || !Boolean.TRUE.equals(al.get("enabled"))) return false;
        long now = System.currentTimeMillis();
        double v = ("Average".equals(al.get("trigger")) || "1".equals(String.valueOf(al.get("trigger"))) ? s.avg : s.gust)
                * Weather.dayFactor(s.id, s.region.tz, now) * 1.15078;
        double max = al.get("max_threshold") == null ? Double.MAX_VALUE : (Double) al.get("max_threshold");
        return v >= (Double) al.get("min_threshold") && v <= max;
    }

    private Map<String, Object> alert(Map<String, Object> al) {
        Map<String, Object> out = new LinkedHashMap<>(al);
        out.put("active", active(al));
        out.put("max_threshold", al.get("max_threshold") == null ? 9999.0 : al.get("max_threshold"));
        return out;
    }

    private Map<String, Object> findAlert(Account a, Map<String, String> q) {
        for (Map<String, Object> al : a.alerts)
            if (al.get("alert_id").equals(integer(q, "alert_id", -1))) return al;
        return null;
    }

    /** Alert fields from addAlert/updateAlert (mph thresholds, HH:mm:ss times, comma lists). */
    private Map<String, Object> fillAlert(Map<String, Object> al, Map<String, String> q) {
        for (String k : new String[]{"alert_devices", "directions", "days", "frequency", "trigger", "name", "description"})
            if (q.containsKey(k)) al.put(k, q.get(k));
        if (q.containsKey("min_threshold")) al.put("min_threshold", num(q, "min_threshold", 0));
        if (q.containsKey("max_threshold"))
            al.put("max_threshold", num(q, "max_threshold", 9999) >= 9999 ? null : num(q, "max_threshold", 9999));
        for (String[] t : new String[][]{{"start_time", "from"}, {"end_time", "to"}})
            if (q.containsKey(t[0])) {
                String[] hm = (q.get(t[0]) + ":0:0").split(":");
                al.put(t[0], q.get(t[0]));
                al.put(t[1] + "_hour", Integer.parseInt(hm[0].trim()));
                al.put(t[1] + "_minute", Integer.parseInt(hm[1].trim()));
            }
        return al;
    }

    private Object member(String ep, Map<String, String> q, Account a) {
        Profile p = profile(a, integer(q, "profile_id", a.activeProfile));
        switch (ep) {
            case "profile/getProfiles": {
                List<Object> list = new ArrayList<>();
                for (Profile x : a.profiles)
                    if (!q.containsKey("profile_id") || x == p)
                        list.add(map("profile_id", x.id, "name", x.name, "is_active", x.id == a.activeProfile, "spot_ids", x.spots, "containers", x.containers));
                return map("status", ok().get("status"), "active_profile_id", a.activeProfile, "profiles", list);
            }
            case "profile/addProfile": {
                if (first(q, "name") == null) return status(1, "A name is required");
                Profile n = new Profile();
                n.id = nextId++;
                n.name = q.get("name");
                a.profiles.add(n);
                return map("status", ok().get("status"), "profile_id", n.id);
            }
            case "profile/updateProfile":
                if (p == null || first(q, "name") == null) return status(1, "No such profile");
                p.name = q.get("name");
                return ok();
            case "profile/deleteProfile":
                if (p == null || a.profiles.size() == 1) return status(1, "This profile cannot be deleted");
                a.profiles.remove(p);
                if (a.activeProfile == p.id) a.activeProfile = a.profiles.get(0).id;
                return ok();
        }
        if (ep.startsWith("profile/") && !ep.equals("profile/removeContainerFromProfile") && p == null) return status(1, "No such profile");
        switch (ep) {
            case "profile/addSpotToProfile": {
                Spot s = q.containsKey("spot_id") ? spot(integer(q, "spot_id", 0)) : null;
                if (s == null && q.containsKey("lat")) {
                    final double la = num(q, "lat", 0), lo = num(q, "lon", 0);
                    s = Collections.min(spots, Comparator.comparingDouble(x -> km(la, lo, x.lat, x.lon)));
                }
                if (s == null) return status(1, "No such spot");
                if (!p.spots.contains(s.id)) p.spots.add(s.id);
                return ok();
            }
            case "profile/removeSpotFromProfile":
                return p.spots.remove(Integer.valueOf(integer(q, "spot_id", 0))) ? ok() : status(1, "Spot not in profile");
            case "profile/sortSpotsInProfile": {
                List<Integer> order = new ArrayList<>();
                for (String id : String.valueOf(first(q, "spot_list", "spot_ids")).split(","))
                    if (id.trim().matches("\\d+") && p.spots.contains(Integer.parseInt(id.trim()))) order.add(Integer.parseInt(id.trim()));
                for (int id : p.spots)
                    if (!order.contains(id)) order.add(id);
                p.spots = order;
                return ok();
            }
            case "profile/addContainerToProfile": {
                String type = String.valueOf(first(q, "container_type_id", "container_type", "type"));
                String options = first(q, "options");
                int id = integer(q, "container_id", 0);
                Map<String, Object> c = map("container_id", nextId++, "name", q.getOrDefault("name", ""), "container_type_id", type,
                        "options", options != null ? new Json.Raw(options) : map("forecastId", id));
                p.containers.add(c);
                return map("status", ok().get("status"), "container_id", c.get("container_id"));
            }
            case "profile/removeContainerFromProfile":
                for (Profile x : a.profiles)
                    if (x.containers.removeIf(c -> c.get("container_id").equals(integer(q, "container_id", -1)))) return ok();
                return status(1, "No such container");
            case "alert/getAlertDevices":
                a.device.put("messages_sent", (int) a.alerts.stream().filter(this::active).count());
                a.device.put("max_messages", 10);
                return map("status", ok().get("status"), "alert_devices", Collections.singletonList(a.device));
            case "alert/registerAndroidToken":
                if (!a.pushTokens.contains(q.get("android_token"))) a.pushTokens.add(q.get("android_token"));
                return ok();
            case "alert/unregisterAndroidToken":
                return a.pushTokens.remove(q.get("android_token")) ? ok() : status(1, "Token not registered");
            case "alert/getAlerts":
            case "alert/getAlertHistory": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> al : a.alerts)
                    if (ep.endsWith("s") || active(al)) list.add(alert(al));
                return map("status", ok().get("status"), "alerts", list);
            }
            case "alert/addAlert": {
                Spot s = spot(integer(q, "spot_id", 0));
                if (s == null) return status(1, "No such spot");
                if (a.alerts.size() >= 3) return status(1, "Free members can set up to 3 alerts");
                Map<String, Object> al = fillAlert(map("alert_id", nextId++, "spot_id", s.id, "name", s.name, "enabled", true,
                        "alert_device_id", a.device.get("alert_device_id"), "min_threshold", 0.0, "max_threshold", null, "trigger", "Average",
                        "days", "1,2,3,4,5,6,7", "directions", "", "frequency", "1"), q);
                a.alerts.add(al);
                return map("status", ok().get("status"), "alert_id", al.get("alert_id"));
            }
        }
        Map<String, Object> al = findAlert(a, q);
        if (ep.matches("alert/(updateAlert|deleteAlert|changeAlertStatus)") && al == null) return status(1, "No such alert");
        switch (ep) {
            case "alert/updateAlert":
                fillAlert(al, q);
                return ok();
            case "alert/deleteAlert":
                a.alerts.remove(al);
                return ok();
            case "alert/changeAlertStatus":
                al.put("enabled", Boolean.parseBoolean(q.get("enabled")) || "1".equals(q.get("enabled")));
                return ok();
        }
        return null;
    }

    // ---- images ----

    /**
     * The radar tile service beside the API: "tiles/timestamps" gives the last 24 frame times (every
     * 5 minutes, oldest first, UTC), "tiles/PRODUCT/TIME/Z/X/Y.png" the radar tile at that time.
     */
    private Object radarTiles(String ep, long now) throws IOException {
        String iso = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        if (ep.equals("tiles/timestamps")) {
            List<String> list = new ArrayList<>();
            for (int i = 23; i >= 0; i--)
                list.add(Weather.format((now / 300000L - i) * 300000L, TimeZone.getTimeZone("UTC"), iso));
            return map("timestamps", list);
        }
        String[] p = ep.replace(".png", "").split("/");
        if (p.length != 6) return null;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(iso);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            now = f.parse(p[2]).getTime();
        } catch (java.text.ParseException e) {
            return null;
        }
        int zoom = Math.max(0, Math.min(20, Integer.parseInt(p[3])));
        return Weather.map("radar", 0, Integer.parseInt(p[4]) * 256.0, Integer.parseInt(p[5]) * 256.0, zoom, 256, 256, now, false);
    }

    private Object image(String ep, Map<String, String> q) throws IOException {
        long now = System.currentTimeMillis();
        int w = Math.max(1, Math.min(2048, integer(q, "width", integer(q, "graph_width", 256))));
        int h = Math.max(1, Math.min(2048, integer(q, "height", integer(q, "graph_height", 256))));
        if (ep.startsWith("tiles/"))
            return radarTiles(ep, now);
        switch (ep) {
            case "graph/getGraph": {
                Spot s = spot(integer(q, "spot_id", integer(q, "fav_spot_id", 0)));
                if (s == null && q.containsKey("lat")) {
                    final double la = num(q, "lat", 0), lo = num(q, "lon", 0);
                    s = Collections.min(spots, Comparator.comparingDouble(x -> km(la, lo, x.lat, x.lon)));
                }
                if (s == null) return status(1, "No such spot");
                return Weather.graph(s, !s.premium, now, w, h, num(q, "time_start_offset_hours", -4), num(q, "time_end_offset_hours", 4),
                        q.get("type"), Weather.color(q.get("color_bg"), null), Weather.color(q.get("color_axes"), java.awt.Color.DARK_GRAY));
            }
            case "map/getForecastMap": {
                int zoom = Math.max(0, Math.min(20, (int) num(q, "zoom", 6)));
                double cx = (num(q, "centerLon", 0) + 180) / 360 * (256 << zoom), cy = Weather.worldY(num(q, "centerLat", 0), zoom);
                long t = now;
                try {
                    t = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse(String.valueOf(q.get("date")).replace(' ', 'T')
                            .replaceFirst("T", " ").replace('T', '+')).getTime();
                } catch (java.text.ParseException e) {
                    // no date or an unreadable one: draw the present hour
                }
                return Weather.map("fx", integer(q, "type", 1), cx - w / 2.0, cy - h / 2.0, zoom, w, h, t, integer(q, "wind_arrows", 0) > 0);
            }
            case "map/getLegend":
                return Weather.legend(w, integer(q, "height", 50), Weather.color(q.get("color_bg"), null));
            case "sst/getMap":
            case "satellite/getMap": {
                int zoom = Math.max(0, Math.min(20, integer(q, "zoom", 0)));
                return Weather.map(ep.substring(0, ep.indexOf('/')), 0, integer(q, "x", 0) * 256.0, integer(q, "y", 0) * 256.0, zoom, w, h, now, false);
            }
        }
        if (ep.startsWith("assets/radar/radar-legend")) // the radar legend, a fixed image
            return Weather.legend(640, 50, null);
        return null;
    }
}
