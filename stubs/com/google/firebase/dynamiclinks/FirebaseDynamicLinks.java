// Stand-in for Firebase Dynamic Links (not served): builds links, shortens them on their own
// domain (remembering each short link; the same long link gives the same short link), and resolves a launch intent's link to its deep link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks
{
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    /** Short link -> the long link it stands for. */
    private final Map<String, Uri> _shortLinks = new ConcurrentHashMap<String, Uri>();

    public static FirebaseDynamicLinks getInstance()
    {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink()
    {
        return new DynamicLink.Builder( this );
    }

    Task<ShortDynamicLink> shorten( DynamicLink.Builder builder )
    {
        TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<ShortDynamicLink>();
        try
        {
            Uri link = builder.buildDynamicLink().getUri();
            // Shortening happens on the device with no request to the Dynamic Links service: the
            // suffix is the long link's hash in base 36, and the only warnings are these two.
            String suffix = Long.toString( link.toString().hashCode() & 0xffffffffL, 36 );
            Uri shortLink = link.buildUpon().clearQuery().appendPath( suffix ).build();
            List<String> warnings = new ArrayList<String>();
            if (link.getQueryParameter( "apn" ) == null) warnings.add( "No Android parameters: the link opens the fallback in the browser on Android" );
            if (link.getQueryParameter( "ibi" ) == null) warnings.add( "No iOS parameters: the link opens the fallback in the browser on iOS" );
            _shortLinks.put( shortLink.toString(), link );
            source.setResult( new ShortDynamicLink( shortLink, link.buildUpon().appendQueryParameter( "d", "1" ).build(), warnings ) );
        }
        catch (Exception e)
        {
            source.setException( e );
        }
        return source.getTask();
    }

    /** The link the intent was opened with, short or long; null data when it holds none. */
    public Task<PendingDynamicLinkData> getDynamicLink( Intent intent )
    {
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<PendingDynamicLinkData>();
        try
        {
            Uri data = intent == null ? null : intent.getData();
            if (data != null && _shortLinks.containsKey( data.toString() )) data = _shortLinks.get( data.toString() );
            String link = data == null || !data.isHierarchical() ? null : data.getQueryParameter( "link" );
            String amv = link == null ? null : data.getQueryParameter( "amv" );
            // The click timestamp is the time of this call, not of the click, and only short links
            // shortened by this instance resolve.
            source.setResult( link == null ? null : new PendingDynamicLinkData( Uri.parse( link ),
                    amv == null ? 0 : Integer.parseInt( amv ), System.currentTimeMillis() ) );
        }
        catch (Exception e)
        {
            source.setException( e );
        }
        return source.getTask();
    }
}
