/*
 * Exercises UserListActivity under Robolectric with the billing, remote config and ad classes of
 * the test setup. Before every test, setUp clears owned purchases, resets the ad_network value and
 * puts a fresh, empty account in Config.NewIGUserFromApi. Tests either open a list directly with a
 * method extra, filling the shared account by hand, or start the whole app through startApp, so
 * the account comes from the test site. Waiting goes through TestSupport.idleUntil. Assertions
 * read the newest dialog, the ids the list shows and the test site's follow table.
 */
package ef.bulkunfolloweriorinstagram;

import static ef.TestSupport.idleUntil;
import static ef.TestSupport.reset;
import static ef.TestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ef.bulkunfolloweriorinstagram.Activities.SplashActivity;
import ef.bulkunfolloweriorinstagram.Activities.UserListActivity;
import ef.bulkunfolloweriorinstagram.CustomObjects.InstagramUser;
import ef.bulkunfolloweriorinstagram.CustomObjects.User;
import ef.bulkunfolloweriorinstagram.Utils.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.InstagramSite;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    @Before
    public void setUp() {
        BillingClient.purchases.clear();
        // remoteConfigPicksTheAdNetwork expects a com.google.android.gms.ads.AdView under this
        // value and the other network only after it sets facebook.
        FirebaseRemoteConfig.getInstance().setValueForTest("ad_network", "");
        // Config.NewIGUserFromApi is static, so each test gets a new account instead of the lists
        // a previous test left in it.
        Config.NewIGUserFromApi = new InstagramUser("me", "", "Me", "p", 0, 0, 0);
    }

    /** The app as a user starts it: splash, first alert's confirm, then the list that it opens. */
    private static UserListActivity startApp(String siteJson) {
        reset(siteJson);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Confirms the first alert, then waits for the splash to start its next activity.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The list is built from the intent the splash started, so it gets the same method extra a
        // real launch would.
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Idling runs the work posted during setup before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static UserListActivity list(String method) {
        // Opens a list without the splash, so the list shows whatever the test put into
        // Config.NewIGUserFromApi.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("method", method);
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static List<String> shownIds(UserListActivity activity) {
        List<String> ids = new ArrayList<>();
        ListView list = activity.findViewById(R.id.userListView);
        // A hidden ListView counts as showing nothing, so both an empty list and one replaced by
        // the empty view give no ids.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            ids.add(((User) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static User user(String id) {
        // followedByMe is set to true but plays no part in equality, which goes by id.
        return new User(id, "u" + id, "User " + id, "p", true);
    }

    @Test
    public void eachListShowsItsHeaderAndUsersOrTheEmptyView() {
        // Following 2 3 4 and followers 3 5 give the derived lists by set difference. Followed but
        // not following back is 2 4, since 3 is in both. Following me but not followed is 5.
        Config.NewIGUserFromApi.getFollowing().addAll(List.of(user("2"), user("3"), user("4")));
        Config.NewIGUserFromApi.getFollowers().addAll(List.of(user("3"), user("5")));
        // Each row holds the method extra, the name of the header string resource and the expected
        // ids. The four lists not derived from following and followers are empty in a new account,
        // so they show the empty view.
        String[][] cases = {
                {"followed", "followed", "2 3 4"}, {"followers", "followers", "3 5"},
                {"nonBackFollowed", "notfollowingmeback", "2 4"}, {"nonMyBackFollowed", "mynotfollowingyouback", "5"},
                {"unFollowed", "anasayfa_takibibirakanlar", ""}, {"myUnFollowed", "anasayfa_takibibiraktiklarim", ""},
                {"newFollowed", "anasayfa_yenitakipedilenler", ""}, {"newFollower", "newfollowers", ""}};
        for (String[] c : cases) {
            UserListActivity activity = list(c[0]);
            // The header string is looked up by name, so the table can hold resource names as
            // text.
            int header = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(activity.getString(header), ((TextView) activity.findViewById(R.id.header)).getText().toString());
            assertEquals(c[0], c[2], String.join(" ", shownIds(activity)));
            LinearLayout empty = activity.findViewById(R.id.emptyList);
            // The empty view is visible exactly when no ids are expected.
            assertEquals(c[0], c[2].isEmpty(), empty.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void unfollowFiveStopsAfterFiveAndLeavesTheRest() throws Exception {
        // Seven followed users are ids 2 to 8. One press unfollows the first five, 2 to 6, leaving
        // 7 and 8.
        UserListActivity activity = startApp(site(true, 7, 0, "[]"));
        activity.findViewById(R.id.unfollowButton).performClick();
        idleUntil(() -> shownIds(activity).size() == 2);
        // The half-second pause lets any further unfollow run before the asserts, so stopping
        // after five is what gets checked.
        Thread.sleep(500);
        idleUntil(() -> true);
        assertEquals(List.of("7", "8"), shownIds(activity));
        // The site agrees with the screen: 6, the last of the five, is no longer followed and 7
        // still is.
        assertFalse(InstagramSite.current.follows("1", "6"));
        assertTrue(InstagramSite.current.follows("1", "7"));
    }

    @Test
    public void unfollowOnAnEmptyListShowsTheError() {
        // The account from setUp has no followed users, so the press reaches the empty-list
        // message at once, with no waiting.
        UserListActivity activity = list("followed");
        activity.findViewById(R.id.unfollowButton).performClick();
        assertEquals(activity.getString(R.string.emptyList), dialogText(cn.pedant.SweetAlert.R.id.content_text));
    }

    @Test
    public void failedUnfollowKeepsTheUserAndShowsTheError() {
        UserListActivity activity = startApp(site(true, 2, 0, "[]"));
        // Clearing the current site makes the unfollow request fail, as the error dialog then
        // shows.
        InstagramSite.current = null;
        activity.findViewById(R.id.unfollowButton).performClick();
        // Other dialogs may be the newest before the result arrives, so the test waits until the
        // newest one is of error type.
        idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals(activity.getString(R.string.unfollow_error), dialogText(cn.pedant.SweetAlert.R.id.content_text));
        // Both users stay listed because a failed unfollow removes nobody.
        assertEquals(List.of("2", "3"), shownIds(activity));
    }

    @Test
    public void unfollowAllWithoutPurchaseGoesNoFurtherThanTheProDialogAndUnpaidFlow() {
        UserListActivity activity = startApp(site(true, 3, 0, "[]"));
        assertTrue(activity.findViewById(R.id.unfollowAllButton).isEnabled());
        activity.findViewById(R.id.unfollowAllButton).performClick();
        // Without an owned purchase the button opens the pro-version offer instead of unfollowing.
        assertEquals(activity.getString(R.string.pro_version_title), dialogText(cn.pedant.SweetAlert.R.id.title_text));
        click(cn.pedant.SweetAlert.R.id.confirm_button);
        idleUntil(() -> true);
        // The billing flow ends with a "User Canceled" log line under the InAppBilling tag, and
        // premium stays unset.
        assertTrue(ShadowLog.getLogsForTag("InAppBilling").get(0).msg.startsWith("User Canceled"));
        assertFalse(Config.getBoolPrefs(activity, "premium", false));
        // Nothing was unfollowed: all three users still show and the site still has me following
        // 2.
        assertEquals(3, shownIds(activity).size());
        assertTrue(InstagramSite.current.follows("1", "2"));
    }

    @Test
    public void ownedPurchaseMakesProAndUnfollowAllUnfollowsEveryone() {
        // An owned, purchased upgrade_pro purchase exists before the app starts, so the startup
        // purchase check sets premium and acknowledges it.
        Purchase purchase = new Purchase("upgrade_pro", Purchase.PurchaseState.PURCHASED, "token");
        BillingClient.purchases.add(purchase);
        UserListActivity activity = startApp(site(true, 3, 0, "[]"));
        assertTrue(Config.getBoolPrefs(activity, "premium", false));
        assertTrue(purchase.isAcknowledged());
        activity.findViewById(R.id.unfollowAllButton).performClick();
        // Waits until the screen is empty and the site no longer has me following 4, the last of
        // ids 2 to 4.
        idleUntil(() -> shownIds(activity).isEmpty() && !InstagramSite.current.follows("1", "4"));
        assertFalse(InstagramSite.current.follows("1", "2"));
    }

    @Test
    public void pendingPurchaseShowsThePendingDialog() {
        // A pending purchase shows its own dialog when the list opens and does not set premium.
        BillingClient.purchases.add(new Purchase("upgrade_pro", Purchase.PurchaseState.PENDING, "token"));
        UserListActivity activity = list("followed");
        assertEquals(activity.getString(R.string.purchase_pending_title), dialogText(cn.pedant.SweetAlert.R.id.title_text));
        assertFalse(Config.getBoolPrefs(activity, "premium", false));
    }

    @Test
    public void logoutClearsProAndReturnsToSplash() {
        UserListActivity activity = startApp(site(true, 1, 0, "[]"));
        // Premium is set by hand so the test can check that logout clears it.
        Config.putBoolPrefs(activity, "premium", true);
        shadowOf(activity).clickMenuItem(R.id.nav_logout);
        click(cn.pedant.SweetAlert.R.id.confirm_button);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Config.getBoolPrefs(activity, "premium", false));
        // After logout the site holds no session.
        assertNull(InstagramSite.current.session());
    }

    @Test
    public void failedLogoutShowsTheError() {
        UserListActivity activity = startApp(site(true, 1, 0, "[]"));
        // Clearing the site makes the logout check fail, so the error shows and no activity is
        // started.
        InstagramSite.current = null;
        shadowOf(activity).clickMenuItem(R.id.nav_logout);
        click(cn.pedant.SweetAlert.R.id.confirm_button);
        idleUntil(() -> activity.getString(R.string.logout_error).equals(dialogText(cn.pedant.SweetAlert.R.id.content_text)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateDialogShowsUntilRatedAndItsCancelShowsAnInterstitial() {
        UserListActivity activity = list("followed");
        // The show counter is static and earlier tests may have raised it, so the test compares
        // before and after.
        int shows = InterstitialAd.shows;
        // The rate dialog is the newest one after the list opens, and its cancel shows one
        // interstitial.
        click(cn.pedant.SweetAlert.R.id.cancel_button);
        assertEquals(shows + 1, InterstitialAd.shows);

        activity = list("followed");
        // Opening another list shows the rate dialog again because it has not been rated yet.
        assertEquals(activity.getString(R.string.five_stars_alert_title), dialogText(cn.pedant.SweetAlert.R.id.title_text));
        click(cn.pedant.SweetAlert.R.id.confirm_button);
        // Confirm opens this app's own store page and sets the five_stars flag.
        assertEquals("market://details?id=ef.bulkunfolloweriorinstagram", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Config.getBoolPrefs(activity, "five_stars", false));
        // After rating, opening another list adds no rate dialog, so the newest dialog is still
        // the one just confirmed.
        Object rateDialog = ShadowDialog.getLatestDialog();
        list("followed");
        assertSame(rateDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void remoteConfigPicksTheAdNetwork() {
        // With the ad_network value from setUp the banner holds a
        // com.google.android.gms.ads.AdView.
        LinearLayout banner = list("followed").findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // Setting facebook switches the next list's banner to com.facebook.ads.AdView.
        FirebaseRemoteConfig.getInstance().setValueForTest("ad_network", "facebook");
        banner = list("followed").findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);

        UserListActivity activity = list("followed");
        // With premium set, the next list adds no banner at all, whichever network is chosen.
        Config.putBoolPrefs(activity, "premium", true);
        banner = list("followed").findViewById(R.id.banner_container);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void bannerOpensTheOtherAppsStorePage() {
        UserListActivity activity = list("followed");
        // This banner opens another app's store page rather than showing a network ad.
        activity.findViewById(R.id.bannerAd2020).performClick();
        assertEquals("market://details?id=ef.unfollow.bulk2020", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
