// Stand-in for Cloud Firestore (Firebase Android SDK, not served): the server timestamp marker, resolved to the time of the write.
package com.google.firebase.firestore;

public final class FieldValue
{
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue()
    {
    }

    /**
     * Becomes device time, not server time.
     */
    public static FieldValue serverTimestamp()
    {
        return SERVER_TIMESTAMP;
    }
}
