// Stand-in for the AIR runtime's Java API (com.adobe.air), which is not served: the wrapper around
// the app's activity that tells extensions about its results and state changes. The host reports
// them with reportActivityResult and reportStateChange.
package com.adobe.air;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidActivityWrapper
{
    public enum ActivityState
    {
        STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    private static final AndroidActivityWrapper INSTANCE = new AndroidActivityWrapper();

    private final List<ActivityResultCallback> _resultListeners = new CopyOnWriteArrayList<ActivityResultCallback>();
    private final List<StateChangeCallback> _stateListeners = new CopyOnWriteArrayList<StateChangeCallback>();

    public static AndroidActivityWrapper GetAndroidActivityWrapper()
    {
        return INSTANCE;
    }

    public void addActivityResultListener( ActivityResultCallback callback )
    {
        if (!_resultListeners.contains( callback )) _resultListeners.add( callback );
    }

    public void removeActivityResultListener( ActivityResultCallback callback )
    {
        _resultListeners.remove( callback );
    }

    public void addActivityStateChangeListner( StateChangeCallback callback )
    {
        if (!_stateListeners.contains( callback )) _stateListeners.add( callback );
    }

    public void removeActivityStateChangeListner( StateChangeCallback callback )
    {
        _stateListeners.remove( callback );
    }

    /** Host side: hands an activity result to every registered listener. */
    public void reportActivityResult( int requestCode, int resultCode, Intent data )
    {
        for (ActivityResultCallback callback : _resultListeners) callback.onActivityResult( requestCode, resultCode, data );
    }

    /** Host side: hands a state change to every registered listener. */
    public void reportStateChange( ActivityState state )
    {
        for (StateChangeCallback callback : _stateListeners) callback.onActivityStateChanged( state );
    }
}
