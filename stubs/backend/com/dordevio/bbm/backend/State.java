// Stand-in for the app's backend, not the real service: its in-memory state, loaded from seed.json (what no
// screen can create: product catalogue, app version, settings switches, huddles and their authors, admin mobiles)
// and changed only by requests.
package com.dordevio.bbm.backend;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {

    static final class User {
        String uid = "", mobile = "", password = "", nickname = "", icon = "", sex = "0", bday = "", city = "";
        String level = "20", mode = "1", gid = "0", tags = "", helper = "", cid = "", openid = "", token = "";
        Double lat, lng;
        String addr = "";
        long locTime;
        long seenApply, seenComment, seenAt;
        Set<String> friends = new LinkedHashSet<>();
        Set<String> hiddenComments = new LinkedHashSet<>();
    }

    static final class Vote {
        String vid = "", value = "";
        Set<String> voters = new LinkedHashSet<>();
    }

    static final class Feed {
        String fid = "", uid = "", content = "", images = "", remark = "", state = "0";
        List<String> pids = new ArrayList<>(), at = new ArrayList<>();
        List<Vote> votes = new ArrayList<>();
        long time;
    }

    /** A reply to a help request ("feed"), a feel ("xinde") or a huddle; parent = its fid / xid. */
    static final class Comment {
        String cid = "", kind = "", parent = "", uid = "", content = "", images = "", at = "";
        long time;
    }

    static final class Feel {
        String xid = "", uid = "", img = "", content = "", extra = "[]";
        List<String> at = new ArrayList<>();
        int width, height;
        Set<String> dings = new LinkedHashSet<>();
        long time;
    }

    static final class Huddle {
        String fid = "", uid = "", content = "", images = "", state = "0";
        List<String> pids = new ArrayList<>();
        Map<String, Integer> joins = new LinkedHashMap<>();
        long time;
    }

    static final class Product {
        String pid = "", title = "", price = "", imgurl = "", url = "", category = "", tags = "";
        int quantity;
    }

    static final class FriendRequest {
        String id = "", from = "", to = "";
        int state; // 0 pending, 1 accepted, 2 refused
    }

    static final class Setting {
        int value;
        String url = "";
    }

    static final class Version {
        int versionCode = 1, type;
        String versionName = "1.0", versionMsg = "", size = "", url = "";
    }

    long seq = 1000;
    Version version = new Version();
    Map<String, Setting> settings = new LinkedHashMap<>();
    List<String> admins = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    Map<String, User> users = new LinkedHashMap<>();
    List<Huddle> huddles = new ArrayList<>();
    List<Feed> feeds = new ArrayList<>();
    List<Feel> feels = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<FriendRequest> requests = new ArrayList<>();
    Set<String> invited = new LinkedHashSet<>();
    Map<String, String> sms = new LinkedHashMap<>();
    /** WeChat's web API: the openid of each WeChat account of the SDK stand-in; codes, access and refresh tokens -> openid */
    Map<String, String> wxAccounts = new HashMap<>(), wxCodes = new HashMap<>(), wxAccess = new HashMap<>(), wxRefresh = new HashMap<>();
    List<Map<String, String>> feedback = new ArrayList<>();
    List<Map<String, String>> complaints = new ArrayList<>();
    /** Paths of the requests that carried a token or a password over plain http. */
    List<String> cleartext = new ArrayList<>();
    /** Paths whose requests are dropped unanswered, as when the network fails (/stub/down). */
    Set<String> down = new LinkedHashSet<>();
    transient Map<String, byte[]> uploads = new HashMap<>();

    static State load(File seed) {
        try (Reader in = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            State s = Backend.GSON.fromJson(in, State.class);
            s.uploads = new HashMap<>();
            long now = System.currentTimeMillis();
            for (int i = 0; i < s.huddles.size(); i++) {
                if (s.huddles.get(i).time == 0) {
                    s.huddles.get(i).time = now - 3600000L * (i + 1);
                }
            }
            return s;
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + seed, e);
        }
    }

    String next() {
        return String.valueOf(++seq);
    }

    User user(String uid) {
        User u = users.get(uid);
        if (u == null) {
            u = new User();
            u.uid = uid;
            u.nickname = "已注销";
        }
        return u;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) {
            if (!mobile.isEmpty() && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    User byOpenid(String openid) {
        for (User u : users.values()) {
            if (!openid.isEmpty() && openid.equals(u.openid)) {
                return u;
            }
        }
        return null;
    }

    static String token() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    User newUser(String mobile, String password) {
        User u = new User();
        u.uid = next();
        u.mobile = mobile;
        u.password = password;
        u.token = token();
        u.gid = admins.contains(mobile) ? "1" : "0";
        users.put(u.uid, u);
        return u;
    }

    Product product(String pid) {
        for (Product p : products) {
            if (p.pid.equals(pid)) {
                return p;
            }
        }
        return null;
    }

    Feed feed(String fid) {
        for (Feed f : feeds) {
            if (f.fid.equals(fid)) {
                return f;
            }
        }
        return null;
    }

    Feel feel(String xid) {
        for (Feel f : feels) {
            if (f.xid.equals(xid)) {
                return f;
            }
        }
        return null;
    }

    Huddle huddle(String fid) {
        for (Huddle h : huddles) {
            if (h.fid.equals(fid)) {
                return h;
            }
        }
        return null;
    }

    List<Comment> commentsOf(String kind, String parent) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) {
            if (c.kind.equals(kind) && c.parent.equals(parent)) {
                out.add(c);
            }
        }
        return out;
    }

    int feedCount(String uid) {
        int n = 0;
        for (Feed f : feeds) {
            if (f.uid.equals(uid)) {
                n++;
            }
        }
        return n;
    }

    FriendRequest pending(String from, String to) {
        for (FriendRequest r : requests) {
            if (r.state == 0 && r.from.equals(from) && r.to.equals(to)) {
                return r;
            }
        }
        return null;
    }

    int joined(Huddle h) {
        int n = 0;
        for (int c : h.joins.values()) {
            n += c;
        }
        return n;
    }
}
