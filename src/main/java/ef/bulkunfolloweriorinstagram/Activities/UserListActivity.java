/*
 * Shows one list of users, chosen by the launching intent's "method" extra, and unfollows them one
 * at a time in a chain of callbacks. It also sells a one-time in-app item that raises the batch
 * cap and turns off ads. onCreate picks the list and starts a remote config fetch, whose callback
 * chooses the ad network and loads a banner and an interstitial. It then wires the buttons and
 * connects the billing client. userList, unfollowCount and maxUnfollowCount are shared between the
 * click handlers and the async unfollow callbacks. The "premium" preference, written by purchase
 * handling, is read both by adConfig and by the unfollow-all button.
 */
package ef.bulkunfolloweriorinstagram.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ef.bulkunfolloweriorinstagram.Adapters.UserListAdapter;
import ef.bulkunfolloweriorinstagram.CustomObjects.User;
import ef.bulkunfolloweriorinstagram.R;
import ef.bulkunfolloweriorinstagram.Utils.Config;
import ef.bulkunfolloweriorinstagram.Utils.Helper;
import ef.instagramprivateapi.InstagramWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Built with itself as the billing client's listener, so results of the purchase flow arrive in
 * onPurchasesUpdated below.
 */
public class UserListActivity extends AppCompatActivity implements PurchasesUpdatedListener  {

    ListView userListView;
    LinearLayout emptyListLayout;
    Button unfollowButtonAll;

    private LinearLayout adContainer;
    private com.google.android.gms.ads.AdView mAdView;
    private AdView fAdView;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private InterstitialAd fInterstitialAd;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Stays "admob" until the remote config callback overwrites it. showInterstitialAd reads it
     * too, and treats every value other than "facebook" as AdMob.
     */
    private String ad_network = "admob";

    /**
     * Starts empty, so refreshList and UnfollowFirstUser still have a list when the method extra
     * matches no case. Otherwise onCreate replaces it with the chosen list, and the unfollow chain
     * removes entries from it.
     */
    List<User> userList = new ArrayList<>();
    /**
     * unfollowCount counts successful unfollows in the current run. maxUnfollowCount is that run's
     * cap: 5 from the plain button and 100 from the premium unfollow-all button. Both are reset
     * before every run.
     */
    int unfollowCount = 0;
    int maxUnfollowCount = 5;

