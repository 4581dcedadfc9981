// Stand-in for Firebase Dynamic Links (not served): the deep link a dynamic link resolved to.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData
{
    private final Uri _link;
    private final int _minimumAppVersion;
    private final long _clickTimestamp;

    PendingDynamicLinkData( Uri link, int minimumAppVersion, long clickTimestamp )
    {
        _link = link;
        _minimumAppVersion = minimumAppVersion;
        _clickTimestamp = clickTimestamp;
    }

    public Uri getLink()
    {
        return _link;
    }

    public int getMinimumAppVersion()
    {
        return _minimumAppVersion;
    }

    public long getClickTimestamp()
    {
        return _clickTimestamp;
    }
}
