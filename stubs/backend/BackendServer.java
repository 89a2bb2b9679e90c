/*
 * Stand-in for the app's backend server (the main.php API), which can't be had: a small working
 * replacement on the JDK's HTTP server, bound to 127.0.0.1, keeping its data in memory. It answers
 * every action ServerApi sends (see Actions) with the envelope ApiResponse reads (status, errors,
 * result, auth, input) and keeps the pictures it is sent, serving them back under /pics/ in the
 * sizes the objects read. It loads a city list (cities.txt) and seed members, Facebook test
 * profiles and messages (seed.txt) from stubs/backend/, relative to the working directory.
 *
 * In a test:  BackendServer server = BackendServer.start(0); server.url(); ... server.stop();
 * Command line: java -cp target/classes:<gson jar> backend.BackendServer [port]   (default 8080)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    static final String DATA_DIR = "stubs/backend/";
    /** JSON key, URL suffix and width of each picture size the objects read. */
    static final String[][] SIZES = {{"small", "s", "100"}, {"small2", "s2", "200"}, {"medium", "m", "400"}, {"large", "l", "800"}};
    static final Pattern PIC_PATH = Pattern.compile("/pics/([a-z0-9]+)_(s2|s|m|l)\\.jpg");

    static final class City { int id; String name, state, country, cc; double lat, lon; }
    static final class Fb { String id, name, first, last, email, birthday, sex; }
    static final class Img { final Map<String, byte[]> data = new HashMap<>(); final Map<String, int[]> dims = new HashMap<>(); Msg temp; }
    static final class Photo { final int num; final String img; Photo(int num, String img) { this.num = num; this.img = img; } }
    static final class Msg { int id, from, to, duration; String type, text, img; long time, access, delete; boolean viewed; }
    static final class Chat { int id, a, b; boolean mutual; final List<Msg> msgs = new ArrayList<>(); final Map<Integer, Integer> cleared = new HashMap<>(); }
    static final class Member {
        int duid, ageStart = 18, ageEnd = 99, searchDistance, picSeq, logins;
        String md5, username, email, password, gender, seeking, birth, fuid, udid, deviceId, lastLogin, joined;
        String cityName = "", countryCode = "", country = "", state = "", locationId = "";
        String lifestyleRange = "", professionRange = "";
        Double lat, lon;
        boolean push = true, popupShown;
        long lastActive;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Photo> photos = new ArrayList<>();
        final Set<Integer> blocked = new HashSet<>(), favorites = new HashSet<>();
        /** Members handed to the match game (duid -> when), so a card is not dealt twice. */
        final Map<Integer, Long> served = new HashMap<>();
        final Map<Integer, String> ratings = new HashMap<>();
    }

    static final class ApiError extends RuntimeException {
        final String key;
        ApiError(String key, String message) { super(message, null, false, false); this.key = key; }
    }

    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Img> imgs = new HashMap<>();
    final Map<String, Fb> fb = new HashMap<>();
    final List<City> cities = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    final List<String[]> reports = new ArrayList<>(), feedback = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Actions actions = new Actions(this);
    private HttpServer server;
    private int seq = 1000;

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        s.load();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/main.php", s::api);
        s.server.createContext("/pics/", s::pic);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void api(HttpExchange x) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        String a = p.getOrDefault("a", "");
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("status", 1);
        env.put("errors", new LinkedHashMap<>());
        try {
            synchronized (this) {
                env.put("result", actions.run(a, p, files, env));
            }
        } catch (RuntimeException e) {
            if (!(e instanceof ApiError)) {
                e.printStackTrace();
            }
            String key = e instanceof ApiError ? ((ApiError) e).key : "server";
            env.put("status", 0);
            // ServerApi.sendRequest callers read "errors" with JSONObject.getString: a plain text
            // there, the key/value object everywhere else.
            env.put("errors", Actions.PLAIN_ERRORS.contains(a) ? e.getMessage() : Map.of(key, String.valueOf(e.getMessage())));
        }
        send(x, 200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves kept pictures. A temporary picture is given only to its sender and receiver (auth in
     *  the query); the receiver's first fetch starts its timer, and it is gone once that runs out. */
    private void pic(HttpExchange x) throws IOException {
        Matcher m = PIC_PATH.matcher(x.getRequestURI().getPath());
        byte[] bytes = null;
        synchronized (this) {
            Img img = m.matches() ? imgs.get(m.group(1)) : null;
            if (img != null && img.temp != null) {
                Map<String, String> q = new HashMap<>();
                form(x.getRequestURI().getRawQuery(), q);
                Integer viewer = tokens.get(q.get("auth"));
                Msg msg = img.temp;
                long now = now();
                if (viewer == null || (viewer != msg.from && viewer != msg.to) || (msg.delete > 0 && now > msg.delete)) {
                    img = null;
                } else if (viewer == msg.to && msg.access == 0) {
                    msg.access = now;
                    msg.delete = now + msg.duration;
                }
            }
            if (img != null) {
                bytes = img.data.get(m.group(2));
            }
        }
        if (bytes == null) {
            x.sendResponseHeaders(404, -1);
            x.close();
        } else {
            send(x, 200, "image/jpeg", bytes);
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** multipart/form-data: parts with a filename go to files, the others are text parameters. */
    static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    files.put(name.group(1), content);
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- pictures ---------------------------------------------------------------------------

    /** Keeps a picture under id in every size (scaled copies when it can be decoded, else the
     *  bytes as sent, with unknown dimensions 0). */
    String storeImage(String id, byte[] bytes) {
        Img img = new Img();
        BufferedImage src = null;
        try {
            src = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException ignored) {
            // not a picture ImageIO can read: kept as sent
        }
        for (String[] size : SIZES) {
            if (src == null) {
                img.data.put(size[1], bytes);
                img.dims.put(size[1], new int[2]);
                continue;
            }
            int w = Math.min(src.getWidth(), Integer.parseInt(size[2]));
            int h = Math.max(1, src.getHeight() * w / src.getWidth());
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            img.data.put(size[1], jpeg(out));
            img.dims.put(size[1], new int[]{w, h});
        }
        imgs.put(id, img);
        return id;
    }

    /** A plain picture of one colour, for seed members and Facebook profiles. */
    static byte[] solid(Color color) {
        BufferedImage img = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 480, 640);
        g.dispose();
        return jpeg(img);
    }

    private static byte[] jpeg(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    String picUrl(String img, String suffix) {
        return url() + "/pics/" + img + "_" + suffix + ".jpg";
    }

    /** URLs of all sizes (PhotoUrlItem); query is appended to each, e.g. for temporary pictures. */
    Map<String, Object> urls(String img, String query) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String[] size : SIZES) {
            m.put(size[0], picUrl(img, size[1]) + query);
        }
        return m;
    }

    /** Dimensions of all sizes (PhotoSizeItem). */
    Map<String, Object> sizes(String img) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String[] size : SIZES) {
            int[] d = imgs.get(img).dims.get(size[1]);
            m.put(size[0], Actions.obj("width", d[0], "height", d[1]));
        }
        return m;
    }

    // ---- state helpers ----------------------------------------------------------------------

    int next() {
        return ++seq;
    }

    static long now() {
        // java.time, not System.currentTimeMillis: Robolectric rewrites the latter in classes it loads.
        return Instant.now().getEpochSecond();
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Member add(Member m) {
        m.duid = next();
        m.md5 = md5(m.duid + ":" + m.email + ":" + hex(8));
        m.joined = LocalDate.now().toString();
        members.put(m.duid, m);
        return m;
    }

    City nearest(double lat, double lon) {
        City best = null;
        for (City c : cities) {
            if (best == null || Actions.miles(lat, lon, c.lat, c.lon) < Actions.miles(lat, lon, best.lat, best.lon)) {
                best = c;
            }
        }
        return best;
    }

    // ---- data files -------------------------------------------------------------------------

    private static List<String[]> rows(String file) {
        List<String[]> rows = new ArrayList<>();
        Path path = Paths.get(DATA_DIR + file);
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            System.err.println("BackendServer: " + path.toAbsolutePath() + " not readable, starting without it");
        }
        return rows;
    }

    private void load() {
        storeImage("nopic", solid(Color.LIGHT_GRAY));
        for (String[] r : rows("cities.txt")) {
            City c = new City();
            c.id = cities.size() + 1;
            c.name = r[0];
            c.state = r[1];
            c.country = r[2];
            c.cc = r[3];
            c.lat = Double.parseDouble(r[4]);
            c.lon = Double.parseDouble(r[5]);
            cities.add(c);
        }
        Map<String, Member> byName = new HashMap<>();
        Map<Member, String> likes = new LinkedHashMap<>();
        for (String[] r : rows("seed.txt")) {
            if (r[0].equals("member")) {
                Member m = new Member();
                m.username = r[1];
                m.email = r[2];
                m.password = r[3].isEmpty() ? null : r[3];
                m.gender = r[4];
                m.seeking = r[5];
                m.birth = r[6];
                m.fuid = r[12].isEmpty() ? null : r[12];
                add(m);
                cities.stream().filter(c -> c.name.equals(r[7])).findFirst().ifPresent(c -> actions.place(m, c, c.lat, c.lon));
                m.fields.put("lifestyle", r[8]);
                m.fields.put("profession", r[9]);
                for (String colour : r[10].split(",")) {
                    m.photos.add(new Photo(++m.picSeq, storeImage(String.valueOf(next()), solid(Color.decode("#" + colour)))));
                }
                m.lastLogin = Actions.stamp(now());
                byName.put(m.username, m);
                likes.put(m, r[11]);
            } else if (r[0].equals("fb")) {
                Fb f = new Fb();
                f.id = r[1];
                f.name = r[2];
                f.first = r[3];
                f.last = r[4];
                f.email = r[5];
                f.birthday = r[6];
                f.sex = r[7];
                fb.put(f.id, f);
                storeImage("fb" + f.id, solid(new Color(f.id.hashCode() | 0x404040)));
            } else if (r[0].equals("msg")) {
                Member from = byName.get(r[1]), to = byName.get(r[2]);
                if (from != null && to != null) {
                    actions.post(actions.chat(from, to, true), from, to, "MESSAGE", r[4]).time = now() - 60L * Long.parseLong(r[3]);
                }
            }
        }
        // seeded YES votes; two between the same members make their match thread
        likes.forEach((m, names) -> {
            for (String name : names.split(",")) {
                Member o = byName.get(name);
                if (o != null) {
                    m.ratings.put(o.duid, "YES");
                    if ("YES".equals(o.ratings.get(m.duid)) && !actions.chat(m, o, true).mutual) {
                        Chat c = actions.chat(m, o, true);
                        c.mutual = true;
                        Msg w = actions.post(c, m, o, "WANTTOMEET", Actions.MATCH_TEXT);
                        w.viewed = true;
                        w.time = now() - 2 * 86400;
                        c.msgs.remove(w);
                        c.msgs.add(0, w);
                    }
                }
            }
        });
    }
}
