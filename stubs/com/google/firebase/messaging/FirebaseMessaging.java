// Stand-in for Firebase Cloud Messaging, which needs Google Play services and FCM's servers: it
// keeps the topics this app subscribes to, so that a run can see them.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void subscribeToTopic(String topic) { topics.add(topic); }

    public Set<String> getTopics() { return topics; }
}