    private BillingClient billingClient;
    private static final String TAG = "InAppBilling";
    /**
     * The only SKU requested in queryPurchase and the only one that sets "premium" in
     * handlePurchase.
     */
    static final String ITEM_SKU_ADREMOVAL = "upgrade_pro";
    List<String> skuList = new ArrayList<> ();
    /**
     * Set by queryPurchase when the store returns ITEM_SKU_ADREMOVAL. The pro dialog builds its
     * BillingFlowParams from it.
     */
    SkuDetails sDetails;
    /**
     * Created in prepareIAP and passed to every acknowledgePurchase call. It ignores the result.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        userListView = findViewById(R.id.userListView);
        emptyListLayout = findViewById(R.id.emptyList);
        adContainer = findViewById(R.id.banner_container);

        final Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        //Init Firebase Config
        FirebaseApp.initializeApp(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // A zero cache expiration asks the fetch for fresh values on every launch instead of
        // reusing cached ones.
        long cacheExpiration = 0;

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Values are activated only on success. ad_network is still read and
                        // adConfig still runs after a failed fetch, so ads are set up from
                        // whatever values are active at that moment.
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                        }

                        ad_network = mFirebaseRemoteConfig.getString("ad_network");
                        adConfig();
                    }
                });

        Button header = findViewById(R.id.header);

        String method = getIntent().getStringExtra("method");

        // The method extra picks both the header text and the list. If no case matches, the empty
        // list from the field initialiser stays and refreshList shows the empty layout.
        switch (method){
            case "unFollowed":
                header.setText(getResources().getString(R.string.anasayfa_takibibirakanlar));
                userList = Config.NewIGUserFromApi.getTakibiBirakanlar();
                break;
            case "myUnFollowed":
                header.setText(getResources().getString(R.string.anasayfa_takibibiraktiklarim));
                userList = Config.NewIGUserFromApi.getTakibiBiraktiklarim();
                break;
            case "newFollowed":
                header.setText(getResources().getString(R.string.anasayfa_yenitakipedilenler));
                userList = Config.NewIGUserFromApi.getYeniTakipEdilenler();
                break;
            case "followers":
                header.setText(getResources().getString(R.string.followers));
                userList = Config.NewIGUserFromApi.getFollowers();
                break;
            case "followed":
                header.setText(getResources().getString(R.string.followed));
                userList = Config.NewIGUserFromApi.getFollowing();
                break;
            case "newFollower":
                header.setText(getResources().getString(R.string.newfollowers));
                userList = Config.NewIGUserFromApi.getYeniTakipçiler();
                break;
            // Keeps accounts in following that are absent from followers. indexOf relies on
            // User.equals, and each check is a linear scan. Example: following [A, B, C] and
            // followers [B] give [A, C].
            case "nonBackFollowed":
                header.setText(getResources().getString(R.string.notfollowingmeback));
                List<User> nonBackFollowed = new ArrayList<>();
                for(User f:Config.NewIGUserFromApi.getFollowing()){
                    if(Config.NewIGUserFromApi.getFollowers().indexOf(f) == -1){
                        nonBackFollowed.add(f);
                    }
                }
                userList = nonBackFollowed;
                break;
            // The mirror case: followers that are absent from following. Example: followers [A, B]
            // and following [B] give [A].
            case "nonMyBackFollowed":
                header.setText(getResources().getString(R.string.mynotfollowingyouback));
                List<User> nonMyBackFollowed = new ArrayList<>();
                for(User f:Config.NewIGUserFromApi.getFollowers()){
                    if(Config.NewIGUserFromApi.getFollowing().indexOf(f) == -1){
                        nonMyBackFollowed.add(f);
                    }
                }
                userList = nonMyBackFollowed;
                break;
        }

        // Offered once when the screen opens and again at the end of every unfollow run, until the
        // "five_stars" preference is set.
        askFor5Stars();

        refreshList();

        Button unfollowButton = findViewById(R.id.unfollowButton);
        unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.ShowHUD(UserListActivity.this,"Please wait", getResources().getString(R.string.unfollowing));

                // Resets the run state so the chain counts from zero. Without this a second tap
                // would stop as soon as the count left over from the last run reached the cap.
                unfollowCount = 0;
                maxUnfollowCount = 5;
                UnfollowFirstUser();
            }
        });

        unfollowButtonAll = findViewById(R.id.unfollowAllButton);

        unfollowButtonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-premium users get a dialog whose confirm button starts the purchase flow for
                // sDetails. The return keeps the unfollow chain from starting for them.
                if (!Config.getBoolPrefs(UserListActivity.this, "premium", false)) {
                    new SweetAlertDialog(UserListActivity.this)
                            .setTitleText(UserListActivity.this.getString(R.string.pro_version_title))
                            .setContentText(UserListActivity.this.getString(R.string.pro_version_message))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(sDetails)
                                            .build();
                                    billingClient.launchBillingFlow(UserListActivity.this, billingFlowParams);
                                }
                            })
                            .show();
                    return;
                }

                Helper.ShowHUD(UserListActivity.this, "Please wait", getResources().getString(R.string.unfollowing));
                unfollowCount = 0;
                // The premium run allows up to 100 unfollows. Example: with 250 users it stops
                // after 100 and leaves 150 in the list.
                maxUnfollowCount = 100;
                UnfollowFirstUser();
            }
        });

        ImageView image = findViewById(R.id.bannerAd2020);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market: scheme first. If no activity can handle it, the
                // catch opens the web listing instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ef.unfollow.bulk2020")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ef.unfollow.bulk2020")));
                }
            }
        });

        // Billing setup runs last. Its callbacks enable the unfollow-all button and may set
        // "premium".
        prepareIAP();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // fAdView exists only when the Facebook path ran, hence the null check. The billing
        // connection opened in prepareIAP is closed here.
        if (fAdView != null) {
            fAdView.destroy();
        }
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.nav_logout) {

            new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.warning))
                    .setContentText(getString(R.string.logout_message))
                    .setConfirmText(getResources().getString(R.string.logout))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                            InstagramWebView.getInstance(UserListActivity.this).logout(new InstagramWebView.LogoutCheckListener() {
                                @Override
                                public void onSuccess(Boolean logoutStatus) {
                                    if(logoutStatus){
                                        Config.removePrefs(UserListActivity.this,"premium");

                                        Intent intent = new Intent(UserListActivity.this, SplashActivity.class);
                                        UserListActivity.this.startActivity(intent);
                                        finish();
                                    }else{
                                        new SweetAlertDialog(UserListActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getResources().getString(R.string.error))
                                                .setContentText(getResources().getString(R.string.logout_error))
                                                .show();
                                    }
                                }
                            });
                        }
                    })
                    .setCancelText(getResources().getString(R.string.dialog_cancel))
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unfollows userList.get(0), and on success starts the next call from inside the callback, so
     * only one request is in flight at a time. The chain stops when unfollowCount reaches
     * maxUnfollowCount or the list runs out. Example: 8 users with cap 5 gives five unfollows and
     * leaves 3 users; 3 users with cap 5 stops after three. A failed unfollow ends the chain with
     * an error dialog and leaves that user at the head of the list.
     */
    private void UnfollowFirstUser(){
        // Reached only when a run starts on an empty list, because the success path never recurses
        // once the list is empty.
        if(userList.size() ==0){
            Helper.HideHUD();
            unfollowCount = 0;
            new SweetAlertDialog(UserListActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.emptyList))
                    .show();
        } else {
            // Captured as final so the callback removes the exact user that was sent, even though
            // the list changes between calls.
            final User user = userList.get(0);
            InstagramWebView.getInstance(UserListActivity.this).unFollowV2(user.getId(), new InstagramWebView.UnFollowListener() {
                @Override
                public void onSuccess(boolean unfollowStatus) {
                    if (!unfollowStatus) {
                        Helper.HideHUD();
                        new SweetAlertDialog(UserListActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.error))
                                .setContentText(getString(R.string.unfollow_error))
                                .show();
                        return;
                    }
                    // The user is removed only after the server reports success, so the head of
                    // the list is always the next one to try.
                    userList.remove(user);
                    refreshList();

                    unfollowCount++;

                    // Checks the cap before the list size. Either limit ends the run, hides the
                    // HUD and offers an interstitial and the rating prompt.
                    if (unfollowCount<maxUnfollowCount && userList.size() > 0){
                        UnfollowFirstUser();
                    }else{
                        Helper.HideHUD();
                        // The interstitial is shown through runOnUiThread, which makes sure it is
                        // shown on the UI thread.
                        UserListActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                            showInterstitialAd();
                            }
                        });

                        askFor5Stars();
                    }
                }
            });
        }
    }

    /**
     * Builds a new UserListAdapter over the current userList on every call instead of updating an
     * existing one. An empty list swaps the ListView for the empty-state layout. A null list
     * leaves the views as they were.
     */
    private void refreshList(){
        if(userList != null){
            if(userList.size()==0){
                userListView.setVisibility(View.GONE);
                emptyListLayout.setVisibility(View.VISIBLE);
            }else{
                userListView.setVisibility(View.VISIBLE);
                emptyListLayout.setVisibility(View.GONE);

                UserListAdapter adapter = new UserListAdapter(UserListActivity.this,userList);
                adapter.notifyDataSetChanged();
                userListView.setAdapter(adapter);
                userListView.invalidateViews();
            }
        }
    }

    /**
     * Shows the prompt only while "five_stars" is false. Confirming opens the store listing (app
     * scheme first, web as fallback) and sets the preference, so the prompt never appears again.
     * Cancelling shows an interstitial and leaves the preference unset, so the prompt returns on
     * the next open or after the next run.
     */
    private void askFor5Stars(){
        if (!Config.getBoolPrefs(UserListActivity.this,"five_stars",false)) {
            new SweetAlertDialog(UserListActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(getResources().getString(R.string.five_stars_alert_title))
                    .setContentText(getResources().getString(R.string.five_stars_alert))
                    .setConfirmText(getResources().getString(R.string.five_stars_alert_button))
                    .setCustomImage(R.drawable.five_stars)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ef.bulkunfolloweriorinstagram")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ef.bulkunfolloweriorinstagram")));
                            }
                            Config.putBoolPrefs(UserListActivity.this,"five_stars",true);
                        }
                    })
                    .setCancelText(getResources().getString(R.string.five_stars_alert_button2))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            showInterstitialAd();
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
    }

    /**
     * Premium users get no ad objects at all, so showInterstitialAd finds nothing loaded. For
     * everyone else "facebook" picks Audience Network, and "admob" or any other value picks AdMob.
     */
    private void adConfig() {
        if (Config.getBoolPrefs(this,"premium",false)) {
        }else {
            if (ad_network.equals("admob")) { // Google'ın reklam ağı
                admobADS();
            } else if (ad_network.equals("facebook")) { // Facebook'un reklam ağı
                facebookADS();
            } else {
                admobADS();
            }
        }
    }

    /**
     * Banner and interstitial unit ids come from remote config. If the banner fails, admobADS runs
     * and adds an AdMob banner and interstitial to the same container. ad_network still says
     * "facebook" after that, so showInterstitialAd keeps using fInterstitialAd.
     */
    private void facebookADS(){

        // Instantiate an AdView object.
        fAdView = new AdView(this, mFirebaseRemoteConfig.getString("facebook_banner_ad_code"), AdSize.BANNER_HEIGHT_50);
        // Add a listener; on error fall back to AdMob
        AdListener adListener = new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                admobADS();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };


        AdView.AdViewLoadConfig loadAdConfig = fAdView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();


        // Add the ad view to your activity layout
        adContainer.addView(fAdView);
        // The view is added to adContainer before loadAd, so the banner has a place in the layout
        // when it arrives.
        fAdView.loadAd(loadAdConfig);


        fInterstitialAd = new InterstitialAd(this, mFirebaseRemoteConfig.getString("facebook_interstitial_ad_code"));


        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Reloading after a click or dismissal means a fresh interstitial is usually ready
                // for the next showInterstitialAd call.
                fInterstitialAd.loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                fInterstitialAd.loadAd();
                // Interstitial dismissed callback
            }
        };

        // Load a new interstitial.
        InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig = fInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build();

        fInterstitialAd.loadAd(interstitialLoadAdConfig);

    }

    /**
     * Builds a SMART_BANNER AdView and an interstitial, each with its unit id read from remote
     * config. When the fetched value is empty, a fixed id written in the code is used instead.
     * This is also the fallback path when the Facebook banner fails.
     */
    private void admobADS(){
        mAdView = new com.google.android.gms.ads.AdView(UserListActivity.this);
        mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        String bannerUrl = mFirebaseRemoteConfig.getString("admob_banner_ad_code");
        if(bannerUrl.isEmpty()){
            bannerUrl = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        }
        mAdView.setAdUnitId(bannerUrl);
        adContainer.addView(mAdView);
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("onAdFailedToLoad",String.valueOf(i));
            }
        });

        // Both the first banner request and the first interstitial request register the device id
        // held in the test_device string resource.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device)).build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(UserListActivity.this);

        String interUrl = mFirebaseRemoteConfig.getString("admob_interstitial_ad_code");
        if(interUrl.isEmpty()){
            interUrl = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        }

        mInterstitialAd.setAdUnitId(interUrl);
        AdRequest interstitialAdRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device)).build();
        mInterstitialAd.loadAd(interstitialAdRequest);
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                // Loads the next interstitial as soon as one is closed. This reload request does
                // not add the test device that the first request added.
                AdRequest nextAdRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(nextAdRequest);
            }

        });
    }

    /**
     * Does nothing unless the chosen network's interstitial exists and has finished loading.
     * Before an ad loads, and for premium users, calling it is a no-op.
     */
    private void showInterstitialAd() {
        if (!ad_network.equals("facebook")) { // Google'ın reklam ağı
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        } else {
            if (fInterstitialAd != null && fInterstitialAd.isAdLoaded()) {
                fInterstitialAd.show();
            }
        }
    }

    /**
     * Builds the client with pending purchases enabled and connects. When setup succeeds it
     * requests SKU details, then replays owned in-app purchases through handlePurchase. This
     * restores "premium" on a new session or after logout. A lost connection is not retried.
     */
    public void prepareIAP(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
                    queryPurchase();
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchases = queryPurchase.getPurchasesList();
                    // A null purchase list ends setup without restoring anything. The SKU details
                    // request has already been sent by this point.
                    if(purchases == null){
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };
    }

    /**
     * Adds ITEM_SKU_ADREMOVAL to skuList and requests its details asynchronously. A matching
     * result is stored in sDetails, and the unfollow-all button is then enabled and made
     * clickable. A failed response or null list leaves sDetails unset.
     */
    public void queryPurchase(){
        skuList.add(ITEM_SKU_ADREMOVAL);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(builder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if (ITEM_SKU_ADREMOVAL.equals(sku)) {
                                    sDetails = skuDetails;
                                }
                            }
                            if (sDetails != null){
                                unfollowButtonAll.setEnabled(true);
                                unfollowButtonAll.setClickable(true);
                            }
                        }
                    }
                });
    }

    // PurchasesUpdatedListener; this activity is passed as listener to BillingClient
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Successful and ITEM_ALREADY_OWNED results both go through handlePurchase. A user who
        // already owns the item still gets "premium" set when they try to buy again. Cancellation
        // and other codes are only logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK 
            && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User Canceled" + billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else {
            Log.d(TAG, "Other code" + billingResult.getResponseCode());
            // Handle any other error codes.
        }
    }

    /**
     * Only PURCHASED purchases grant "premium", and only for ITEM_SKU_ADREMOVAL. Any purchased
     * item that is not yet acknowledged is acknowledged here. A PENDING purchase shows a notice
     * and grants nothing until it arrives again as PURCHASED. Setting "premium" does not remove
     * ads already loaded on this screen, because adConfig reads it only when the remote config
     * fetch completes.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.getSku().equals(ITEM_SKU_ADREMOVAL)) {
                Config.putBoolPrefs(UserListActivity.this,"premium",true);
            }
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            new SweetAlertDialog(UserListActivity.this, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(getString(R.string.purchase_pending_title))
                    .setContentText(getString(R.string.purchase_pending_desc))
                    .show();
        }
    }
}
