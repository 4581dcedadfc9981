// Stand-in for the Firebase Cloud Storage Android SDK (not served): hears a transfer task's progress.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT>
{
    void onProgress( ProgressT snapshot );
}
