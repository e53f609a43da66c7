// Stand-in for Firebase's HeartBeatConsumer (package-private in firebase-common, so not usable
// from here): a marker for the components that want heartbeats.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatConsumer {
}
