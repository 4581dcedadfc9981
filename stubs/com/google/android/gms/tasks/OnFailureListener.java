// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), served only as an AAR
// whose activity-scoped listeners need AARs that Maven puts on no class path.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener
{
    void onFailure( @NonNull Exception e );
}
