// Stand-in for Cloud Firestore (Firebase Android SDK, not served): removes a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration
{
    void remove();
}
