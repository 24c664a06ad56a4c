// Stands in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance, not
// served here): the stand-in records nothing and returns the connection as given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
