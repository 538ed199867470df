// Stand-in for Firebase Instance ID (outside library, not served by any registry): there is no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        // Always null; Firebase gives the token once generated.
        return null;
    }
}
