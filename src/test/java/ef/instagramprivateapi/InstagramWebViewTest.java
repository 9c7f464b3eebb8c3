/*
 * Checks the public calls of InstagramWebView under Robolectric against the in-memory site
 * InstagramSite.current, one behaviour per test. Each test builds a fresh site from JSON, takes
 * the library instance for a newly set-up activity, and usually finishes loginCheck first. A
 * callback catches each result in an AtomicReference. The main looper is then idled until that
 * value is there and ShadowSiteWebView is no longer busy. The asserts compare the value with the
 * site's own state, such as its follows and its session.
 */
package ef.instagramprivateapi;

import static ef.TestSupport.idleUntil;
import static ef.TestSupport.reset;
import static ef.TestSupport.site;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import ef.instagramprivateapi.InstagramWebView.InstagramWebViewListener;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.InstagramSite;
import stubs.ShadowSiteWebView;

@RunWith(RobolectricTestRunner.class)
public class InstagramWebViewTest {
    private InstagramWebView web;
    /**
     * Holds what the last login's loginCheck delivered: the viewer, or null when the site has no
     * session.
     */
    private InstagramUser viewer;

    /** A fresh site and library, then a finished loginCheck (viewer is its result). */
    private void login(String siteJson) {
        reset(siteJson);
        web = InstagramWebView.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        boolean[] done = {false};
        web.loginCheck(user -> { viewer = user; done[0] = true; });
        // This also waits for the stub WebView to go idle, so the test's next call starts with no
        // page still loading.
        idleUntil(() -> done[0] && !ShadowSiteWebView.busy());
    }

    /**
     * Null counts as not yet answered, so this only suits callbacks that deliver a non-null value.
     */
    private static <T> T await(AtomicReference<T> result) {
        idleUntil(() -> result.get() != null && !ShadowSiteWebView.busy());
        return result.get();
    }

    /** The list has `expected` items, each with its own id. */
    private static <T> void assertEachOnce(int expected, List<T> items, Function<T, String> id) {
        // The size check and the distinct-id check together catch both missing and repeated items:
        // 120 items with one id twice pass the first check and fail the second with 119.
        assertEquals(expected, items.size());
        assertEquals(expected, items.stream().map(id).distinct().count());
    }

    /** n posts of me (shortcodes s0..), each liked and commented once by users 2..people+1. */
    private static String posts(int n, int people) {
        StringJoiner posts = new StringJoiner(","), likers = new StringJoiner(","), comments = new StringJoiner(",");
        // Starts at 2 because id 1 is the viewer, who owns every post.
        for (int i = 2; i <= people + 1; i++) {
            likers.add("\"" + i + "\"");
            comments.add("{\"id\":\"c" + i + "\",\"owner\":\"" + i + "\"}");
        }
        // For posts(1, 2) the result is
        // [{"id":"p0","shortcode":"s0","owner":"1","likers":["2","3"],"comments":[{"id":"c2","owner":"2"},{"id":"c3","owner":"3"}]}],
        // and every post shares the same likers and comments.
        for (int i = 0; i < n; i++)
            posts.add("{\"id\":\"p" + i + "\",\"shortcode\":\"s" + i + "\",\"owner\":\"1\",\"likers\":["
                    + likers + "],\"comments\":[" + comments + "]}");
        return "[" + posts + "]";
    }

    @Test
    public void loginCheckGivesTheViewerOrNull() {
        login(site(true, 0, 0, "[]"));
        // The logged-in site's viewer is user 1, named me, and the follow asserts below rely on
        // that id.
        assertEquals("1", viewer.id);
        assertEquals("me", viewer.username);
        login(site(false, 0, 0, "[]"));
        assertNull(viewer);
    }

    @Test
    public void logoutEndsTheSession() {
        login(site(true, 0, 0, "[]"));
        var out = new AtomicReference<Boolean>();
        web.logout(out::set);
        assertTrue(await(out));
        assertNull(InstagramSite.current.session());
    }

    @Test
    public void getSelfInfoGivesTheCounts() throws Exception {
        // By the asserts below, the arguments here mean 3 followings, 2 followers and four posts
        // of the viewer.
        login(site(true, 3, 2, posts(4, 0)));
        var json = new AtomicReference<String>();
        web.getSelfInfo(json::set);
        var info = new JSONObject(await(json));
        assertEquals(2, info.getInt("followerCount"));
        assertEquals(4, info.getInt("postCount"));
        assertEquals(3, info.getInt("followingCount"));
    }

