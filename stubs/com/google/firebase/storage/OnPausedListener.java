// Stand-in for the Firebase Cloud Storage Android SDK (not served): hears a transfer task pause.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT>
{
    void onPaused( ProgressT snapshot );
}
