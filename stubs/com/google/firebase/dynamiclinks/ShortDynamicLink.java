// Stand-in for Firebase Dynamic Links (not served): a short link, its preview link and warnings.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ShortDynamicLink
{
    /**
     * Holds only a message, while the Warning of the Firebase Dynamic Links SDK also gives a code
     * through getCode.
     */
    public static class Warning
    {
        private final String _message;

        Warning( String message )
        {
            _message = message;
        }

        public String getMessage()
        {
            return _message;
        }
    }

    private final Uri _shortLink;
    private final Uri _previewLink;
    private final List<Warning> _warnings = new ArrayList<Warning>();

    ShortDynamicLink( Uri shortLink, Uri previewLink, List<String> warnings )
    {
        _shortLink = shortLink;
        _previewLink = previewLink;
        for (String w : warnings) _warnings.add( new Warning( w ) );
    }

    public Uri getShortLink()
    {
        return _shortLink;
    }

    public Uri getPreviewLink()
    {
        return _previewLink;
    }

    public List<Warning> getWarnings()
    {
        return _warnings;
    }
}
