// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served. The host (the
// runtime, or the example that plays its part) sets the Activity and the listener that receives
// the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
    /** What the ActionScript side hears: a status event's code and level (its payload). */
    public interface StatusEventListener
    {
        void onStatusEvent( FREContext context, String code, String level );
    }

    private Activity _activity;
    private StatusEventListener _listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity()
    {
        return _activity;
    }

    public void dispatchStatusEventAsync( String code, String level )
    {
        if (code == null || level == null)
        {
            throw new IllegalArgumentException( "code and level must not be null" );
        }
        if (_listener != null)
        {
            // The listener is called at once on the calling thread; AIR instead queues the event
            // and delivers it to ActionScript later.
            _listener.onStatusEvent( this, code, level );
        }
    }

    /** Host side: the Activity that getActivity() answers. */
    public void setActivity( Activity activity )
    {
        _activity = activity;
    }

    /** Host side: where dispatchStatusEventAsync delivers. */
    public void setStatusEventListener( StatusEventListener listener )
    {
        _listener = listener;
    }
}
