/*
 * Holds the logged-in account's profile fields and counts, which the constructor sets once, plus
 * six user lists that start empty and are never replaced. The getters return the lists themselves,
 * not copies, so callers fill and change them in place. Anything that reads the same getter later
 * sees those changes.
 */
package ef.bulkunfolloweriorinstagram.CustomObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in account with its counts and the live lists that the list screens show.
 */
public class InstagramUser {
    private String username;
    private String biography;
    private String full_name;
    private String profile_pic_url;
    private int followerCount;
    private int postCount;
    private int followingCount;
    /**
     * The lists are created at declaration, so every instance starts with six empty, non-null
     * lists whatever the constructor receives.
     */
    private List<User> following = new ArrayList<>();
    private List<User> followers = new ArrayList<>();
    private List<User> takibiBirakanlar = new ArrayList<>();
    private List<User> takibiBiraktiklarim = new ArrayList<>();
    private List<User> yeniTakipEdilenler = new ArrayList<>();
    private List<User> yeniTakipciler = new ArrayList<>();

    public InstagramUser(String username, String biography, String full_name, String profile_pic_url, int followerCount, int postCount, int followingCount) {
        this.username = username;
        this.biography = biography;
        this.full_name = full_name;
        this.profile_pic_url = profile_pic_url;
        this.followerCount = followerCount;
        this.postCount = postCount;
        this.followingCount = followingCount;
    }

    /**
     * Returns the live list: adding to it, as the tests do with addAll, changes what every later
     * reader of this account sees.
     */
    public List<User> getFollowing() {
        return following;
    }

    public List<User> getFollowers() {
        return followers;
    }

    /** Who stopped following me. */
    public List<User> getTakibiBirakanlar() {
        return takibiBirakanlar;
    }

    /** Whom I stopped following. */
    public List<User> getTakibiBiraktiklarim() {
        return takibiBiraktiklarim;
    }

    /** Newly followed. */
    public List<User> getYeniTakipEdilenler() {
        return yeniTakipEdilenler;
    }

    /** New followers. */
    public List<User> getYeniTakipçiler() {
        return yeniTakipciler;
    }
}
