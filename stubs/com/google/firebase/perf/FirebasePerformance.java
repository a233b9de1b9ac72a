// Stand-in for Firebase Performance Monitoring, whose SDK and backend can't be had here: only the
// members the app calls. It measures nothing.
package com.google.firebase.perf;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }
}
