// Stands in for the page engine behind android.webkit.WebView: loads pages from InstagramSite.current and runs the library's javascript: statements.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSiteWebView extends ShadowWebView {
    private static final Map<String, String> COOKIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final AtomicInteger BUSY = new AtomicInteger();
    /** Like Android's single "JavaBridge" thread: bridge calls run off the UI thread, one after another. */
    private static final ExecutorService BRIDGE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JavaBridge");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern CALL = Pattern.compile("INSTAGRAM\\.(\\w+)\\(document\\.documentElement\\.(outerHTML|innerText)\\);?");
    private static final Pattern CLICK = Pattern.compile("document\\.getElementsByClassName\\(\"([^\"\\\\]*)\"\\)\\[0\\]\\.click\\(\\);?");
    private static final Pattern UNFOLLOW = Pattern.compile("unfollow\\((?:'((?:[^'\\\\]|\\\\.)*)'|(null))\\);?");

    @RealObject private WebView view;
    private String url = "about:blank", html = "<html><head></head><body></body></html>", text = "";
    private boolean unfollowDefined, unfollowReports;

    /** True while bridge calls are still running. */
    public static boolean busy() { return BUSY.get() > 0; }

    static void clearCookies() { COOKIES.clear(); }

    @Implementation
    protected void loadUrl(String url) {
        // Only javascript: statements that match the patterns in script are acted on, and any
        // other script is dropped silently, whereas a real WebView evaluates any JavaScript it is
        // given.
        if (url.startsWith("javascript:")) { script(url.substring(11).trim()); return; }
        super.loadUrl(url);
        InstagramSite site = InstagramSite.current;
        // Every stored cookie is sent with every request whatever the URL's host or path, whereas
        // a browser sends only the cookies that match them.
        InstagramSite.Answer a = site == null ? null : site.request("GET", url, new HashMap<>(COOKIES), null);
        this.url = url;
        unfollowDefined = false;
        if (a == null) show(new InstagramSite.Answer(0, false, "<html><head></head><body></body></html>"));
        else { COOKIES.putAll(a.cookies); show(a); }
        // Only onReceivedError and onPageFinished reach the client here; onPageStarted is never
        // called, unlike in a real WebView.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient c = getWebViewClient();
            if (c == null) return;
            if (a == null) c.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
            c.onPageFinished(view, url);
        });
    }

    private void show(InstagramSite.Answer a) {
        // The innerText here is the markup with head, script and style removed, tags stripped and
        // only five entities decoded, with no layout-based line breaks; a browser lays the page
        // out first and decodes every entity.
        text = a.json ? a.body : a.body.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
        html = !a.json ? a.body : "<html><head></head><body><pre>"
                + a.body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></body></html>";
    }

    private void script(String js) {
        Matcher m;
        if ((m = CALL.matcher(js)).matches()) bridge(m.group(1), m.group(2).equals("outerHTML") ? html : text);
        else if ((m = CLICK.matcher(js)).matches()) {
            InstagramSite site = InstagramSite.current;
            InstagramSite.Answer a = site == null ? null : site.click(url, html, m.group(1));
            if (a != null) show(a);
        } else if (js.startsWith("function unfollow(e){")) {
            unfollowDefined = true;
            unfollowReports = js.contains("INSTAGRAM.SendUnFollowV2(document.documentElement.outerHTML)"); // when its request ends, or at once without a token
        } else if ((m = UNFOLLOW.matcher(js)).matches() && unfollowDefined) {
            String token = COOKIES.get("csrftoken"), id;
            try { id = m.group(2) != null ? "null" : unescape(m.group(1)); } catch (RuntimeException e) { return; } // SyntaxError
            if (token == null || token.isEmpty()) {
                if (unfollowReports) bridge("SendUnFollowV2", html);
                return;
            }
            Map<String, String> cookies = new HashMap<>(COOKIES);
            InstagramSite site = InstagramSite.current;
            new Handler(Looper.getMainLooper()).post(() -> { // as in a browser, the request answers later
                InstagramSite.Answer a = site == null ? null : site.request("POST", "https://www.instagram.com/web/friendships/" + id + "/unfollow/", cookies, token);
                if (a != null && a.status == 200) { html = "<html><head></head><body>" + a.body + "</body></html>"; text = a.body; }
                if (unfollowReports) bridge("SendUnFollowV2", html);
            });
        }
    }

    private void bridge(String name, String arg) {
        Object target = getJavascriptInterface("INSTAGRAM");
        Method m;
        try { m = target == null ? null : target.getClass().getMethod(name, String.class); } catch (NoSuchMethodException e) { m = null; }
        if (m == null || !m.isAnnotationPresent(JavascriptInterface.class)) { // in JS: TypeError, not a function
            System.err.println("ShadowSiteWebView: no @JavascriptInterface method INSTAGRAM." + name + "(String)");
            return;
        }
        Method call = m;
        BUSY.incrementAndGet();
        BRIDGE.execute(() -> {
            try { call.invoke(target, arg); } catch (Exception e) { e.printStackTrace(); } finally { BUSY.decrementAndGet(); }
        });
    }

    /** The value of a JS string literal's body, as a JS engine reads its escapes. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            int k = "nrtbfv0".indexOf(c);
            if (c == 'u' && s.charAt(i + 1) == '{') { int e = s.indexOf('}', i); b.appendCodePoint(Integer.parseInt(s.substring(i + 2, e), 16)); i = e; }
            else if (c == 'u' || c == 'x') { int n = c == 'u' ? 4 : 2; b.append((char) Integer.parseInt(s.substring(i + 1, i + 1 + n), 16)); i += n; }
            else if (k >= 0) b.append("\n\r\t\b\f\013\0".charAt(k));
            else if (c != '\n') b.append(c); // a backslash-newline continues the line
        }
        return b.toString();
    }
}
