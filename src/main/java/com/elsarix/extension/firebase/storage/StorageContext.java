/*
 * Acts as the native side of an AIR extension context for Firebase Storage on Android. It hands
 * the runtime a table of named FREFunction objects, owns a single lazily created StorageController
 * reached through controller(), and routes Android callbacks to that controller. The constructor
 * registers this object with the AIR activity wrapper for activity results and lifecycle state
 * changes, and dispose() undoes that registration after disposing the controller. Activity results
 * and state changes are forwarded only while a controller exists, so those arriving before the
 * first controller() call or after dispose() are dropped. Events go back to ActionScript through
 * dispatchEvent(), which schedules a delayed retry on the main thread if the runtime dispatch
 * throws.
 */
package com.elsarix.extension.firebase.storage;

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
import com.elsarix.extension.firebase.storage.controller.StorageController;
import com.elsarix.extension.firebase.storage.functions.GetMaxDownloadRetryTimeFunction;
import com.elsarix.extension.firebase.storage.functions.GetMaxOperationRetryTimeFunction;
import com.elsarix.extension.firebase.storage.functions.GetMaxUploadRetryTimeFunction;
import com.elsarix.extension.firebase.storage.functions.GetReferenceFromUrlFunction;
import com.elsarix.extension.firebase.storage.functions.GetReferenceFunction;
import com.elsarix.extension.firebase.storage.functions.ImplementationFunction;
import com.elsarix.extension.firebase.storage.functions.IsSupportedFunction;
import com.elsarix.extension.firebase.storage.functions.SetMaxDownloadRetryTimeFunction;
import com.elsarix.extension.firebase.storage.functions.SetMaxOperationRetryTimeFunction;
import com.elsarix.extension.firebase.storage.functions.SetMaxUploadRetryTimeFunction;
import com.elsarix.extension.firebase.storage.functions.VersionFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.ChildFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.DeleteFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.DisposeFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetBucketFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetBytesFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetDownloadUrlFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetFileFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetMetadataFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetNameFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetParentFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetPathFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.GetRootFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.PutBytesFunction;
import com.elsarix.extension.firebase.storage.functions.storagereference.PutFileFunction;
import com.elsarix.extension.firebase.storage.functions.uploadtask.CancelFunction;
import com.elsarix.extension.firebase.storage.functions.uploadtask.IsCanceledFunction;
import com.elsarix.extension.firebase.storage.functions.uploadtask.IsInProgressFunction;
import com.elsarix.extension.firebase.storage.functions.uploadtask.IsPausedFunction;
import com.elsarix.extension.firebase.storage.functions.uploadtask.PauseFunction;
import com.elsarix.extension.firebase.storage.functions.uploadtask.ResumeFunction;
import com.elsarix.extension.firebase.storage.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class StorageContext
        extends FREContext
        implements
        ActivityResultCallback,
        StateChangeCallback,
        IExtensionContext
{

    /**
     * Log tag taken from the class's simple name and passed to Logger calls such as the one in
     * controller().
     */
    public static final String TAG = StorageContext.class.getSimpleName();

    /**
     * Constant platform name and version string, exposed as public statics so other classes can
     * read them without an instance.
     */
    public static final String IMPLEMENTATION = "Android";
    public static final String VERSION        = "1.0";

    public boolean initialised = true;


    /**
     * Returns the one StorageController for this context, creating it on the first call and
     * passing this context in so the controller can dispatch events back. Once dispose() has
     * nulled the field, a later call builds a fresh controller instead of returning null.
     */
    public StorageController controller()
    {
        if (_controller == null)
        {
            Logger.d(TAG, "creating controller");
            _controller = new StorageController(this);
        }
        return _controller;
    }


    /**
     * Releases everything this context acquired: the lazily created controller and its two
     * listener registrations with the activity wrapper. Each step is guarded by a null check and
     * nulls its field, so a second call does nothing.
     */
    @Override
    public void dispose()
    {
        // The controller is disposed and nulled first, so any result or state callback that still
        // arrives during teardown finds no controller and is ignored.
        if (_controller != null)
        {
            _controller.dispose();
            _controller = null;
        }

        // Unregisters with the same two listener methods the constructor used, so the wrapper no
        // longer holds a reference to this context.
        if (_aaw != null)
        {
            _aaw.removeActivityResultListener(this);
            _aaw.removeActivityStateChangeListner(this);
            _aaw = null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public StorageContext()
    {
        // The wrapper is fetched through its static accessor, and this object is added as both
        // result and state listener before any controller exists. Callbacks received before
        // controller() is first called are dropped by the null checks in the forwarding methods.
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener(this);
        _aaw.addActivityStateChangeListner(this);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A new map is built on every call. Each key must match the name ActionScript passes when
        // it invokes a function, and HashMap keeps only the last value put for a repeated key, so
        // every name here must be unique.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put( "isSupported", new IsSupportedFunction() );
        functionMap.put( "version", new VersionFunction() );
        functionMap.put( "implementation", new ImplementationFunction() );
        functionMap.put( "getReference", new GetReferenceFunction() );
        functionMap.put( "getReferenceFromUrl", new GetReferenceFromUrlFunction() );
        functionMap.put( "setMaxDownloadRetryTime", new SetMaxDownloadRetryTimeFunction() );
        functionMap.put( "setMaxOperationRetryTime", new SetMaxOperationRetryTimeFunction() );
        functionMap.put( "setMaxUploadRetryTime", new SetMaxUploadRetryTimeFunction() );
        functionMap.put( "getMaxDownloadRetryTime", new GetMaxDownloadRetryTimeFunction() );
        functionMap.put( "getMaxOperationRetryTime", new GetMaxOperationRetryTimeFunction() );
        functionMap.put( "getMaxUploadRetryTime", new GetMaxUploadRetryTimeFunction() );

        // Per-reference operations share the storageReference_ prefix, which keeps their names
        // apart from the top-level storage calls above.
        functionMap.put("storageReference_dispose", new DisposeFunction());
        functionMap.put("storageReference_child", new ChildFunction());
        functionMap.put("storageReference_delete", new DeleteFunction());
        functionMap.put("storageReference_getBucket", new GetBucketFunction());
        functionMap.put("storageReference_getName", new GetNameFunction());
        functionMap.put("storageReference_getPath", new GetPathFunction());
        functionMap.put("storageReference_getParent", new GetParentFunction());
        functionMap.put("storageReference_getRoot", new GetRootFunction());
        functionMap.put("storageReference_getMetadata", new GetMetadataFunction());
        functionMap.put("storageReference_getDownloadUrl", new GetDownloadUrlFunction());
        functionMap.put("storageReference_putFile", new PutFileFunction());
        functionMap.put("storageReference_putBytes", new PutBytesFunction());
        functionMap.put("storageReference_getFile", new GetFileFunction());
        functionMap.put("storageReference_getBytes", new GetBytesFunction());

        // uploadtask...
        functionMap.put( "uploadTask_dispose", new com.elsarix.extension.firebase.storage.functions.uploadtask.DisposeFunction());
        // Upload and download task functions reuse the same short class names in different
        // packages. That is why the upload dispose entry, whose short name clashes with the
        // imported reference DisposeFunction, is fully qualified, and why the whole download group
        // is written with qualified names.
        functionMap.put( "uploadTask_cancel", new CancelFunction());
        functionMap.put( "uploadTask_pause", new PauseFunction());
        functionMap.put( "uploadTask_resume", new ResumeFunction());
        functionMap.put( "uploadTask_isCanceled", new IsCanceledFunction());
        functionMap.put( "uploadTask_isInProgress", new IsInProgressFunction());
        functionMap.put( "uploadTask_isPaused", new IsPausedFunction());

        // downloadtask..
        functionMap.put("downloadTask_dispose", new com.elsarix.extension.firebase.storage.functions.downloadtask.DisposeFunction());
        functionMap.put("downloadTask_cancel", new com.elsarix.extension.firebase.storage.functions.downloadtask.CancelFunction());
        functionMap.put("downloadTask_pause", new com.elsarix.extension.firebase.storage.functions.downloadtask.PauseFunction());
        functionMap.put("downloadTask_resume", new com.elsarix.extension.firebase.storage.functions.downloadtask.ResumeFunction());
        functionMap.put("downloadTask_isCanceled", new com.elsarix.extension.firebase.storage.functions.downloadtask.IsCanceledFunction());
        functionMap.put("downloadTask_isInProgress", new com.elsarix.extension.firebase.storage.functions.downloadtask.IsInProgressFunction());
        functionMap.put("downloadTask_isPaused", new com.elsarix.extension.firebase.storage.functions.downloadtask.IsPausedFunction());
        functionMap.put("downloadTask_getBytes", new com.elsarix.extension.firebase.storage.functions.downloadtask.GetBytesFunction());

        return functionMap;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // The result reaches the controller only if one has already been created; otherwise it is
        // dropped.
        if (_controller != null)
        {
            _controller.onActivityResult( requestCode, resultCode, data );
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state)
    {
        // Maps each wrapper state onto the controller method with the matching lifecycle name. The
        // null check means no controller is created just to receive a state change.
        if (_controller != null)
        {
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
                // Any state without a case above is ignored.
                default:
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void dispatchEvent(final String code, final String data)
    {
        try
        {
            // Sends the code and data to the ActionScript side as a status event.
            dispatchStatusEventAsync( code, data );
        }
        catch (Exception e)
        {
            // Retry the dispatch later on the main thread
            Handler h = new Handler( Looper.getMainLooper() );
            // The retry goes through StorageExtension.context rather than this instance and calls
            // dispatchEvent again, so a second failure schedules yet another delayed retry.
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    StorageExtension.context.dispatchEvent( code, data );
                }

            };
            // Posting to the main looper with a 500 ms delay runs the retry on the main thread,
            // whichever thread the failed dispatch came from.
            h.postDelayed( r, 500 );
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///
    ///         PRIVATE
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private AndroidActivityWrapper _aaw;


    /**
     * Created on demand by controller() and reset to null by dispose(). Both forwarding callbacks
     * test it before use.
     */
    private StorageController _controller = null;

}
