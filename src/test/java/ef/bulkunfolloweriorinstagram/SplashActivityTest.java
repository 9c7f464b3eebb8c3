/*
 * Drives SplashActivity under Robolectric against the test site. Each test resets the site and
 * builds the activity. Where it needs more than the first screen, it clicks the first alert's
 * confirm button and waits on the main looper until a snackbar or a started activity shows the
 * result. The tests pin down that nothing is checked before confirm, and that offline and
 * logged-out states end in a snackbar whose action retries. They also check that a logged-in check
 * loads every followed user into Config.NewIGUserFromApi and moves on to the followed list.
 */
package ef.bulkunfolloweriorinstagram;

import static ef.TestSupport.idleUntil;
import static ef.TestSupport.reset;
import static ef.TestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.onesignal.OneSignal;

import ef.bulkunfolloweriorinstagram.Activities.SplashActivity;
import ef.bulkunfolloweriorinstagram.Activities.UserListActivity;
import ef.bulkunfolloweriorinstagram.Utils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.InstagramSite;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static SplashActivity splash(String siteJson) {
        reset(siteJson);
        // setup runs create, start and resume, so the first alert is already showing when this
        // returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static void confirm() {
        // Acts on the newest dialog only, so it must be called while the first alert is still the
        // newest one.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    private static String snackbar(SplashActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when the snackbar text is missing or not shown, so callers can compare it with the
        // expected string without a null check.
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    @Test
    public void showsTheAnimatedLogoAndFirstAlertAndChecksNothingBeforeConfirm() throws Exception {
        SplashActivity activity = splash(site(true, 1, 0, "[]"));
        // A non-empty animation list on the logo view shows that an animation was started on it.
        assertFalse(shadowOf((View) activity.findViewById(R.id.rLogo)).getAnimations().isEmpty());
        TextView title = ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text);
        assertEquals(activity.getString(R.string.first_alert_title), title.getText().toString());
        // A second of real time passes so that any work started without confirm would have had
        // time to show before the asserts.
        Thread.sleep(1000);
        idleUntil(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(snackbar(activity));
    }

    @Test
    public void initialisesPush() {
        splash(site(true, 1, 0, "[]"));
        // Checks the push library's in-focus display option, which is set while the activity is
        // created.
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.settings.inFocusDisplaying);
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainRecreates() {
        SplashActivity activity = splash(site(true, 1, 0, "[]"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before confirm, since nothing is checked until then; the
        // connectivity check then finds no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        Dialog firstAlert = ShadowDialog.getLatestDialog();
        confirm();
        idleUntil(() -> activity.getString(R.string.nointernet).equals(snackbar(activity)));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Try-again recreates the activity, which shows a new first alert, so a newest dialog
        // other than the saved one proves the recreation.
        idleUntil(() -> ShadowDialog.getLatestDialog() != firstAlert);
        assertNotSame(firstAlert, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutSessionShowsNotLoggedInAndTryAgainChecksAgain() {
        // site(false, 2, 0, ...) builds the same users without the session key, so the page has no
        // logged-in session.
        SplashActivity activity = splash(site(false, 2, 0, "[]"));
        confirm();
        idleUntil(() -> activity.getString(R.string.notloggedin).equals(snackbar(activity)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A site with a session is installed without reset, so the same activity and library state
        // retry against it.
        InstagramSite.install(site(true, 2, 0, "[]"));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The two followed users from site(true, 2, 0, ...) are ids 2 and 3.
        assertEquals(2, Config.NewIGUserFromApi.getFollowing().size());
    }

    @Test
    public void loggedInFetchesEveryFollowingPageAndOpensTheFollowedList() {
        // With 150 followed users, a final count of exactly 150 shows every page was gathered and
        // no user was counted twice.
        SplashActivity activity = splash(site(true, 150, 3, "[]"));
        confirm();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("followed", next.getStringExtra("method"));
        assertEquals(150, Config.NewIGUserFromApi.getFollowing().size());
        // The first entry is id 2, the first followed user the site lists, so the site's order is
        // kept.
        assertEquals("2", Config.NewIGUserFromApi.getFollowing().get(0).getId());
        // The splash finishes itself once it starts the list.
        assertTrue(activity.isFinishing());
    }
}
