/*
 * Shows an animated splash and a welcome dialog, then, once the dialog is confirmed, waits
 * briefly, checks connectivity and runs a login check through the shared web-view client. A
 * successful check leads to fetching the profile counts and then the following list. Both are
 * stored in the static Config.NewIGUserFromApi before UserListActivity opens. A failure shows a
 * persistent snackbar whose retry button repeats the login check or, when offline, recreates the
 * activity. The listener, failure snackbar and timer are fields so the dialog callback and retry
 * actions can reach them.
 */
package ef.bulkunfolloweriorinstagram.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OneSignal;

import ef.bulkunfolloweriorinstagram.CustomObjects.User;
import ef.bulkunfolloweriorinstagram.R;
import ef.bulkunfolloweriorinstagram.Utils.Config;
import ef.bulkunfolloweriorinstagram.Utils.Helper;
import ef.instagramprivateapi.FollowerUser;
import ef.instagramprivateapi.InstagramUser;
import ef.instagramprivateapi.InstagramWebView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private LinearLayout ly_splashScreen;
    /**
     * Started only from the dialog's confirm listener; a Thread object can be started once, so a
     * fresh one comes only with a recreated activity.
     */
    Thread timer;
    Snackbar LoginFailedSnackbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        ly_splashScreen = findViewById(R.id.ly_splashScreen);
        ImageView imageView = findViewById(R.id.rLogo);
        Animation splashAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_splash_screen);
        imageView.startAnimation(splashAnimation);

        // Built once and kept so the login listener can show it on failure and dismiss it after a
        // retry succeeds; its action reruns the login check with the same listener.
        LoginFailedSnackbar = Snackbar.make(ly_splashScreen, getResources().getString(R.string.notloggedin), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.tryagin), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InstagramWebView.getInstance(SplashActivity.this).loginCheck(loginCheckListener);
            }
        });

        timer = new Thread() {
            public void run() {
                try {
                    // The 500 ms pause comes before the network check; an interruption is only
                    // logged, and the finally block still performs the check.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (!isOnline()) {
                        Snackbar.make(ly_splashScreen, getResources().getString(R.string.nointernet), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.tryagin), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // recreate() builds a fresh activity, which shows the dialog again
                                // and creates a new timer thread.
                                recreate();
                            }
                        }).show();
                    } else {
                        InstagramWebView.getInstance(SplashActivity.this).loginCheck(loginCheckListener);
                    }
                }
            }
        };

        // The timer starts only from this dialog's confirm listener, so closing the dialog any
        // other way leaves the flow stopped.
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getResources().getString(R.string.first_alert_title))
                .setContentText(getResources().getString(R.string.first_alert))
                .setConfirmText(getResources().getString(R.string.first_alert_button))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timer.start();
                            }
                        });
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    InstagramWebView.LoginCheckListener loginCheckListener = new InstagramWebView.LoginCheckListener() {
        @Override
        public void onSuccess(InstagramUser user) {
            Log.d("","");

            // A null user means no session, so the retry snackbar is shown instead of fetching the
            // profile.
            if(user != null){
                Helper.ShowHUD(SplashActivity.this, "Please wait", "fetching profile");
                if(LoginFailedSnackbar.isShown()){
                    LoginFailedSnackbar.dismiss();
                }
                InstagramWebView.getInstance(SplashActivity.this).getSelfInfo(new InstagramWebView.SelfInfolistener() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            // The body must hold integer followerCount, postCount and
                            // followingCount keys;
                            // {"followerCount":10,"postCount":3,"followingCount":42} gives 10
                            // followers, 3 posts and 42 following, while a missing key throws and
                            // ends at the retry snackbar.
                            JSONObject counts = new JSONObject(body);
                            Config.NewIGUserFromApi = new ef.bulkunfolloweriorinstagram.CustomObjects.InstagramUser(user.username, "", user.full_name, user.profile_pic_url, counts.getInt("followerCount"), counts.getInt("postCount"), counts.getInt("followingCount"));
                            Helper.HideHUD();
                            // fetchFollowing appends to Config.NewIGUserFromApi, so it must run
                            // only after that field is assigned above.
                            fetchFollowing();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Helper.HideHUD();
                            LoginFailedSnackbar.show();
                        }
                    }
                });
            }
            else{
                LoginFailedSnackbar.show();
            }
        }
    };

    private void fetchFollowing() {
        Helper.ShowHUD(SplashActivity.this, "Please wait", "fetching following list");

        InstagramWebView.getInstance(SplashActivity.this).getFollowings(new InstagramWebView.FollowingsListener() {
            @Override
            public void onSuccess(List<FollowerUser> nextFollowings) {

                // Each entry is appended with the true flag; the list is not cleared first, and an
                // empty result still moves on to the next screen.
                for (FollowerUser user : nextFollowings) {
                    Config.NewIGUserFromApi.getFollowing().add(new User(user.id, user.username, user.full_name, user.profile_pic_url, true));
                }
                Helper.HideHUD();
                startActivity(new Intent(SplashActivity.this, UserListActivity.class).putExtra("method", "followed"));
                // Finishing removes the splash from the back stack, so going back does not rerun
                // the login flow.
                finish();
            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which reads as offline.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

}
