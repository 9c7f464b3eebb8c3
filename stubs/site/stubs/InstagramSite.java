// Stands in for the Instagram web site (www.instagram.com): answers the library's requests from a small in-memory state.
package stubs;

import java.net.URLDecoder;
import java.util.*;
import org.json.*;

public class InstagramSite {
    public static final String FOLLOW = "_5f5mN jIbKX _6VtSN yZn4P", FOLLOWING = "_5f5mN -fzfL _6VtSN yZn4P", CONFIRM = "aOOlW -Cab_   ";
    static final String HOST = "https://www.instagram.com/";
    public static volatile InstagramSite current;

    /** One answer: status, JSON or HTML body, cookies to set. */
    public static class Answer {
        public final int status; public final boolean json; public final String body;
        public final Map<String, String> cookies = new HashMap<>();
        Answer(int status, boolean json, String body) { this.status = status; this.json = json; this.body = body; }
    }

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<String[]> follows = new ArrayList<>();
    private final List<JSONObject> posts = new ArrayList<>();
    /**
     * One session serves the whole site and is read by every request, whatever cookies it carries;
     * the real site tells users apart by their session cookie.
     */
    private String session;
    private final String csrftoken;

    /** Builds the site from its JSON text and gives the page engine a fresh browser (empty cookie jar). */
    public static void install(String json) {
        current = new InstagramSite(json);
        ShadowSiteWebView.clearCookies();
    }

