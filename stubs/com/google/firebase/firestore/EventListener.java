// Stand-in for Cloud Firestore (Firebase Android SDK, not served): what a snapshot listener hears.
package com.google.firebase.firestore;

public interface EventListener<T>
{
    void onEvent( T value, FirebaseFirestoreException error );
}
