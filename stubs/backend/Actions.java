/*
 * Part of the backend stand-in (see BackendServer): the work behind each "a" action of the app's
 * main.php API, on the server's in-memory state. Parameter and field names are the ones
 * ServerApi sends and the objects/ classes read.
 */
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.Chat;
import backend.BackendServer.City;
import backend.BackendServer.Fb;
import backend.BackendServer.Member;
import backend.BackendServer.Msg;
import backend.BackendServer.Photo;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Actions {

    /** Actions the app reads with JSONObject.getString("errors"), so their errors are plain text. */
    static final Set<String> PLAIN_ERRORS = Set.of("messaging.send_message", "network.add_favorite", "network.del_favorite");
    static final String MATCH_TEXT = "It's a match!";
    static final String NAME_RULE = "^[\\p{L}0-9_-]+( [\\p{L}0-9_-]+)*$";
    static final List<String> PROFILE_FIELDS = List.of("about_me", "height", "race", "eye_color", "body_type", "hair_color",
            "religion", "languages", "marital_status", "income", "lifestyle", "profession");
    static final int RATE_APP_POPUP = 3;
    /** Seconds a dealt match-game card stays out of later deals (the app keeps it queued). */
    static final long SERVED_FOR = 30 * 60;

    private final BackendServer s;

    Actions(BackendServer s) {
        this.s = s;
    }

    Object run(String a, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> env) {
        switch (a) {
            case "user.check_register_input": return checkInput(p.getOrDefault("field", ""), p.getOrDefault("input", ""));
            case "user.suggest_username": return suggest(p.getOrDefault("username", ""));
            case "user.register": return register(p);
            case "user.login": return login(p, env);
            case "user.facebook_check": return facebookCheck(p);
            case "geo.simple_lookup": return lookup(p);
            default: break;
        }
        Integer duid = s.tokens.get(p.get("auth"));
        if (duid == null) {
            throw new ApiError("auth", "Your session has expired. Please log in again.");
        }
        Member me = s.members.get(duid);
        me.lastActive = BackendServer.now();
        switch (a) {
            case "user.full_profile": return fullProfile(me);
            case "user.profile": return profile(me, member(p.get("profile_duid"), "profile_duid"), "0".equals(p.get("nopic_off")));
            case "user.edit_profile": return editProfile(me, p);
            case "user.upload_pic_file": return addPhoto(me, s.storeImage(String.valueOf(s.next()), picture(files)));
            case "user.upload_pic_facebook": return facebookPics(me, p);
            case "user.upload_pic_temp": return tempPic(me, p, files);
            case "user.set_primary_pic": return setPrimary(me, p.get("primary"));
            case "user.delete_pic": me.photos.remove(photo(me, p.get("picnum"), "picnum")); return null;
            case "user.get_account_settings": return accountSettings(me);
            case "user.mod_account_settings": return modAccountSettings(me, p);
            case "user.set_prefs": agePrefs(me, p); return null;
            case "user.block_user": me.blocked.add(member(p.get("block_duid"), "block_duid").duid); return null;
            case "user.unblock_user": me.blocked.remove(member(p.get("unblock_duid"), "unblock_duid").duid); return null;
            case "user.report_user": return report(me, member(p.get("scammer_duid"), "scammer_duid"));
            case "user.email_support": return emailSupport(me, p);
            case "wanttomeet.get_user": return matchGameUsers(me, p);
            case "wanttomeet.rate_user": return rate(me, member(p.get("rated"), "rated"), p.get("rating"));
            case "wanttomeet.del_match": return deleteMatch(me, member(p.get("duid"), "duid"));
            case "messaging.messages": return messages(me);
            case "messaging.view_message_thread": return viewThread(me, p);
            case "messaging.send_message": return send(me, member(p.get("to_duid"), "to_duid"), "MESSAGE", text(p.get("msg_txt")));
            case "messaging.send_wink": return send(me, member(p.get("fduid"), "fduid"), "WINK", "*wink*");
            case "messaging.delete_thread": return deleteThread(me, p.get("thread_id"));
            case "chatgrid.get_grid": return grid(me, p, env);
            case "network.add_favorite": me.favorites.add(member(p.get("fuid"), "fuid").duid); return null;
            case "network.del_favorite": me.favorites.remove(member(p.get("fuid"), "fuid").duid); return null;
            default: throw new ApiError("a", "Unknown action: " + a);
        }
    }

    // ---- accounts ---------------------------------------------------------------------------

    private Object checkInput(String field, String input) {
        switch (field) {
            case "username": checkName(input, null); break;
            case "email": checkEmail(input.trim(), null); break;
            case "password": checkPassword(input); break;
            default: throw new ApiError("field", "Unknown field: " + field);
        }
        return null;
    }

    private void checkName(String name, Member self) {
        if (name.isEmpty()) {
            throw new ApiError("username", "Please enter a username.");
        }
        if (!name.matches(NAME_RULE)) {
            throw new ApiError("username", "Only alphanumeric characters plus - and _ are allowed.");
        }
        if (name.length() < 3 || name.length() > 30) {
            throw new ApiError("username", "Your username must be 3 to 30 characters long.");
        }
        if (find(m -> m != self && m.username.equalsIgnoreCase(name)) != null) {
            throw new ApiError("username", "This username is already taken.");
        }
    }

    private void checkEmail(String email, Member self) {
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            throw new ApiError("email", "Please enter a valid email address.");
        }
        if (find(m -> m != self && email.equalsIgnoreCase(m.email)) != null) {
            throw new ApiError("email", "This email address is already registered.");
        }
    }

    private static void checkPassword(String password) {
        if (password.length() < 6) {
            throw new ApiError("password", "Your password must be at least 6 characters long.");
        }
    }

    private Object suggest(String username) {
        String base = username.replaceAll("[^\\p{L}0-9_-]", "");
        base = base.length() < 3 ? base + "user" : base.substring(0, Math.min(base.length(), 26));
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 1; result.size() < 3; i++) {
            String candidate = base + i;
            if (find(m -> m.username.equalsIgnoreCase(candidate)) == null) {
                result.put(String.valueOf(result.size() + 1), candidate);
            }
        }
        return result;
    }

    private Object register(Map<String, String> p) {
        String fuid = p.get("fuid");
        Fb profile = fuid == null || fuid.isEmpty() ? null : facebook(fuid, p.get("access_token"));
        if (profile != null && find(m -> fuid.equals(m.fuid)) != null) {
            throw new ApiError("fuid", "This Facebook account is already registered.");
        }
        Member m = new Member();
        m.username = p.getOrDefault("username", "");
        m.email = p.getOrDefault("email", "").trim();
        checkName(m.username, null);
        checkEmail(m.email, null);
        if (profile == null) {
            m.password = p.getOrDefault("password", "");
            checkPassword(m.password);
        }
        m.gender = gender(p.get("gender"));
        m.seeking = seeking(p.getOrDefault("seeking", m.gender));
        try {
            m.birth = LocalDate.parse(p.getOrDefault("birth_date", "")).toString();
        } catch (DateTimeParseException e) {
            throw new ApiError("birth_date", "Please enter your birthday.");
        }
        if (!locate(m, p)) {
            throw new ApiError("location", "No GPS location and no city selected. Please select a city and try again.");
        }
        m.fuid = profile == null ? null : fuid;
        m.udid = p.get("udid");
        m.deviceId = p.get("device_id");
        s.add(m);
        return obj("duid", str(m.duid), "md5", m.md5);
    }

    private Object login(Map<String, String> p, Map<String, Object> env) {
        String md5 = p.get("md5");
        Member m;
        if (md5 != null && !md5.isEmpty()) {
            m = find(x -> md5.equals(x.md5));
            if (m == null) {
                throw new ApiError("md5", "Unknown account. Please log in again.");
            }
        } else {
            String email = p.getOrDefault("email", "").trim();
            m = find(x -> email.equalsIgnoreCase(x.email));
            if (m == null || m.password == null || !m.password.equals(p.get("password"))) {
                throw new ApiError("password", "Wrong email or password.");
            }
        }
        String token = s.hex(16);
        s.tokens.put(token, m.duid);
        env.put("auth", token);
        m.logins++;
        m.lastLogin = stamp(BackendServer.now());
        m.lastActive = BackendServer.now();
        m.udid = p.getOrDefault("udid", m.udid);
        m.deviceId = p.getOrDefault("device_id", m.deviceId);
        // the rating popup is offered once, from the member's second login on
        boolean popup = m.logins >= 2 && !m.popupShown;
        m.popupShown |= popup;
        final Member me = m;
        return obj("duid", str(m.duid), "md5", m.md5, "username", m.username, "email", m.email, "fuid", m.fuid,
                "age", str(age(m)), "gender", m.gender, "seeking", m.seeking, "country_code", m.countryCode,
                "city_name", m.cityName, "location_id", m.locationId, "lifestyle", m.fields.get("lifestyle"),
                "profession", m.fields.get("profession"), "main_pic", small(m), "new_messages", unread(m),
                "has_mutual_match", s.chats.stream().anyMatch(c -> c.mutual && has(c, me)),
                "show_popup", popup ? RATE_APP_POPUP : 0, "popup_id", popup ? s.next() : 0);
    }

    /** The Facebook profile behind fuid, as Facebook would give it for that access token. */
    private Fb facebook(String fuid, String token) {
        Fb f = s.fb.get(fuid);
        // Facebook itself checks tokens it issued; this stub accepts only the exact token
        // "fbtoken-" followed by the fuid, and only for fuids in its fb map.
        if (f == null || !("fbtoken-" + fuid).equals(token)) {
            throw new ApiError("access_token", "Invalid Facebook access token.");
        }
        return f;
    }

    private Object facebookCheck(Map<String, String> p) {
        Fb f = facebook(p.getOrDefault("fuid", ""), p.get("access_token"));
        Member m = find(x -> f.id.equals(x.fuid));
        if (m != null) {
            return obj("user_exists", true, "fuid", f.id, "md5", m.md5, "username", m.username,
                    "location_id", m.locationId, "country_code", m.countryCode, "location_string", location(m));
        }
        String img = "fb" + f.id;
        return obj("user_exists", false, "fuid", f.id, "fb_row", obj("name", f.name, "first_name", f.first,
                "last_name", f.last, "email", f.email, "birthday", f.birthday, "sex", f.sex,
                "pic_small", s.picUrl(img, "s"), "pic_square", s.picUrl(img, "s"), "pic", s.picUrl(img, "m"),
                "pic_big", s.picUrl(img, "l"), "is_app_user", false));
    }

    // ---- profile ----------------------------------------------------------------------------

    private Object fullProfile(Member me) {
        Map<String, Object> j = new LinkedHashMap<>(me.fields);
        j.putAll(obj("username", me.username, "gender", me.gender, "seeking_gender", me.seeking,
                "interested_in", me.seeking, "birth_date", me.birth, "age", str(age(me)), "location_string", location(me),
                "country_code", me.countryCode, "state_code", me.state, "location_id", me.locationId,
                "city_name", me.cityName, "age_start", me.ageStart, "age_end", me.ageEnd));
        return j;
    }

    /** Read both as UserProfileItem (another member) and UserMediaResult (own pictures). */
    private Object profile(Member me, Member o, boolean noPicPlaceholder) {
        if (o.blocked.contains(me.duid)) {
            throw new ApiError("profile_duid", "This profile is not available.");
        }
        Chat c = chat(me, o, false);
        List<Object> photos = o.photos.stream().map(ph -> photoJson(ph.num, ph.img)).collect(Collectors.toList());
        if (photos.isEmpty() && noPicPlaceholder) {
            photos.add(photoJson(0, "nopic"));
        }
        Map<String, Object> j = new LinkedHashMap<>(o.fields);
        j.put("lifestyle_raw", o.fields.get("lifestyle"));
        j.put("profession_raw", o.fields.get("profession"));
        j.putAll(obj("duid", str(o.duid), "username", o.username, "gender", sex(o), "age", age(o),
                "location", location(o), "seeking_gender", o.seeking, "membership", "free", "last_login", o.lastLogin,
                "online_status", online(o), "join_date", o.joined, "photos", photos, "age_start", str(o.ageStart),
                "age_end", str(o.ageEnd), "num_sent_msgs", c == null ? "false" : str((int) c.msgs.stream().filter(x -> x.from == me.duid).count()),
                "thread_id", c == null ? "0" : str(c.id), "blocked", me.blocked.contains(o.duid) ? 1 : 0,
                "is_friend", c != null && c.mutual ? 1 : 0, "is_favorite", me.favorites.contains(o.duid) ? 1 : 0,
                "account_status", "active", "discreet", "N", "latitude", o.lat, "longitude", o.lon));
        return j;
    }

    private Object editProfile(Member me, Map<String, String> p) {
        String name = p.get("username");
        if (name != null && !name.equals(me.username)) {
            checkName(name, me);
            me.username = name;
        }
        if (p.containsKey("gender")) {
            me.gender = gender(p.get("gender"));
        }
        if (p.containsKey("seeking")) {
            me.seeking = seeking(p.get("seeking"));
        }
        agePrefs(me, p);
        locate(me, p);
        me.cityName = p.getOrDefault("city_name", me.cityName);
        me.countryCode = p.getOrDefault("country_code", me.countryCode);
        for (String field : PROFILE_FIELDS) {
            if (p.containsKey(field)) {
                me.fields.put(field, p.get(field));
            }
        }
        return null;
    }

    private void agePrefs(Member me, Map<String, String> p) {
        int start = number(p.getOrDefault("age_start", str(me.ageStart)), "age_start");
        int end = number(p.getOrDefault("age_end", str(me.ageEnd)), "age_end");
        if (start < 18 || end > 99 || start > end) {
            throw new ApiError("age_start", "Please choose ages between 18 and 99.");
        }
        me.ageStart = start;
        me.ageEnd = end;
    }

    /** Sets the member's place from a location id (location_id or zip_code) and/or coordinates. */
    private boolean locate(Member m, Map<String, String> p) {
        String id = p.containsKey("location_id") ? p.get("location_id") : p.get("zip_code");
        Double lat = decimal(p.get("latitude")), lon = decimal(p.get("longitude"));
        boolean fix = lat != null && lon != null && (lat != 0 || lon != 0);
        City c = id == null || id.isEmpty() ? null : s.cities.stream().filter(x -> id.equals(str(x.id))).findFirst()
                .orElseThrow(() -> new ApiError("location_id", "Unknown city."));
        if (c == null && fix) {
            c = s.nearest(lat, lon);
        }
        if (c == null && !fix) {
            return false;
        }
        place(m, c, fix ? lat : c.lat, fix ? lon : c.lon);
        return true;
    }

    void place(Member m, City c, double lat, double lon) {
        m.lat = lat;
        m.lon = lon;
        if (c != null) {
            m.cityName = c.name;
            m.countryCode = c.cc;
            m.country = c.country;
            m.state = c.state;
            m.locationId = str(c.id);
        }
    }

    private Object accountSettings(Member me) {
        return obj("email", me.email, "push_enabled", me.push, "search_distance", me.searchDistance,
                "lifestyle_range", me.lifestyleRange, "profession_range", me.professionRange);
    }

    private Object modAccountSettings(Member me, Map<String, String> p) {
        int distance = number(p.getOrDefault("search_distance", str(me.searchDistance)), "search_distance");
        if (distance < 0) {
            throw new ApiError("search_distance", "Please choose a distance.");
        }
        me.searchDistance = distance;
        me.push = "1".equals(p.getOrDefault("push_enabled", me.push ? "1" : "0"));
        me.lifestyleRange = p.getOrDefault("lifestyle_range", me.lifestyleRange);
        me.professionRange = p.getOrDefault("profession_range", me.professionRange);
        return null;
    }

    // ---- pictures ---------------------------------------------------------------------------

    private static byte[] picture(Map<String, byte[]> files) {
        byte[] b = files.getOrDefault("pic1", files.isEmpty() ? null : files.values().iterator().next());
        if (b == null || b.length == 0) {
            throw new ApiError("pic1", "Please choose a picture.");
        }
        return b;
    }

    private Object addPhoto(Member me, String img) {
        Photo ph = new Photo(++me.picSeq, img);
        me.photos.add(ph);
        return photoJson(ph.num, img);
    }

    /** Adds the pictures of url_arr that this server holds, or else the Facebook profile picture. */
    private Object facebookPics(Member me, Map<String, String> p) {
        if (me.fuid == null || !me.fuid.equals(p.get("fuid"))) {
            throw new ApiError("fuid", "This Facebook account isn't linked to your profile.");
        }
        List<String> found = new ArrayList<>();
        try {
            for (String url : s.gson.fromJson(p.getOrDefault("url_arr", "[]"), String[].class)) {
                Matcher m = BackendServer.PIC_PATH.matcher(String.valueOf(url));
                if (m.find() && s.imgs.containsKey(m.group(1)) && s.imgs.get(m.group(1)).temp == null) {
                    found.add(m.group(1));
                }
            }
        } catch (RuntimeException e) {
            // not a JSON array of URLs: nothing usable in it
        }
        if (found.isEmpty() && s.imgs.containsKey("fb" + me.fuid)) {
            found.add("fb" + me.fuid);
        }
        List<Object> added = new ArrayList<>();
        for (String img : found) {
            if (me.photos.stream().noneMatch(ph -> ph.img.equals(img))) {
                added.add(addPhoto(me, img));
            }
        }
        return added;
    }

    private Object setPrimary(Member me, String num) {
        Photo ph = photo(me, num, "primary");
        me.photos.remove(ph);
        me.photos.add(0, ph);
        return null;
    }

    private static Photo photo(Member me, String num, String key) {
        return me.photos.stream().filter(ph -> str(ph.num).equals(num)).findFirst()
                .orElseThrow(() -> new ApiError(key, "Picture not found."));
    }

    private Map<String, Object> photoJson(int num, String img) {
        return obj("pic_num", str(num), "url", s.urls(img, ""), "size", s.sizes(img));
    }

    // ---- match game and grid ----------------------------------------------------------------

    /** Others the member may see: not blocked either way, of a gender the member seeks, nearest first. */
    private Stream<Member> candidates(Member me) {
        List<String> seeking = Arrays.asList(me.seeking.split(","));
        return s.members.values().stream()
                .filter(m -> m != me && !me.blocked.contains(m.duid) && !m.blocked.contains(me.duid) && seeking.contains(m.gender))
                .sorted(Comparator.comparingDouble((Member m) -> miles(me, m)).thenComparingInt(m -> m.duid));
    }

    private Object matchGameUsers(Member me, Map<String, String> p) {
        boolean ages = "1".equals(p.get("use_age_prefs")), distance = "1".equals(p.get("use_distance_prefs"));
        List<Member> found = candidates(me)
                .filter(m -> !me.ratings.containsKey(m.duid) && BackendServer.now() - me.served.getOrDefault(m.duid, 0L) > SERVED_FOR)
                .filter(m -> !ages || (age(m) >= me.ageStart && age(m) <= me.ageEnd))
                .filter(m -> !distance || me.searchDistance == 0 || miles(me, m) <= me.searchDistance)
                .limit(number(p.getOrDefault("num_matches", "10"), "num_matches")).collect(Collectors.toList());
        List<Object> result = new ArrayList<>();
        for (Member m : found) {
            me.served.put(m.duid, BackendServer.now());
            result.add(obj("duid", str(m.duid), "username", m.username, "gender", sex(m), "seeking", m.seeking,
                    "location", location(m), "pic", small(m), "pic_num", m.photos.isEmpty() ? "0" : str(m.photos.get(0).num),
                    "age_start", str(m.ageStart), "age_end", str(m.ageEnd), "profile", profile(me, m, false)));
        }
        return result;
    }

    private Object rate(Member me, Member o, String rating) {
        if (o == me || !("YES".equals(rating) || "NO".equals(rating))) {
            throw new ApiError("rating", "This rating can't be saved.");
        }
        me.ratings.put(o.duid, rating);
        if (!"YES".equals(rating) || !"YES".equals(o.ratings.get(me.duid))) {
            return obj("mutual_match", false);
        }
        Chat c = chat(me, o, true);
        if (!c.mutual) {
            c.mutual = true;
            post(c, me, o, "WANTTOMEET", MATCH_TEXT);
        }
        return obj("mutual_match", true, "thread_id", str(c.id), "username", o.username, "pic_url", small(o));
    }

    private Object deleteMatch(Member me, Member o) {
        me.ratings.put(o.duid, "NO");
        Chat c = chat(me, o, false);
        if (c != null) {
            c.mutual = false;
        }
        return null;
    }

    private Object grid(Member me, Map<String, String> p, Map<String, Object> env) {
        int page = Math.max(1, number(p.getOrDefault("page", "1"), "page"));
        int perPage = Math.max(1, number(p.getOrDefault("items_per_page", "30"), "items_per_page"));
        List<Member> all = candidates(me).filter(m -> !"NO".equals(me.ratings.get(m.duid))).collect(Collectors.toList());
        List<Object> users = new ArrayList<>();
        for (Member m : all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage))) {
            users.add(obj("duid", str(m.duid), "username", m.username, "age", str(age(m)), "location", location(m),
                    "latitude", m.lat, "longitude", m.lon, "gender", sex(m), "seeking", m.seeking, "pic", small(m),
                    "rating", me.ratings.get(m.duid), "npics", str(m.photos.size()), "last_login", m.lastLogin,
                    "online_status", online(m), "discreet", "N", "photos", s.urls(mainImg(m), "")));
        }
        Map<String, String> input = new LinkedHashMap<>(p);
        input.remove("auth");
        env.put("input", input);
        return obj("total_results", all.size(), "users", users);
    }

    // ---- messaging --------------------------------------------------------------------------

    Chat chat(Member a, Member b, boolean create) {
        for (Chat c : s.chats) {
            if ((c.a == a.duid && c.b == b.duid) || (c.a == b.duid && c.b == a.duid)) {
                return c;
            }
        }
        if (!create) {
            return null;
        }
        Chat c = new Chat();
        c.id = s.next();
        c.a = a.duid;
        c.b = b.duid;
        s.chats.add(c);
        return c;
    }

    Msg post(Chat c, Member from, Member to, String type, String text) {
        Msg m = new Msg();
        m.id = s.next();
        m.from = from.duid;
        m.to = to.duid;
        m.type = type;
        m.text = text;
        m.time = BackendServer.now();
        c.msgs.add(m);
        return m;
    }

    private static boolean has(Chat c, Member m) {
        return c.a == m.duid || c.b == m.duid;
    }

    /** The thread's messages the member hasn't deleted. */
    private static List<Msg> visible(Chat c, Member me) {
        int cleared = c.cleared.getOrDefault(me.duid, 0);
        return c.msgs.stream().filter(m -> m.id > cleared).collect(Collectors.toList());
    }

    private int unread(Member me) {
        return (int) s.chats.stream().filter(c -> has(c, me)).flatMap(c -> visible(c, me).stream())
                .filter(m -> m.to == me.duid && !m.viewed).count();
    }

    private void checkBlocks(Member me, Member o) {
        if (o == me || me.blocked.contains(o.duid) || o.blocked.contains(me.duid)) {
            throw new ApiError("to_duid", "You can't send messages to this member.");
        }
    }

    private static String text(String t) {
        if (t == null || t.trim().isEmpty()) {
            throw new ApiError("msg_txt", "Please enter a message.");
        }
        return t;
    }

    private Object send(Member me, Member o, String type, String text) {
        checkBlocks(me, o);
        Chat c = chat(me, o, true);
        return obj("thread_id", str(c.id), "msg_id", str(post(c, me, o, type, text).id));
    }

    private Object tempPic(Member me, Map<String, String> p, Map<String, byte[]> files) {
        Member o = member(p.get("to_duid"), "to_duid");
        int duration = number(p.getOrDefault("duration", ""), "duration");
        if (duration <= 0) {
            throw new ApiError("duration", "Please choose how long the picture shows.");
        }
        byte[] picture = picture(files);
        checkBlocks(me, o);
        Chat c = chat(me, o, true);
        Msg m = post(c, me, o, "TEMPMEDIA", p.getOrDefault("msg_txt", ""));
        m.duration = duration;
        m.img = s.storeImage(String.valueOf(s.next()), picture);
        s.imgs.get(m.img).temp = m;
        return obj("thread_id", str(c.id), "msg_id", str(m.id));
    }

    private Chat myChat(Member me, String id) {
        for (Chat c : s.chats) {
            if (str(c.id).equals(id) && has(c, me)) {
                return c;
            }
        }
        throw new ApiError("thread_id", "This conversation doesn't exist.");
    }

    private Object deleteThread(Member me, String id) {
        Chat c = myChat(me, id);
        c.cleared.put(me.duid, c.msgs.stream().mapToInt(m -> m.id).max().orElse(0));
        return null;
    }

    private Object messages(Member me) {
        List<Object[]> rows = new ArrayList<>();
        for (Chat c : s.chats) {
            List<Msg> v = visible(c, me);
            if (!has(c, me) || v.isEmpty()) {
                continue;
            }
            Member o = s.members.get(c.a == me.duid ? c.b : c.a);
            Msg last = v.stream().max(Comparator.comparingLong((Msg m) -> m.time).thenComparingInt(m -> m.id)).get();
            String text = v.stream().filter(m -> !"WANTTOMEET".equals(m.type)).reduce((x, y) -> y).map(m -> m.text).orElse("");
            rows.add(new Object[]{last.time, obj("thread_id", str(c.id), "msg_duid", str(o.duid), "msg_username", o.username,
                    "msg_pic", small(o), "converted_time_sent", human(last.time), "age", str(age(o)), "gender", sex(o),
                    "blocked", me.blocked.contains(o.duid), "last_message_from", str(last.from),
                    "favorite", me.favorites.contains(o.duid), "viewable", true, "mutual_match", c.mutual,
                    "viewed", v.stream().anyMatch(m -> m.to == me.duid && !m.viewed) ? "N" : "Y",
                    "online_status", online(o), "num_messages", v.size(), "message", text, "msg_account_status", "active",
                    "lifestyle", o.fields.get("lifestyle"), "profession", o.fields.get("profession"))});
        }
        rows.sort(Comparator.comparingLong((Object[] r) -> (Long) r[0]).reversed());
        return obj("new_messages", unread(me), "messages", rows.stream().map(r -> r[1]).collect(Collectors.toList()));
    }

    /** The thread, oldest message first with order=reverse (newest first otherwise); marks it viewed. */
    private Object viewThread(Member me, Map<String, String> p) {
        Chat c = myChat(me, p.get("thread_id"));
        Member o = s.members.get(c.a == me.duid ? c.b : c.a);
        List<Msg> v = visible(c, me);
        v.stream().filter(m -> m.to == me.duid).forEach(m -> m.viewed = true);
        List<Object> list = new ArrayList<>();
        for (Msg m : v) {
            Map<String, Object> j = obj("msg_id", str(m.id), "type", m.type, "viewed", m.viewed ? "Y" : "N",
                    "to_duid", str(m.to), "from_duid", str(m.from), "time_sent", String.valueOf(m.time), "message", m.text,
                    "time_sent_ago", ago(m.time), "converted_time_sent", human(m.time), "show_private_request_buttons", false);
            if (m.img != null) {
                j.put("temp_photo", obj("urls", s.urls(m.img, "?t=" + m.id), "sizes", s.sizes(m.img), "duration", m.duration,
                        "access_time", stamp(m.access), "delete_time", stamp(m.delete)));
            }
            list.add(j);
        }
        if (!"reverse".equals(p.get("order"))) {
            Collections.reverse(list);
        }
        return obj("thread_id", str(c.id), "my_pic", small(me), "msg_duid", str(o.duid), "msg_membership", "free",
                "msg_pic", small(o), "online_status", online(o), "num_messages", v.size(),
                "user_blocked", me.blocked.contains(o.duid) ? 1 : 0, "thread_messages", list,
                "msg_username", o.username, "msg_account_status", "active");
    }

    // ---- other ------------------------------------------------------------------------------

    private Object report(Member me, Member o) {
        s.reports.add(new String[]{str(me.duid), str(o.duid), stamp(BackendServer.now())});
        return null;
    }

    private Object emailSupport(Member me, Map<String, String> p) {
        String message = p.getOrDefault("message", "");
        if (message.trim().isEmpty()) {
            throw new ApiError("message", "Please enter a message.");
        }
        s.feedback.add(new String[]{str(me.duid), p.get("type"), p.get("version"), message});
        return null;
    }

    /** Cities by name prefix (q), or the one nearest to latitude/longitude. */
    private Object lookup(Map<String, String> p) {
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<City> found;
        if (!q.isEmpty()) {
            found = s.cities.stream().filter(c -> c.name.toLowerCase(Locale.ROOT).startsWith(q)).limit(10).collect(Collectors.toList());
        } else {
            Double lat = decimal(p.get("latitude")), lon = decimal(p.get("longitude"));
            if (lat == null || lon == null || (lat == 0 && lon == 0)) {
                throw new ApiError("location", "No location was given.");
            }
            City c = s.nearest(lat, lon);
            found = c == null ? List.of() : List.of(c);
        }
        return obj("found", found.size(), "location", found.stream().map(c -> obj("location_id", str(c.id),
                "city_name", c.name, "state_code", c.state, "country_code", c.cc)).collect(Collectors.toList()));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private Member find(java.util.function.Predicate<Member> test) {
        return s.members.values().stream().filter(test).findFirst().orElse(null);
    }

    private Member member(String duid, String key) {
        Member m = duid == null ? null : find(x -> str(x.duid).equals(duid));
        if (m == null) {
            throw new ApiError(key, "This member doesn't exist.");
        }
        return m;
    }

    private static String gender(String g) {
        if (!"man".equals(g) && !"woman".equals(g)) {
            throw new ApiError("gender", "Please choose your gender.");
        }
        return g;
    }

    private static String seeking(String seeking) {
        for (String g : seeking.split(",")) {
            if (!g.isEmpty() && !"man".equals(g) && !"woman".equals(g)) {
                throw new ApiError("seeking", "Please choose whom you are looking for.");
            }
        }
        return seeking;
    }

    private static int number(String v, String key) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(key, "Please enter a number.");
        }
    }

    private static Double decimal(String v) {
        try {
            return v == null || v.isEmpty() ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int age(Member m) {
        return Period.between(LocalDate.parse(m.birth), LocalDate.now()).getYears();
    }

    /** Gender as the list objects read it (MessagesItem, MatchGameItem: "male"/"female"). */
    private static String sex(Member m) {
        return "woman".equals(m.gender) ? "female" : "male";
    }

    private static String online(Member m) {
        return BackendServer.now() - m.lastActive < 300 ? "ONLINE" : "OFFLINE";
    }

    private static String location(Member m) {
        return m.cityName.isEmpty() ? m.country : m.country.isEmpty() ? m.cityName : m.cityName + ", " + m.country;
    }

    private static String mainImg(Member m) {
        return m.photos.isEmpty() ? "nopic" : m.photos.get(0).img;
    }

    private String small(Member m) {
        return s.picUrl(mainImg(m), "s");
    }

    static double miles(Member a, Member b) {
        return a.lat == null || b.lat == null ? Double.MAX_VALUE : miles(a.lat, a.lon, b.lat, b.lon);
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    /** "yyyy-MM-dd HH:mm:ss" (UTC) of epoch seconds; 0 is the never-set "0000-00-00 00:00:00". */
    static String stamp(long seconds) {
        return seconds == 0 ? "0000-00-00 00:00:00" : format("yyyy-MM-dd HH:mm:ss", seconds);
    }

    private static String human(long seconds) {
        return format("MMM d, yyyy h:mm a", seconds);
    }

    private static String format(String pattern, long seconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static Map<String, Object> ago(long seconds) {
        long d = Math.max(0, BackendServer.now() - seconds);
        return d < 60 ? obj("value", d, "type", "seconds") : d < 3600 ? obj("value", d / 60, "type", "minutes")
                : d < 86400 ? obj("value", d / 3600, "type", "hours") : obj("value", d / 86400, "type", "days");
    }

    static String str(int i) {
        return String.valueOf(i);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
