/*
 * Android context for the dynamic links native extension. It registers with the AIR activity
 * wrapper as soon as it is constructed and builds its controller lazily on the first controller()
 * call. getFunctions exposes three native functions by name. dispatchEvent sends status events to
 * the runtime and schedules a delayed retry on the main thread if sending throws. dispose must run
 * last: it disposes the controller and then unregisters from the wrapper.
 */
package com.elsarix.extension.firebase.dynamiclinks;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.dynamiclinks.controller.DynamicLinksController;
import com.elsarix.extension.firebase.dynamiclinks.functions.CheckForDynamicLinksFunction;
import com.elsarix.extension.firebase.dynamiclinks.functions.CreateDynamicLinkFunction;
import com.elsarix.extension.firebase.dynamiclinks.functions.CreateShortDynamicLinkFunction;
import com.elsarix.extension.firebase.dynamiclinks.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * AIR native extension context for Firebase Dynamic Links. Activity results and lifecycle changes
 * reach the DynamicLinksController once it exists, so a start or resume checks for a received link.
 */
public class DynamicLinksContext
        extends FREContext
        implements
        ActivityResultCallback,
        StateChangeCallback,
        IExtensionContext
{

    public static final String TAG = DynamicLinksContext.class.getSimpleName();

    /**
     * Starts true, so this context counts as ready from construction.
     */
    public boolean initialised = true;


    /**
     * The same controller is returned on every call until dispose sets it back to null; a call
     * after that creates a new one.
     */
    public DynamicLinksController controller()
    {
        if (_controller == null)
        {
            Logger.d(TAG, "creating controller");
            _controller = new DynamicLinksController(this);
        }
        return _controller;
    }


    @Override
    public void dispose()
    {
        // The controller is disposed before the listeners are removed. Both fields are nulled, so
        // calling dispose a second time does nothing.
        if (_controller != null)
        {
            _controller.dispose();
            _controller = null;
        }

        if (_aaw != null)
        {
            _aaw.removeActivityResultListener(this);
            _aaw.removeActivityStateChangeListner(this);
            _aaw = null;
        }
    }


    public DynamicLinksContext()
    {
        // These registrations are undone only in dispose, so a context that is never disposed
        // keeps receiving activity results and state changes.
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener(this);
        _aaw.addActivityStateChangeListner(this);
    }


    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A fresh map with new function objects is built on every call. The string keys are the
        // names callers use to invoke each native function.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put( "createDynamicLink", new CreateDynamicLinkFunction() );
        functionMap.put( "createShortDynamicLink", new CreateShortDynamicLinkFunction() );
        functionMap.put( "checkForDynamicLinks", new CheckForDynamicLinksFunction() );

        return functionMap;
    }


    /**
     * No action is taken on configuration changes; only activity results and state changes reach
     * the controller.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Results that arrive before controller() has first been called are dropped, not queued.
        if (_controller != null)
        {
            _controller.onActivityResult( requestCode, resultCode, data );
        }
    }


    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state)
    {
        if (_controller != null)
        {
            // Each wrapper state calls the controller method of the same name; any other state
            // hits default and is ignored.
            switch (state)
            {
                case STARTED:
                    _controller.onStart();
                    break;
                case STOPPED:
                    _controller.onStop();
                    break;
                case PAUSED:
                    _controller.onPause();
                    break;
                case RESTARTED:
                    _controller.onRestart();
                    break;
                case DESTROYED:
                    _controller.onDestroy();
                    break;
                case RESUMED:
                    _controller.onResume();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void dispatchEvent(final String code, final String data)
    {
        try
        {
            // The code is sent as the event code and data as the event's level string.
            dispatchStatusEventAsync( code, data );
        }
        catch (Exception e)
        {
            // Retry the dispatch later on the main thread
            Handler h = new Handler( Looper.getMainLooper() );
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // The retry calls DynamicLinksExtension.context instead of this instance, so
                    // it reaches whichever context that field holds when the runnable runs.
                    DynamicLinksExtension.context.dispatchEvent( code, data );
                }

            };
            // The runnable is posted to the main looper and runs after a delay of 500
            // milliseconds.
            h.postDelayed( r, 500 );
        }
    }


    /**
     * Held from construction until dispose, which also uses it to unregister this context.
     */
    private AndroidActivityWrapper _aaw;

    /**
     * Stays null until controller() is first called, which is why the lifecycle callbacks check it
     * before forwarding.
     */
    private DynamicLinksController _controller = null;

}
