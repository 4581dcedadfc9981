// Stand-in for Cloud Firestore (Firebase Android SDK, not served). The stand-in has no metadata-only changes, so both kinds hear the same snapshots.
package com.google.firebase.firestore;

public enum MetadataChanges
{
    EXCLUDE, INCLUDE
}
