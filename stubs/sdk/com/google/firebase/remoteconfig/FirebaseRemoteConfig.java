// Stand-in for Firebase Remote Config: no server; values come only from setValueForTest.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }
    public Task<Void> fetch(long cacheExpiration) { return Tasks.forResult(null); }
    /**
     * Always false, unlike Remote Config, which gives true when fetched values get activated.
     */
    public Task<Boolean> activate() { return Tasks.forResult(false); }
    public String getString(String key) { return values.getOrDefault(key, ""); }

    /** The only way a value gets in (a test's own call); "" clears it. */
    public void setValueForTest(String key, String value) { values.put(key, value); }
}
