// Stand-in for Cloud Firestore (Firebase Android SDK, not served): writes committed all at once, or none when one fails.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class WriteBatch extends Writes<WriteBatch>
{
    WriteBatch( FirebaseFirestore firestore )
    {
        super( firestore );
    }

    /**
     * The batch stays usable after commit, unlike the SDK.
     */
    public Task<Void> commit()
    {
        return _firestore.commit( _writes );
    }
}
