// Stand-in for Firebase's RemoteMessage: a push message as the delivering side builds it, its
// data payload and, for a notification message, the notification's body.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * @param data the data payload, or null for none
     * @param notificationBody the notification's body, or null when it is no notification message
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
