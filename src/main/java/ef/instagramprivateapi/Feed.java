/*
 * Plain holder with public, mutable fields, filled by MyJavascriptInterface.page for feed answers.
 */
package ef.instagramprivateapi;

/**
 * One post of the user's feed. Its shortcode is what getLikers and getCommenters ask for.
 */
public class Feed {
    public String id;
    public String shortcode;

    public Feed(String id, String shortcode) {
        this.id = id;
        this.shortcode = shortcode;
    }
}
