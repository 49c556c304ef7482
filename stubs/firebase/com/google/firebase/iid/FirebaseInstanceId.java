/*
 * Stand-in for Firebase Instance ID. The push token comes from Google's messaging service through
 * the app's Firebase project credentials, which this project does not have, so there is no token:
 * getToken() answers null and the app leaves the push key out of the device info it uploads.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
