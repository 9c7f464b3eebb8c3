/*
 * Drives one hidden WebView to read and change the signed-in account by loading site pages or
 * GraphQL query URLs and then injecting JavaScript that hands the page content to the JavaScript
 * interface named INSTAGRAM. Each request method records its kind in currentMethod, stores its
 * listener and loads a URL on the UI thread. onPageFinished then switches on currentMethod to
 * choose the script to inject. Results come back as Pair<Methods, Object> events on the default
 * EventBus, and onEvent passes them to the general listener and the stored per-request listener.
 * Paged requests gather items in shared lists and reissue themselves with the returned cursor
 * until no next page remains.
 */
package ef.instagramprivateapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InstagramWebView {
    /**
     * Static, and set only when a LOGIN_CHECK result arrives. Its username fills the own-profile
     * URL and its id fills the feed, follower and following queries, so those requests need a
     * completed login check first.
     */
    private static InstagramUser instagramUser;
    /**
     * Singleton slot. Only the Activity passed to the first getInstance call is kept; later
     * arguments are ignored.
     */
    private static InstagramWebView instance;
    private Activity mContext;
    /**
     * Created inside a runOnUiThread task, so it stays null until that task has run on the UI
     * thread.
     */
    private WebView webView;
    /**
     * Optional listener that receives every result type, in addition to the listener given to each
     * call.
     */
    private InstagramWebViewListener listener;
    private FollowersListener followersListener;
    private FollowingsListener followingsListener;
    private FollowListener followListener;
    private UnFollowListener unFollowListener;
    private SelfInfolistener selfInfolistener;
    private SelfUserFeedListener selfUserFeedListener;
    private LoginCheckListener loginCheckListener;
    private LogoutCheckListener logoutCheckListener;
    private LikersListener likersListener;
    private CommentersListener commentersListener;
    /**
     * One buffer shared by followers, followings, likers and commenters. Listeners get this list
     * object itself, and it is cleared right after their onSuccess returns, so a listener must
     * copy anything it keeps.
     */
    private List<FollowerUser> tempFollowerUsers = new ArrayList<>();
    /**
     * Feed pages are gathered here until the last page arrives; the same hand-over-then-clear rule
     * applies.
     */
    private List<Feed> tempFeeds = new ArrayList<>();
    private LoadUrlListener loadUrlListener;
    /**
     * The templates hold %USERNAME%, %USERID%, %SHORTCODE% and %AFTER% placeholders, filled with
     * String.replace at request time. An empty %AFTER% asks for the first page, and each query
     * asks for up to 100 items per page.
     */
    private String LOGIN_URL = "https://www.instagram.com/accounts/login/";
    private String LOGOUT_URL = "https://www.instagram.com/accounts/logout/";
    private String PROFILE_URL = "https://www.instagram.com/%USERNAME%/";
    private String FEEDS_URL = "https://www.instagram.com/graphql/query/?query_hash=a5164aed103f24b03e7b7747a2d94e3c&variables={\"id\":\"%USERID%\",\"first\":100,\"after\":\"%AFTER%\"}";
    private String FOLLOWERS_URL = "https://www.instagram.com/graphql/query/?query_hash=56066f031e6239f35a904ac20c9f37d9&variables={\"id\":\"%USERID%\",\"include_reel\":false,\"fetch_mutual\":false,\"first\":100,\"after\":\"%AFTER%\"}";
    private String FOLLOWINGS_URL = "https://www.instagram.com/graphql/query/?query_hash=d04b0a864b4b54837c0d870b0e77e076&variables={\"id\":\"%USERID%\",\"include_reel\":false,\"fetch_mutual\":false,\"first\":100,\"after\":\"%AFTER%\"}";
    /**
     * The likers and comments queries are keyed by a post shortcode, not by a user id.
     */
    private String LIKERS_URL = "https://www.instagram.com/graphql/query/?query_hash=e0f59e4a1c8d78d0161873bc2ee7ec44&variables={\"shortcode\":\"%SHORTCODE%\",\"include_reel\":false,\"first\":100,\"after\":\"%AFTER%\"}";
    private String COMMENTS_URL = "https://www.instagram.com/graphql/query/?query_hash=f0986789a5c5d17c2400faebf16efd0d&variables={\"shortcode\":\"%SHORTCODE%\",\"first\":100,\"after\":\"%AFTER%\"}";
    /**
     * Written by every request before its load starts and read in onPageFinished; a later request
     * overwrites it, along with its listener slot, even if the previous page has not finished.
     */
    private Methods currentMethod;


    private InstagramWebView(final Activity context) {
        mContext = context;
        // Registration makes both onEvent methods receive Pair and PrivateMethods events posted on
        // the default bus for the life of the singleton.
        EventBus.getDefault().register(this);
        setupWebView(context);
    }

    /**
     * Returns the single instance. The WebView setup it starts runs on the UI thread, so it may
     * not be finished when this returns.
     */
    public static InstagramWebView getInstance(final Activity context) {
        if (instance == null)
            instance = new InstagramWebView(context);
        return instance;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setupWebView(final Activity context) {
        // WebView objects must be created and used on the UI thread; runOnUiThread runs the task
        // at once when already on that thread and posts it otherwise.
        mContext.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                webView = new WebView(context);
                // Every injected script calls a method on this global INSTAGRAM object to send
                // page content back to Java.
                webView.addJavascriptInterface(new MyJavascriptInterface(context), "INSTAGRAM");
                webView.getSettings().setUserAgentString("AndroidWebView");
                webView.getSettings().setJavaScriptEnabled(true); // enable javascript
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        view.scrollTo(view.getScrollX(), view.getScrollY());
                        super.onPageFinished(view, url);
                        // GraphQL query loads send innerText, the rendered text of the response,
                        // while login, logout, profile and full-response loads send the whole
                        // outerHTML.
                        switch (currentMethod) {
                            case LOGIN_CHECK: {
                                // A javascript: URL runs the script inside the page that just
                                // finished, without navigating away.
                                webView.loadUrl("javascript:INSTAGRAM.LoginCheck(document.documentElement.outerHTML);");
                            }
                            break;
                            case LOGOUT: {
                                webView.loadUrl("javascript:INSTAGRAM.Logout(document.documentElement.outerHTML);");
                            }
                            break;
                            case GET_SELF_INFO: {
                                webView.loadUrl("javascript:INSTAGRAM.GetUserInfo(document.documentElement.outerHTML);");
                            }
                            break;
                            case GET_SELF_USER_FEED: {
                                webView.loadUrl("javascript:INSTAGRAM.GetSelfUserFeed(document.documentElement.innerText);");
                            }
                            break;
                            case GET_FOLLOWERS: {
                                webView.loadUrl("javascript:INSTAGRAM.GetFollowers(document.documentElement.innerText);");
                            }
                            break;
                            case GET_FOLLOWINGS: {
                                webView.loadUrl("javascript:INSTAGRAM.GetFollowings(document.documentElement.innerText);");
                            }
                            break;
                            case GET_FULL_RESPONSE: {
                                webView.loadUrl("javascript:INSTAGRAM.GetFullResponse(document.documentElement.outerHTML);");
                            }
                            break;
                            case GET_LIKERS: {
                                webView.loadUrl("javascript:INSTAGRAM.GetLikers(document.documentElement.innerText);");
                            }
                            break;
                            case GET_COMMENTERS: {
                                webView.loadUrl("javascript:INSTAGRAM.GetCommenters(document.documentElement.innerText);");
                            }
                            break;
                            case SEND_FOLLOW: {
                                // Clicks the first element that carries all four class names. The
                                // script therefore depends on the profile page's current class
                                // names.
                                webView.loadUrl("javascript:document.getElementsByClassName(\"_5f5mN jIbKX _6VtSN yZn4P\")[0].click();");
                                // The click starts the follow in the page. The 5000 ms wait gives
                                // the page time to show the new state before its HTML is sent
                                // back; it is posted, so the UI thread stays free meanwhile.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:INSTAGRAM.SendFollow(document.documentElement.outerHTML);");
                                    }
                                }, 5000);
                            }
                            break;
                            case SEND_UNFOLLOW: {
                                // A different class set picks the button that starts the unfollow
                                // flow on the profile page.
                                webView.loadUrl("javascript:document.getElementsByClassName(\"_5f5mN -fzfL _6VtSN yZn4P\")[0].click();");
                                // The first click opens a confirmation dialog. 200 ms lets it
                                // appear before its button is clicked, and the 5000 ms wait lets
                                // the page update before its HTML is sent back. Both are posted,
                                // so the UI thread stays free meanwhile.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:document.getElementsByClassName(\"aOOlW -Cab_   \")[0].click();");
                                    }
                                }, 200);
                                // Both delays count from the same moment, so 5200 ms is the 200 ms
                                // dialog wait plus 5000 ms for the page to update.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:INSTAGRAM.SendUnFollow(document.documentElement.outerHTML);");
                                    }
                                }, 5200);
                            }
                            break;
                            case SEND_UNFOLLOW_V2: {
                                // Reached only when some page finishes loading while
                                // SEND_UNFOLLOW_V2 is current; unFollowV2 itself navigates
                                // nowhere.
                                webView.loadUrl("javascript:INSTAGRAM.SendUnFollowV2(document.documentElement.outerHTML);");
                            }
                            break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Errors are only logged. No listener is called, so a failed load delivers
                        // no result to the caller.
                        Log.d("ReceivedError : ", description);
                    }
                });
            }
        });
    }

    /**
     * Package-private accessor. It returns null until the UI-thread setup has run.
     */
    WebView getWebView() {
        return webView;
    }

    /**
     * Loads the login page. onPageFinished then sends its HTML through LoginCheck, and the
     * resulting LOGIN_CHECK event sets instagramUser.
     */
    public void loginCheck(final LoginCheckListener loginCheckListener) {
        // Set before the load is queued, so the value is already in place when onPageFinished
        // fires for this page.
        this.currentMethod = Methods.LOGIN_CHECK;
        this.loginCheckListener = loginCheckListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(LOGIN_URL);
            }
        });
    }

    public void logout(final LogoutCheckListener logoutCheckListener) {
        this.currentMethod = Methods.LOGOUT;
        this.logoutCheckListener = logoutCheckListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(LOGOUT_URL);
            }
        });
    }

    /**
     * Loads the signed-in user's own profile page, whose HTML comes back as a String through
     * GetUserInfo.
     */
    public void getSelfInfo(final SelfInfolistener listener) {
        this.currentMethod = Methods.GET_SELF_INFO;
        this.selfInfolistener = listener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = PROFILE_URL.replace("%USERNAME%", instagramUser.username);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Package-private so onEvent can call it again with the next cursor. For example, the first
     * call uses ""; if the page returns cursor "X" with hasNext true, onEvent calls this with "X"
     * and appends the next page.
     */
    void getSelfUserFeed(final String after, final SelfUserFeedListener selfUserFeedListener) {
        this.currentMethod = Methods.GET_SELF_USER_FEED;
        this.selfUserFeedListener = selfUserFeedListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cursor is inserted as-is into the JSON variables inside the URL.
                String url = FEEDS_URL.replace("%USERID%", instagramUser.id).replace("%AFTER%", after);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Public entry point. It starts at the first page with an empty cursor.
     */
    public void getSelfUserFeed(final SelfUserFeedListener selfUserFeedListener) {
        getSelfUserFeed("", selfUserFeedListener);
    }

    /**
     * Same cursor loop as the feed, over the follower query of the signed-in user.
     */
    void getFollowers(final String after, final FollowersListener followersListener) {
        this.currentMethod = Methods.GET_FOLLOWERS;
        this.followersListener = followersListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = FOLLOWERS_URL.replace("%USERID%", instagramUser.id).replace("%AFTER%", after);
                webView.loadUrl(url);
            }
        });
    }

    public void getFollowers(final FollowersListener followersListener) {
        getFollowers("", followersListener);
    }

    /**
     * Same cursor loop over the following query. It shares tempFollowerUsers with the followers
     * request.
     */
    void getFollowings(final String after, final FollowingsListener followingsListener) {
        this.currentMethod = Methods.GET_FOLLOWINGS;
        this.followingsListener = followingsListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = FOLLOWINGS_URL.replace("%USERID%", instagramUser.id).replace("%AFTER%", after);
                webView.loadUrl(url);
            }
        });
    }

    public void getFollowings(final FollowingsListener followingsListener) {
        getFollowings("", followingsListener);
    }

    /**
     * The caller supplies the post shortcode and a starting cursor. The shortcode returns as
     * element 3 of each page's result, so later pages reuse it.
     */
    public void getLikers(final String shortCode, final String after, final LikersListener likersListener) {
        this.currentMethod = Methods.GET_LIKERS;
        this.likersListener = likersListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = LIKERS_URL.replace("%SHORTCODE%", shortCode).replace("%AFTER%", after);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Same paging scheme as getLikers, over the comments query for one post.
     */
    public void getCommenters(final String shortCode, final String after, final CommentersListener commentersListener) {
        this.currentMethod = Methods.GET_COMMENTERS;
        this.commentersListener = commentersListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = COMMENTS_URL.replace("%SHORTCODE%", shortCode).replace("%AFTER%", after);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Loads the target's profile page. The click and the result report happen in onPageFinished
     * under SEND_FOLLOW.
     */
    public void follow(final String username, final FollowListener followListener) {
        this.currentMethod = Methods.SEND_FOLLOW;
        this.followListener = followListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = PROFILE_URL.replace("%USERNAME%", username);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Loads the target's profile page. The click, the dialog confirmation and the report happen in
     * onPageFinished under SEND_UNFOLLOW.
     */
    public void unFollow(final String username, final UnFollowListener unFollowListener) {
        this.currentMethod = Methods.SEND_UNFOLLOW;
        this.unFollowListener = unFollowListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = PROFILE_URL.replace("%USERNAME%", username);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Works on whatever page is currently loaded, since it injects script instead of loading a
     * URL. The csrftoken cookie can only be read if that page is on the site, and the result comes
     * from the script's own call to SendUnFollowV2.
     */
    public void unFollowV2(final String userID, final UnFollowListener unFollowListener) {
        this.currentMethod = Methods.SEND_UNFOLLOW_V2;
        this.unFollowListener = unFollowListener;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Defines unfollow(e) in the page. It reads the csrftoken cookie and, only if one
                // is present, POSTs to the unfollow endpoint with it as X-CSRFToken. On status 200
                // it replaces the document with the JSON response. When the request ends, or at
                // once without a token, it hands the document to INSTAGRAM.SendUnFollowV2.
                webView.loadUrl("javascript:function unfollow(e){var n=document.cookie.match(new RegExp(\"(^| )csrftoken=([^;]+)\")),o=\"\";if(n&&(o=n[2]),o){var s=new XMLHttpRequest,t=\"https://www.instagram.com/web/friendships/\"+e+\"/unfollow/\";s.open(\"POST\",t),s.setRequestHeader(\"X-CSRFToken\",o),s.responseType=\"json\",s.onload=function(e){200==this.status&&(console.log(JSON.stringify(this.response)),document.body.innerHTML=\"\",document.write(JSON.stringify(this.response)))},s.onloadend=function(){INSTAGRAM.SendUnFollowV2(document.documentElement.outerHTML)},s.send()}else INSTAGRAM.SendUnFollowV2(document.documentElement.outerHTML)}");
                // The id passes through toJsStringLiteral, so it always reaches the page as a
                // single JavaScript string argument, whatever characters it holds.
                webView.loadUrl("javascript:unfollow(" + toJsStringLiteral(userID) + ");");
            }
        });
    }

    private static String toJsStringLiteral(String value) {
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.append('\'').toString();
    }

    /**
     * Builds a page whose body onload submits form1 as a POST to url, with each entry as a hidden
     * input. Loading it with loadData makes the WebView send that POST. A null postData gives a
     * form with no fields.
     */
    private void webview_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));
        if (postData != null)
            for (Map.Entry<String, String> item : postData)
                sb.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(), item.getValue()));
        sb.append("</form></body></html>");
        String post = sb.toString();
        webView.loadData(post, "text/html", "UTF-8");
    }

    /**
     * Unlike the other requests, this calls the WebView on the caller's thread, so it must be
     * called on the UI thread. It returns without calling the listener if the WebView does not
     * exist yet.
     */
    public void loadUrl(final String url, final LoadUrlListener listener) {
        if(webView == null) {
            return;
        }
        this.loadUrlListener = listener;
        this.currentMethod = Methods.GET_FULL_RESPONSE;
        webView.loadUrl(url);
    }

    /**
     * Sets the general listener that runs before each per-call listener.
     */
    public void setOnInstagramWebViewListener(InstagramWebViewListener listener) {
        this.listener = listener;
    }

    private void setCurrentMethod(Methods method) {
        this.currentMethod = method;
    }

    /**
     * events.second depends on events.first. LOGIN_CHECK gives an InstagramUser, LOGOUT and the
     * send methods give a boolean, GET_SELF_INFO and GET_FULL_RESPONSE give a String. The paging
     * methods give a List of [cursor, items, hasNext], and GET_LIKERS and GET_COMMENTERS add the
     * shortcode as a fourth element.
     */
    @SuppressWarnings("unchecked")
    @Subscribe
    public void onEvent(Pair<Methods, Object> events) {
        switch (events.first) {
            // The general listener runs first, then instagramUser is stored, then the per-call
            // listener. That order lets loginCheckListener start getSelfInfo or a paged request
            // right away.
            case LOGIN_CHECK: {
                if (listener != null)
                    listener.loginCheck((InstagramUser) events.second);
                InstagramWebView.instagramUser = (InstagramUser) events.second;
                loginCheckListener.onSuccess((InstagramUser) events.second);
            }
            break;
            case LOGOUT: {
                if (listener != null)
                    listener.logout((boolean) events.second);
                // The Object payload is unboxed from Boolean for the general listener.
                logoutCheckListener.onSuccess((boolean) events.second);
            }
            break;
            case GET_SELF_INFO: {
                if (listener != null)
                    listener.getSelfInfo((String) events.second);
                selfInfolistener.onSuccess((String) events.second);
            }
            break;
            // Items are appended before hasNext is checked, so the last page's items are included.
            // With pages of 100, 100 and 40, onSuccess gets one list of 240.
            case GET_SELF_USER_FEED: {
                List<Object> objects = (List<Object>) events.second;
                String after = objects.get(0).toString();
                List<Feed> feeds = (List<Feed>) objects.get(1);
                Boolean hasNext = (Boolean) objects.get(2);
                tempFeeds.addAll(feeds);
                if (!hasNext) {
                    if (listener != null)
                        listener.getSelfUserFeed(tempFeeds);
                    selfUserFeedListener.onSuccess(tempFeeds);
                    tempFeeds.clear();
                } else {
                    // The next request reuses the stored listener and the cursor just received,
                    // and the results keep collecting in tempFeeds.
                    getSelfUserFeed(after, selfUserFeedListener);
                }
            }
            break;
            case GET_FOLLOWERS: {
                List<Object> obj = (List<Object>) events.second;
                String after = obj.get(0).toString();
                List<FollowerUser> users = (List<FollowerUser>) obj.get(1);
                Boolean hasNext = (Boolean) obj.get(2);
                // Followers, followings, likers and commenters all add to this same list until a
                // final page arrives.
                tempFollowerUsers.addAll(users);
                if (!hasNext) {
                    if (listener != null)
                        listener.getFollowers(tempFollowerUsers);
                    followersListener.onSuccess(tempFollowerUsers);
                    tempFollowerUsers.clear();
                } else {
                    getFollowers(after, followersListener);
                }
            }
            break;
            case GET_FOLLOWINGS: {
                List<Object> obj = (List<Object>) events.second;
                String after = obj.get(0).toString();
                List<FollowerUser> users = (List<FollowerUser>) obj.get(1);
                Boolean hasNext = (Boolean) obj.get(2);
                tempFollowerUsers.addAll(users);
                if (!hasNext) {
                    if (listener != null)
                        listener.getFollowings(tempFollowerUsers);
                    followingsListener.onSuccess(tempFollowerUsers);
                    tempFollowerUsers.clear();
                } else {
                    getFollowings(after, followingsListener);
                }
            }
            break;
            case GET_FULL_RESPONSE: {
                // Hands the page outerHTML that GetFullResponse sent on to the loadUrl caller.
                loadUrlListener.onSuccess((String) events.second);
            }
            break;
            case GET_LIKERS: {
                List<Object> obj = (List<Object>) events.second;
                String after = obj.get(0).toString();
                List<FollowerUser> users = (List<FollowerUser>) obj.get(1);
                Boolean hasNext = (Boolean) obj.get(2);
                // The fourth element carries the shortcode forward, because the next request needs
                // it to build the URL again.
                String shortCode = (String) obj.get(3);
                tempFollowerUsers.addAll(users);
                if (!hasNext) {
                    if (listener != null)
                        listener.getLikers(tempFollowerUsers);
                    likersListener.onSuccess(tempFollowerUsers);
                    tempFollowerUsers.clear();
                } else {
                    getLikers(shortCode, after, likersListener);
                }
            }
            break;
            case GET_COMMENTERS: {
                List<Object> obj = (List<Object>) events.second;
                String after = obj.get(0).toString();
                List<FollowerUser> users = (List<FollowerUser>) obj.get(1);
                Boolean hasNext = (Boolean) obj.get(2);
                String shortCode = (String) obj.get(3);
                tempFollowerUsers.addAll(users);
                if (!hasNext) {
                    if (listener != null)
                        listener.getCommenters(tempFollowerUsers);
                    commentersListener.onSuccess(tempFollowerUsers);
                    tempFollowerUsers.clear();
                } else {
                    getCommenters(shortCode, after, commentersListener);
                }
            }
            break;
            case SEND_FOLLOW: {
                if (listener != null)
                    listener.sendFollow((boolean) events.second);
                // The general listener gets a primitive boolean, while the per-call listener gets
                // the Boolean unboxed again for its boolean parameter.
                followListener.onSuccess((Boolean) events.second);
            }
            break;
            case SEND_UNFOLLOW: {
                if (listener != null)
                    listener.sendUnFollow((boolean) events.second);
                unFollowListener.onSuccess((Boolean) events.second);
            }
            break;
            case SEND_UNFOLLOW_V2: {
                if (listener != null)
                    listener.sendUnFollowV2((boolean) events.second);
                // V2 reports through the same unFollowListener slot as SEND_UNFOLLOW.
                unFollowListener.onSuccess((Boolean) events.second);
            }
            break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(PrivateMethods events) {
        switch (events) {
            case SCROLL_WEBVIEW: {
                scrollToWebView();
            }
            break;
            case CLEAR_CURRENT_METHOD: {
                // NONE matches no case in onPageFinished, so later page loads inject no script
                // until another request sets a method.
                setCurrentMethod(Methods.NONE);
            }
            break;
            default:
                break;
        }
    }

    private void scrollToWebView() {

    }

    /**
     * NONE is the idle value. Every other constant names one request kind, used both for
     * onPageFinished dispatch and as the first element of result events.
     */
    public enum Methods {NONE, LOGIN_CHECK, GET_SELF_INFO, LOGOUT, GET_SELF_USER_FEED, GET_FOLLOWERS, GET_FOLLOWINGS, GET_LIKERS, GET_COMMENTERS, GET_FULL_RESPONSE, SEND_FOLLOW, SEND_UNFOLLOW, SEND_UNFOLLOW_V2}

    public enum PrivateMethods {CLOSE_WEBVIEW_ACTIVITY, SCROLL_WEBVIEW, CLEAR_CURRENT_METHOD}

    /**
     * Receives every result type alongside the per-call listeners, and is called before them for
     * each event except GET_FULL_RESPONSE.
     */
    public interface InstagramWebViewListener {
        void loginCheck(InstagramUser result);

        void getSelfInfo(String json);

        void logout(Boolean result);

        void getSelfUserFeed(List<Feed> result);

        void getFollowers(List<FollowerUser> result);

        void getFollowings(List<FollowerUser> result);

        void getLikers(List<FollowerUser> result);

        void getCommenters(List<FollowerUser> result);

        void sendFollow(Boolean result);

        void sendUnFollow(Boolean result);

        void sendUnFollowV2(Boolean result);
    }

    /**
     * The per-call listener interfaces. Each request stores its listener in one field, and a newer
     * request of the same kind replaces it.
     */
    public interface LoginCheckListener {
        void onSuccess(InstagramUser instagramUser);
    }

    public interface LogoutCheckListener {
        void onSuccess(Boolean isLogout);
    }

    public interface SelfInfolistener {
        void onSuccess(String json);
    }

    public interface SelfUserFeedListener {
        void onSuccess(List<Feed> feedsList);
    }

    public interface FollowersListener {
        void onSuccess(List<FollowerUser> followerUsersList);
    }

    public interface FollowingsListener {
        void onSuccess(List<FollowerUser> followingsUserList);
    }

    public interface LikersListener {
        void onSuccess(List<FollowerUser> likersUserList);
    }

    public interface CommentersListener {
        void onSuccess(List<FollowerUser> commentersUserList);
    }

    public interface FollowListener {
        void onSuccess(boolean isFollow);
    }

    public interface UnFollowListener {
        void onSuccess(boolean isUnFollow);
    }

    /**
     * Receives the full outerHTML of the page loaded through loadUrl.
     */
    public interface LoadUrlListener {
        void onSuccess(String source);
    }
}
