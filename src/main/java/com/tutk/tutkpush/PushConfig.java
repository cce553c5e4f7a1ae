/*
 * A holder class that cannot be instantiated and contains only the nested Notification value type.
 * Notification keeps its five strings exactly as the constructor received them, performs no checks
 * and exposes them only through getters, so a built instance never changes. Any of the strings may
 * be null if the caller passes null.
 */
package com.tutk.tutkpush;

/** Types the push library hands to the app. */
public final class PushConfig {
    private PushConfig() {}

    /** A clicked push notification as TutkNotificationActivity parsed it. */
    public static final class Notification {
        private final String uid;
        private final String eventType;
        private final String msg;
        private final String eventTime;
        private final String channel;

        public Notification(String uid, String eventType, String msg, String eventTime, String channel) {
            this.uid = uid;
            this.eventType = eventType;
            this.msg = msg;
            this.eventTime = eventTime;
            this.channel = channel;
        }

        public String getUid() {
            return uid;
        }

        public String getEventType() {
            return eventType;
        }

        public String getMsg() {
            return msg;
        }

        public String getEventTime() {
            return eventTime;
        }

        public String getChannel() {
            return channel;
        }
    }
}
