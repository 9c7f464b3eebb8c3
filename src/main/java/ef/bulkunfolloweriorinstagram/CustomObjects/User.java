/*
 * One account as the app's lists hold it. Equality and hashing go by id alone, so username, name,
 * picture and followedByMe play no part in contains, indexOf, remove or hash lookups.
 */
package ef.bulkunfolloweriorinstagram.CustomObjects;

/**
 * One account in the app's lists. Two Users with the same id are the same account, so a user of
 * one list is found in another with indexOf.
 */
public class User {
    private String id;
    private String username;
    private String full_name;
    private String profile_pic_url;
    private boolean followedByMe;

    public User(String id, String username, String full_name, String profile_pic_url, boolean followedByMe) {
        this.id = id;
        this.username = username;
        this.full_name = full_name;
        this.profile_pic_url = profile_pic_url;
        this.followedByMe = followedByMe;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFull_name() {
        return full_name;
    }

    @Override
    public boolean equals(Object o) {
        // A null id on this side throws here, so every User compared needs an id. Because the test
        // is instanceof, a subclass instance with the same id also counts as equal.
        return o instanceof User && id.equals(((User) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
