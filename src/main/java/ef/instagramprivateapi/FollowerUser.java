/*
 * Plain holder with public, mutable fields. MyJavascriptInterface.page fills it from each node's
 * id, username, full_name and profile_pic_url, or from the node's owner object for commenters.
 */
package ef.instagramprivateapi;

/**
 * A user listed in a followers, followings, likers or commenters page.
 */
public class FollowerUser {
    public String id;
    public String username;
    public String full_name;
    public String profile_pic_url;

    public FollowerUser(String id, String username, String full_name, String profile_pic_url) {
        this.id = id;
        this.username = username;
        this.full_name = full_name;
        this.profile_pic_url = profile_pic_url;
    }
}