    public InstagramSite(String json) {
        try {
            JSONObject o = new JSONObject(json);
            session = o.optString("session", null);
            csrftoken = o.getString("csrftoken");
            JSONArray a = o.optJSONArray("users"), f = o.optJSONArray("follows"), p = o.optJSONArray("posts");
            for (int i = 0; a != null && i < a.length(); i++) users.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
            for (int i = 0; f != null && i < f.length(); i++) follows.add(new String[]{f.getJSONArray(i).getString(0), f.getJSONArray(i).getString(1)});
            for (int i = 0; p != null && i < p.length(); i++) posts.add(p.getJSONObject(i));
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    public synchronized String session() { return session; }

    public synchronized boolean follows(String follower, String followed) { return indexOf(follower, followed) >= 0; }

    private int indexOf(String a, String b) {
        for (int i = 0; i < follows.size(); i++) if (follows.get(i)[0].equals(a) && follows.get(i)[1].equals(b)) return i;
        return -1;
    }

    /** A request of the browser; null for a URL outside the site (the network fails). */
    public synchronized Answer request(String method, String url, Map<String, String> cookies, String csrfHeader) {
        if (!url.startsWith(HOST)) return null;
        String rest = url.substring(HOST.length()).replaceFirst("#.*", "");
        int q = rest.indexOf('?');
        String path = q < 0 ? rest : rest.substring(0, q), query = q < 0 ? "" : rest.substring(q + 1);
        String[] seg = path.isEmpty() ? new String[0] : path.split("/");
        try {
            if (method.equals("POST"))
                return seg.length == 4 && path.startsWith("web/friendships/") && seg[3].equals("unfollow") ? unfollow(seg[2], cookies, csrfHeader) : notFound();
            if (seg.length == 0 || path.equals("accounts/login/")) return loginPage();
            if (path.equals("accounts/logout/")) { session = null; return loginPage(); }
            if (path.equals("graphql/query/")) return graphql(query);
            if (seg.length == 1 && byName(seg[0]) != null) return new Answer(200, false, profilePage(byName(seg[0]), false));
            return notFound();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** A click on the first button of the page whose classes include cls; null when it has none (nothing happens). */
    public synchronized Answer click(String url, String page, String cls) {
        try { return press(url, page, cls); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private Answer press(String url, String page, String cls) throws JSONException {
        List<String> want = Arrays.asList(cls.trim().split("\\s+"));
        String hit = null;
        for (String b : new String[]{FOLLOW, FOLLOWING, CONFIRM})
            if (page.contains("class=\"" + b + "\"") && Arrays.asList(b.trim().split("\\s+")).containsAll(want)) { hit = b; break; }
        JSONObject u = byName(url.startsWith(HOST) ? url.substring(HOST.length()).replaceAll("[?#].*|/", "") : "");
        if (hit == null || u == null) return null;
        String id = u.getString("id");
        boolean can = session != null && !session.equals(id);
        if (hit.equals(FOLLOW) && can && indexOf(session, id) < 0) follows.add(new String[]{session, id});
        if (hit.equals(CONFIRM) && can && indexOf(session, id) >= 0) follows.remove(indexOf(session, id));
        return new Answer(200, false, profilePage(u, hit.equals(FOLLOWING)));
    }

    private JSONObject byName(String name) {
        for (JSONObject u : users.values()) if (u.optString("username").equals(name)) return u;
        return null;
    }

    private JSONObject user(String id) throws JSONException {
        JSONObject u = users.get(id);
        if (u == null) return null;
        JSONObject r = new JSONObject();
        for (String k : new String[]{"id", "username", "full_name", "profile_pic_url"}) r.put(k, u.optString(k));
        return r;
    }

    private JSONObject post(String shortcode) {
        for (JSONObject p : posts) if (p.optString("shortcode").equals(shortcode)) return p;
        return null;
    }

    private static String page(JSONObject shared, String body) {
        return "<html><head><script type=\"text/javascript\">window._sharedData = " + shared + ";</script></head><body>" + body + "</body></html>";
    }

    private JSONObject shared(String entry, Object value) throws JSONException {
        JSONObject config = new JSONObject().put("viewer", session == null || user(session) == null ? JSONObject.NULL : user(session)).put("csrf_token", csrftoken);
        return new JSONObject().put("config", config).put("entry_data", new JSONObject().put(entry, new JSONArray().put(value)));
    }

    private Answer loginPage() throws JSONException {
        Answer a = new Answer(200, false, page(shared("LoginAndSignupPage", new JSONObject()), "<div>Log in</div>"));
        a.cookies.put("csrftoken", csrftoken);
        return a;
    }

    private Answer notFound() {
        return new Answer(404, false, "<html><head></head><body>Page Not Found</body></html>");
    }

    private String profilePage(JSONObject u, boolean dialog) throws JSONException {
        String id = u.getString("id");
        JSONObject g = user(id)
                .put("edge_followed_by", new JSONObject().put("count", people(id, 1, 0).size()))
                .put("edge_follow", new JSONObject().put("count", people(id, 0, 1).size()))
                .put("edge_owner_to_timeline_media", new JSONObject().put("count", postsOf(id).size()));
        boolean following = session != null && indexOf(session, id) >= 0;
        String body = "<button class=\"" + (following ? FOLLOWING + "\">Following" : FOLLOW + "\">Follow") + "</button>";
        if (dialog && following) body += "<div role=\"dialog\"><button class=\"" + CONFIRM + "\">Unfollow</button></div>";
        return page(shared("ProfilePage", new JSONObject().put("graphql", new JSONObject().put("user", g))), body);
    }

    /** Users on side `other` of the follows whose side `self` is id: followers (1,0) or followings (0,1). */
    private List<JSONObject> people(String id, int self, int other) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (String[] f : follows) if (f[self].equals(id) && user(f[other]) != null) r.add(user(f[other]));
        return r;
    }

    private List<JSONObject> postsOf(String id) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject p : posts) if (p.optString("owner").equals(id)) r.add(new JSONObject().put("id", p.getString("id")).put("shortcode", p.getString("shortcode")));
        return r;
    }

    private static Answer fail(int status, String message) throws JSONException {
        JSONObject o = new JSONObject();
        if (message != null) o.put("message", message);
        return new Answer(status, true, o.put("status", "fail").toString());
    }

    private Answer graphql(String query) throws JSONException {
        String hash = "", vars = "{}";
        for (String kv : query.split("&")) {
            if (kv.startsWith("query_hash=")) hash = kv.substring(11);
            if (kv.startsWith("variables=")) vars = kv.substring(10);
        }
        if (session == null) return fail(403, "login_required");
        JSONObject v;
        try { v = new JSONObject(vars); } catch (JSONException e) {
            try { v = new JSONObject(URLDecoder.decode(vars, "UTF-8")); } catch (Exception e2) { return fail(400, "invalid variables"); }
        }
        String id = v.optString("id"), sc = v.optString("shortcode");
        JSONObject p = post(sc), d = new JSONObject(), m = new JSONObject().put("shortcode", sc);
        List<JSONObject> items = new ArrayList<>();
        String edge;
        switch (hash) {
            case "56066f031e6239f35a904ac20c9f37d9": edge = "edge_followed_by"; items = people(id, 1, 0); break;
            case "d04b0a864b4b54837c0d870b0e77e076": edge = "edge_follow"; items = people(id, 0, 1); break;
            case "a5164aed103f24b03e7b7747a2d94e3c": edge = "edge_owner_to_timeline_media"; items = postsOf(id); break;
            case "e0f59e4a1c8d78d0161873bc2ee7ec44":
                edge = "edge_liked_by";
                JSONArray l = p == null ? null : p.optJSONArray("likers");
                for (int i = 0; l != null && i < l.length(); i++) if (user(l.getString(i)) != null) items.add(user(l.getString(i)));
                break;
            case "f0986789a5c5d17c2400faebf16efd0d":
                edge = "edge_media_to_comment";
                JSONArray c = p == null ? null : p.optJSONArray("comments");
                for (int i = 0; c != null && i < c.length(); i++) {
                    JSONObject o = c.getJSONObject(i);
                    if (user(o.getString("owner")) != null)
                        items.add(new JSONObject().put("id", o.getString("id")).put("text", o.optString("text")).put("owner", user(o.getString("owner"))));
                }
                break;
            default: return fail(400, "invalid query_hash");
        }
        int from, first = Math.max(0, v.optInt("first", 12));
        try { from = Math.max(0, Integer.parseInt(v.optString("after"))); } catch (NumberFormatException e) { from = 0; }
        int to = Math.min(items.size(), from + first);
        JSONArray edges = new JSONArray();
        for (int i = from; i < to; i++) edges.put(new JSONObject().put("node", items.get(i)));
        boolean more = to < items.size();
        JSONObject container = new JSONObject().put("count", items.size()).put("edges", edges)
                .put("page_info", new JSONObject().put("has_next_page", more).put("end_cursor", more ? String.valueOf(to) : JSONObject.NULL));
        boolean media = edge.equals("edge_liked_by") || edge.equals("edge_media_to_comment");
        if (media) d.put("shortcode_media", p == null ? JSONObject.NULL : m.put(edge, container));
        else d.put("user", users.containsKey(id) ? new JSONObject().put(edge, container) : JSONObject.NULL);
        return new Answer(200, true, new JSONObject().put("data", d).put("status", "ok").toString());
    }

    private Answer unfollow(String id, Map<String, String> cookies, String csrfHeader) throws JSONException {
        if (session == null || csrfHeader == null || !csrfHeader.equals(cookies.get("csrftoken")) || !csrfHeader.equals(csrftoken) || !users.containsKey(id))
            return fail(403, null);
        if (indexOf(session, id) >= 0) follows.remove(indexOf(session, id));
        return new Answer(200, true, new JSONObject().put("status", "ok").toString());
    }
}
