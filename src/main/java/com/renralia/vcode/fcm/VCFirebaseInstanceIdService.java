/*
 * Caches the Firebase instance-ID token in a static field, filled by the refresh callback or
 * fetched lazily by getRegisterId, which first initializes Firebase with the given context.
 */
package com.renralia.vcode.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class VCFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static String refreshedToken;

    @Override
    public void onTokenRefresh() {
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }

    public static String getRegisterId(Context ctx) {
        // A null or empty cached token falls through; with a null ctx the cached value is returned
        // unchanged.
        if (refreshedToken != null && refreshedToken.length() > 0) {
            return refreshedToken;
        }
        if (ctx != null) {
            FirebaseApp.initializeApp(ctx);
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
        }
        return refreshedToken;
    }
}
