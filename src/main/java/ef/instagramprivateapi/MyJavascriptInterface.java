/*
 * Receives page text from the WebView's script and pulls what each call needs out of the embedded
 * sharedData script or a GraphQL JSON answer. It then posts a Pair of the matching Methods value
 * and the result through EventBus on the activity's UI thread. No method throws back into the
 * page: every parse failure becomes a fixed fallback result (null, false, "{}" or an empty last
 * page). The receiver therefore gets exactly one event per call and must tell failure from empty
 * data by those values.
 */
package ef.instagramprivateapi;

import android.app.Activity;
import android.util.Pair;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ef.instagramprivateapi.InstagramWebView.Methods;

/**
 * Added to the WebView as "INSTAGRAM". The WebView calls these methods on a thread of its own, so
 * each one parses the page there and only posts its result on the UI thread of the activity, as
 * the Pair that InstagramWebView.onEvent receives.
 */
public class MyJavascriptInterface {
    private Activity context;

    public MyJavascriptInterface(Activity context) {
        this.context = context;
    }

    private void post(final Methods method, final Object result) {
        // Posting from the UI thread means subscribers using EventBus's default posting mode also
        // run there and may touch views. Events arrive in the order these methods posted them.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(Pair.<Methods, Object>create(method, result));
            }
        });
    }

    /**
     * The object assigned to window._sharedData in the page's script.
     */
    private static JSONObject sharedData(String html) throws Exception {
        // Finds the first mention of the name, then parses from just after the next '=' sign.
        // JSONTokener reads a single value and ignores the rest of the script. A value that is not
        // an object makes the cast throw, and callers catch that like any other parse failure.
        int start = html.indexOf("window._sharedData");
        if (start < 0)
            throw new Exception("no window._sharedData");
        return (JSONObject) new JSONTokener(html.substring(html.indexOf('=', start) + 1)).nextValue();
    }

    /**
     * Turns data.parent.edge of a GraphQL answer into [cursor, items, hasNext], plus the post's
     * shortcode for shortcode_media answers. Items are Feeds, or FollowerUsers taken from the node
     * or from its owner. Text that is not such an answer gives an empty last page.
     */
    private static List<Object> page(String text, String parent, String edge, boolean feed, String owner) {
        // Only shortcode_media answers carry a fourth element, so the result has three entries for
        // user pages and four for post pages.
        boolean media = parent.equals("shortcode_media");
        List<Object> result = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        try {
            JSONObject data = new JSONObject(text).getJSONObject("data").getJSONObject(parent);
            JSONObject container = data.getJSONObject(edge);
            JSONArray edges = container.getJSONArray("edges");
            // Every field read below must be present on each node, or getString throws and the
            // whole page falls back to empty, dropping items already read.
            for (int i = 0; i < edges.length(); i++) {
                JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                // For commenters the user sits under node.owner, so the lookup steps one level
                // down before reading fields.
                if (owner != null)
                    node = node.getJSONObject(owner);
                items.add(feed ? new Feed(node.getString("id"), node.getString("shortcode"))
                        : new FollowerUser(node.getString("id"), node.getString("username"), node.getString("full_name"), node.getString("profile_pic_url")));
            }
            JSONObject pageInfo = container.getJSONObject("page_info");
            // A null end_cursor becomes "", so the first element is always a String.
            result.add(pageInfo.isNull("end_cursor") ? "" : pageInfo.getString("end_cursor"));
            result.add(items);
            // getBoolean throws if has_next_page is missing, which also sends the page to the
            // fallback.
            result.add(pageInfo.getBoolean("has_next_page"));
            if (media)
                result.add(data.getString("shortcode"));
        } catch (Exception e) {
            // clear drops anything added before the failure, so the fallback has the same shape as
            // a real page. For example, an HTML error page answering a likers request gives ["",
            // [], false, ""].
            result.clear();
            result.add("");
            result.add(new ArrayList<>());
            result.add(false);
            if (media)
                result.add("");
        }
        return result;
    }

    /**
     * Posts the viewer as an InstagramUser, or null when there is no session.
     */
    @JavascriptInterface
    public void LoginCheck(String html) {
        InstagramUser user = null;
        try {
            // optJSONObject gives null when viewer is absent or JSON null, which is how a page
            // without a session shows. A missing config or missing sharedData throws and also ends
            // as null.
            JSONObject viewer = sharedData(html).getJSONObject("config").optJSONObject("viewer");
            if (viewer != null)
                user = new InstagramUser(viewer.getString("id"), viewer.getString("username"), viewer.getString("full_name"), viewer.getString("profile_pic_url"));
        } catch (Exception e) {
            user = null;
        }
        post(Methods.LOGIN_CHECK, user);
    }

    @JavascriptInterface
    public void Logout(String html) {
        boolean loggedOut;
        try {
            // isNull is true for a missing viewer key or an explicit null. A page that cannot be
            // parsed counts as not logged out, so a failed logout is never posted as true.
            loggedOut = sharedData(html).getJSONObject("config").isNull("viewer");
        } catch (Exception e) {
            loggedOut = false;
        }
        post(Methods.LOGOUT, loggedOut);
    }

    /**
     * Posts the profile's counts as {"followerCount":N,"followingCount":N,"postCount":N}, or "{}"
     * when the page is no profile page.
     */
    @JavascriptInterface
    public void GetUserInfo(String html) {
        String counts;
        try {
            // Reads the first ProfilePage entry only; any missing key or index throws and yields
            // "{}".
            JSONObject user = sharedData(html).getJSONObject("entry_data").getJSONArray("ProfilePage")
                    .getJSONObject(0).getJSONObject("graphql").getJSONObject("user");
            // The counts travel as a JSON string, so success and failure both post a String.
            counts = new JSONObject()
                    .put("followerCount", user.getJSONObject("edge_followed_by").getInt("count"))
                    .put("followingCount", user.getJSONObject("edge_follow").getInt("count"))
                    .put("postCount", user.getJSONObject("edge_owner_to_timeline_media").getInt("count"))
                    .toString();
        } catch (Exception e) {
            counts = "{}";
        }
        post(Methods.GET_SELF_INFO, counts);
    }

    @JavascriptInterface
    public void GetSelfUserFeed(String json) {
        // Feed pages take the Feed branch of page, so the items are Feeds rather than
        // FollowerUsers.
        post(Methods.GET_SELF_USER_FEED, page(json, "user", "edge_owner_to_timeline_media", true, null));
    }

    @JavascriptInterface
    public void GetFollowers(String json) {
        // Followers and followings read the same user parent and differ only in the edge name.
        post(Methods.GET_FOLLOWERS, page(json, "user", "edge_followed_by", false, null));
    }

    @JavascriptInterface
    public void GetFollowings(String json) {
        post(Methods.GET_FOLLOWINGS, page(json, "user", "edge_follow", false, null));
    }

    @JavascriptInterface
    public void GetFullResponse(String html) {
        // Posts the raw page unparsed, leaving any reading to the receiver.
        post(Methods.GET_FULL_RESPONSE, html);
    }

    @JavascriptInterface
    public void GetLikers(String json) {
        // Likers come from a post's shortcode_media answer, so the result carries the shortcode as
        // a fourth element.
        post(Methods.GET_LIKERS, page(json, "shortcode_media", "edge_liked_by", false, null));
    }

    @JavascriptInterface
    public void GetCommenters(String json) {
        // Passing owner makes each item the comment's author, so an author with several comments
        // appears once per comment.
        post(Methods.GET_COMMENTERS, page(json, "shortcode_media", "edge_media_to_comment", false, "owner"));
    }

    /**
     * True when the profile page now shows the Following button.
     */
    @JavascriptInterface
    public void SendFollow(String html) {
        // A null page posts false rather than throwing. The check is a plain substring match on
        // the quoted marker, so any change to that marker also yields false.
        post(Methods.SEND_FOLLOW, html != null && html.contains("\"_5f5mN -fzfL _6VtSN yZn4P\""));
    }

    /**
     * True when the profile page now shows the Follow button.
     */
    @JavascriptInterface
    public void SendUnFollow(String html) {
        // The same substring test as SendFollow with a different marker; both post false for null.
        post(Methods.SEND_UNFOLLOW, html != null && html.contains("\"_5f5mN jIbKX _6VtSN yZn4P\""));
    }

    /**
     * True when the document's body is the unfollow answer with "status":"ok".
     */
    @JavascriptInterface
    public void SendUnFollowV2(String html) {
        boolean ok;
        try {
            // The answer may arrive wrapped in an HTML body. The text between the tags is parsed,
            // and when the tags are missing or out of order the whole string is tried instead.
            int start = html.indexOf("<body>");
            int end = html.lastIndexOf("</body>");
            // start + 6 skips the six characters of "<body>".
            String body = start < 0 || end < start ? html : html.substring(start + 6, end);
            // optString gives "" when status is missing, so only an exact "ok" counts. A null html
            // throws on indexOf and ends as false.
            ok = "ok".equals(new JSONObject(body.trim()).optString("status"));
        } catch (Exception e) {
            ok = false;
        }
        post(Methods.SEND_UNFOLLOW_V2, ok);
    }
}
