/*
 * Plain holder with public, mutable fields that LoginCheck fills from the viewer object. It is a
 * separate class from the app's CustomObjects.InstagramUser, which carries counts and lists.
 */
package ef.instagramprivateapi;

/**
 * The logged-in user, as the login check finds it in the page's config.viewer.
 */
public class InstagramUser {
    public String id;
    public String username;
    public String full_name;
    public String profile_pic_url;

    public InstagramUser(String id, String username, String full_name, String profile_pic_url) {
        this.id = id;
        this.username = username;
        this.full_name = full_name;
        this.profile_pic_url = profile_pic_url;
    }
}
