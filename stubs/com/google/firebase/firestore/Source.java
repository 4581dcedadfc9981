// Stand-in for Cloud Firestore (Firebase Android SDK, not served): where a read looks; with the network off a SERVER read fails.
package com.google.firebase.firestore;

public enum Source
{
    DEFAULT, SERVER, CACHE
}