    @Test
    public void getSelfUserFeedGivesEveryPage() {
        // 101 posts span several pages, since InstagramSite gives at most first edges per query
        // (12 when first is not sent), so a skipped or repeated page fails assertEachOnce.
        login(site(true, 0, 0, posts(101, 0)));
        var feeds = new AtomicReference<List<Feed>>();
        // The delivered list is copied, so the assertion sees it as it was at delivery.
        web.getSelfUserFeed(list -> feeds.set(new ArrayList<>(list)));
        assertEachOnce(101, await(feeds), f -> f.id);
    }

    @Test
    public void getFollowersAndFollowingsGiveEveryUserOnce() {
        login(site(true, 150, 120, "[]"));
        var followers = new AtomicReference<List<FollowerUser>>();
        web.getFollowers(list -> followers.set(new ArrayList<>(list)));
        assertEachOnce(120, await(followers), u -> u.id);
        var followings = new AtomicReference<List<FollowerUser>>();
        web.getFollowings(list -> followings.set(new ArrayList<>(list)));
        assertEachOnce(150, await(followings), u -> u.id);
    }

    @Test
    public void getLikersAndCommentersGiveEveryUserOfThePost() {
        // InstagramSite leaves out likers and commenters who are not among its users, so the site
        // needs enough users for all 120 of s0's to come back.
        login(site(true, 0, 120, posts(1, 120)));
        var likers = new AtomicReference<List<FollowerUser>>();
        web.getLikers("s0", "", list -> likers.set(new ArrayList<>(list)));
        assertEachOnce(120, await(likers), u -> u.id);
        var commenters = new AtomicReference<List<FollowerUser>>();
        web.getCommenters("s0", "", list -> commenters.set(new ArrayList<>(list)));
        assertEachOnce(120, await(commenters), u -> u.id);
    }

    @Test
    public void followThenUnFollow() {
        login(site(true, 0, 1, "[]"));
        var followed = new AtomicReference<Boolean>();
        var unfollowed = new AtomicReference<Boolean>();
        long start = SystemClock.uptimeMillis();
        // follow and unFollow take a username, while unFollowV2 takes a user id.
        web.follow("u2", followed::set);
        assertTrue(await(followed));
        assertTrue(InstagramSite.current.follows("1", "2"));
        // The waits for the page pass on the main looper's clock, not in a sleep that holds it.
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);
        start = SystemClock.uptimeMillis();
        web.unFollow("u2", unfollowed::set);
        assertTrue(await(unfollowed));
        assertFalse(InstagramSite.current.follows("1", "2"));
        assertTrue(SystemClock.uptimeMillis() - start >= 5200);
    }

    @Test
    public void unFollowV2Unfollows() {
        login(site(true, 1, 0, "[]"));
        var ok = new AtomicReference<Boolean>();
        web.unFollowV2("2", ok::set);
        assertTrue(await(ok));
        assertFalse(InstagramSite.current.follows("1", "2"));
    }

    @Test
    public void unFollowV2WithoutCsrfCookieFails() {
        // No loginCheck runs here. In InstagramSite only the login page sets the csrftoken cookie,
        // and an unfollow POST whose header does not match that cookie gets 403, which is the
        // failure this test expects.
        reset(site(true, 1, 0, "[]"));
        web = InstagramWebView.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        var ok = new AtomicReference<Boolean>();
        web.unFollowV2("2", ok::set);
        assertFalse(await(ok));
        assertTrue(InstagramSite.current.follows("1", "2"));
    }

    @Test
    public void loadUrlGivesThePageHtml() {
        login(site(true, 0, 1, "[]"));
        var html = new AtomicReference<String>();
        web.loadUrl("https://www.instagram.com/u2/", html::set);
        // InstagramSite's profile page embeds window._sharedData with the profile's user JSON, so
        // both texts come from the page for u2.
        assertTrue(await(html).contains("window._sharedData"));
        assertTrue(html.get().contains("\"username\":\"u2\""));
    }

    @Test
    public void observerHearsTheSameResults() {
        login(site(true, 2, 0, "[]"));
        Map<String, Object> heard = new HashMap<>();
        // A dynamic proxy implements every listener method and keeps each call's first argument
        // under the method name, copying lists as the callbacks' lists are copied.
        web.setOnInstagramWebViewListener((InstagramWebViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{InstagramWebViewListener.class}, (proxy, method, args) -> {
                    heard.put(method.getName(), args[0] instanceof List<?> list ? new ArrayList<>(list) : args[0]);
                    return null;
                }));
        var user = new AtomicReference<InstagramUser>();
        web.loginCheck(user::set);
        // The check is for the same instance, so the listener must be handed the very object the
        // callback got.
        assertSame(await(user), heard.get("loginCheck"));
        var users = new AtomicReference<List<FollowerUser>>();
        web.getFollowings(list -> users.set(new ArrayList<>(list)));
        assertEquals(2, await(users).size());
        assertEquals(users.get(), heard.get("getFollowings"));
    }
}
