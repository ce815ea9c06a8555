// Stand-in for Firebase Instance ID (Firebase needs Google's host app and servers, not available here).
// The token is made once per process, as the registration server would hand one out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null)
            token = "local-" + UUID.randomUUID();
        return token;
    }
}
