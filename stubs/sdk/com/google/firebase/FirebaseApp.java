// Stand-in for Firebase core: the app handle.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();
    public static FirebaseApp initializeApp(Context context) { return INSTANCE; }
}
