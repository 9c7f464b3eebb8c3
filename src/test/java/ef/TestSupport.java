/*
 * Helpers every Robolectric test calls. reset swaps in a fresh test site and clears the library's
 * static state by reflection. idleUntil pumps the main looper while background threads work. site
 * builds the JSON that InstagramSite.install takes. reset goes before an activity is built, so the
 * activity starts with no InstagramWebView instance or user left over from an earlier test.
 */
package ef;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import ef.instagramprivateapi.InstagramWebView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import stubs.InstagramSite;

/** Shared by the repo's tests: a fresh site, browser and library per test, and waiting for the app. */
public final class TestSupport {
    private TestSupport() {}

    /** Installs the site (empties the cookie jar) and drops the InstagramWebView singleton. */
    public static void reset(String siteJson) {
        InstagramSite.install(siteJson);
        try {
            // The private static fields are reached by name, so renaming them in InstagramWebView
            // makes every test fail here with an AssertionError.
            Field instance = InstagramWebView.class.getDeclaredField("instance");
            Field user = InstagramWebView.class.getDeclaredField("instagramUser");
            instance.setAccessible(true);
            user.setAccessible(true);
            Object old = instance.get(null);
            // The default bus outlives each test, so the old instance is unregistered to keep it
            // from receiving the next test's events.
            if (old != null && EventBus.getDefault().isRegistered(old))
                EventBus.getDefault().unregister(old);
            instance.set(null, null);
            user.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and lets the app's threads run) until done is true; fails after 30 s. */
    public static void idleUntil(BooleanSupplier done) {
        // The deadline uses wall-clock time because background threads need real time, while the
        // looper runs on simulated time.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("idleUntil: timed out after 30 s");
            // Each round advances the main looper by 50 ms of simulated time, running posted and
            // delayed work. It then sleeps 10 ms of real time so other threads can post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A site of "me" (id 1, logged in when session) and users 2 to n+1 named u2..., of whom me
     * follows the first `following` and the first `followers` follow me; posts is a JSON array.
     */
    public static String site(boolean session, int following, int followers, String posts) {
        StringBuilder users = new StringBuilder("{\"id\":\"1\",\"username\":\"me\",\"full_name\":\"Me\",\"profile_pic_url\":\"p\"}");
        StringJoiner follows = new StringJoiner(",");
        // Users run from 2 to max(following, followers)+1. For example, site(true, 150, 3, ...)
        // makes users 2 to 151: me follows all of them, and users 2 to 4 follow me.
        for (int i = 2; i <= Math.max(following, followers) + 1; i++) {
            users.append(",{\"id\":\"").append(i).append("\",\"username\":\"u").append(i)
                    .append("\",\"full_name\":\"User ").append(i).append("\",\"profile_pic_url\":\"p\"}");
            if (i <= following + 1)
                follows.add("[\"1\",\"" + i + "\"]");
            if (i <= followers + 1)
                follows.add("[\"" + i + "\",\"1\"]");
        }
        // With session false the key is left out entirely rather than set to null.
        return "{" + (session ? "\"session\":\"1\"," : "") + "\"csrftoken\":\"tok\",\"users\":[" + users
                + "],\"follows\":[" + follows + "],\"posts\":" + posts + "}";
    }
}
