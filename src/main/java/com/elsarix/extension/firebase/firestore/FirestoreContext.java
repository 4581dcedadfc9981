/*
 * Connects the Firestore extension to the AIR runtime. The constructor subscribes this context to
 * the activity wrapper's result and lifecycle callbacks, and dispose unsubscribes it. getFunctions
 * maps ActionScript function names to FREFunction objects, which reach Firestore through a
 * FirestoreController created the first time controller() is called. Callbacks that arrive before
 * that controller exists are dropped. Events go back through dispatchEvent, which falls back to a
 * delayed retry through the static FirestoreExtension.context when the asynchronous dispatch
 * throws.
 */
package com.elsarix.extension.firebase.firestore;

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
import com.elsarix.extension.firebase.firestore.controller.FirestoreController;
import com.elsarix.extension.firebase.firestore.functions.DisableNetworkFunction;
import com.elsarix.extension.firebase.firestore.functions.EnableNetworkFunction;
import com.elsarix.extension.firebase.firestore.functions.GetFirestoreSettingsFunction;
import com.elsarix.extension.firebase.firestore.functions.IsSupportedFunction;
import com.elsarix.extension.firebase.firestore.functions.SetFirestoreSettingsFunction;
import com.elsarix.extension.firebase.firestore.functions.SetLoggingEnabledFunction;
import com.elsarix.extension.firebase.firestore.functions.VersionFunction;
import com.elsarix.extension.firebase.firestore.functions.collection.AddFunction;
import com.elsarix.extension.firebase.firestore.functions.collection.GetParentFunction;
import com.elsarix.extension.firebase.firestore.functions.document.GetFunction;
import com.elsarix.extension.firebase.firestore.functions.transaction.AbortFunction;
import com.elsarix.extension.firebase.firestore.functions.transaction.DeleteDocumentFunction;
import com.elsarix.extension.firebase.firestore.functions.transaction.FinishFunction;
import com.elsarix.extension.firebase.firestore.functions.transaction.GetDocumentFunction;
import com.elsarix.extension.firebase.firestore.functions.transaction.RunTransactionFunction;
import com.elsarix.extension.firebase.firestore.functions.transaction.SetDocumentFunction;
import com.elsarix.extension.firebase.firestore.functions.batch.CommitFunction;
import com.elsarix.extension.firebase.firestore.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * AIR native extension context for Cloud Firestore. It registers with the AIR activity wrapper so
 * that activity results and lifecycle changes reach the FirestoreController, and it exposes the
 * native functions that the ActionScript side calls by name.
 */
public class FirestoreContext
        extends FREContext
        implements
        ActivityResultCallback,
        StateChangeCallback,
        IExtensionContext
{

    public static final String TAG = FirestoreContext.class.getSimpleName();

    /**
     * Starts true. Each function checks it before touching the controller and returns a default
     * value when it is false.
     */
    public boolean initialised = true;


    /**
     * The controller is created on first use.
     */
    public FirestoreController controller()
    {
        if (_controller == null)
        {
            Logger.d(TAG, "creating controller");
            // Built with this context, and the same instance is returned on every later call.
            _controller = new FirestoreController(this);
        }
        return _controller;
    }


    /**
     * Removes this context from both wrapper listener lists, so the wrapper stops calling back into
     * a disposed context.
     */
    @Override
    public void dispose()
    {
        // _aaw is set to null once removal is done, so a second dispose call does nothing.
        // _controller is left as it is.
        if (_aaw != null)
        {
            _aaw.removeActivityResultListener(this);
            _aaw.removeActivityStateChangeListner(this);
            _aaw = null;
        }
    }


    public FirestoreContext()
    {
        // Registering at construction means the wrapper holds this context and calls into it until
        // dispose removes both listeners.
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener(this);
        _aaw.addActivityStateChangeListner(this);
    }


    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A new map and new function objects are built on each call. The prefix before the
        // underscore groups functions by the kind of object they act on: collection, document,
        // query, transaction or batch.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put( "isSupported", new IsSupportedFunction() );
        functionMap.put( "version", new VersionFunction() );
        functionMap.put( "getFirestoreSettings", new GetFirestoreSettingsFunction() );
        functionMap.put( "setFirestoreSettings", new SetFirestoreSettingsFunction() );
        functionMap.put( "enableNetwork", new EnableNetworkFunction() );
        functionMap.put( "disableNetwork", new DisableNetworkFunction() );
        functionMap.put( "setLoggingEnabled", new SetLoggingEnabledFunction() );
        // Simple names repeat across the function packages, so those classes are written with
        // full package names.
        functionMap.put( "collection", new com.elsarix.extension.firebase.firestore.functions.CollectionFunction() );
        // The top-level collection and document functions pass the string in args[0] to the
        // controller and return the identifier string it gives back.
        functionMap.put( "document", new com.elsarix.extension.firebase.firestore.functions.DocumentFunction() );

        functionMap.put( "collection_add", new AddFunction() );
        functionMap.put( "collection_dispose", new com.elsarix.extension.firebase.firestore.functions.collection.DisposeFunction() );
        functionMap.put( "collection_getParent", new GetParentFunction() );
        functionMap.put( "collection_document", new com.elsarix.extension.firebase.firestore.functions.collection.DocumentFunction() );
        functionMap.put( "collection_query", new com.elsarix.extension.firebase.firestore.functions.collection.QueryFunction() );

        functionMap.put( "document_get", new GetFunction() );
        functionMap.put( "document_set", new com.elsarix.extension.firebase.firestore.functions.document.SetFunction() );
        functionMap.put( "document_update", new com.elsarix.extension.firebase.firestore.functions.document.UpdateFunction() );
        functionMap.put( "document_delete", new com.elsarix.extension.firebase.firestore.functions.document.DeleteFunction() );
        functionMap.put( "document_dispose", new com.elsarix.extension.firebase.firestore.functions.document.DisposeFunction() );
        functionMap.put( "document_collection", new com.elsarix.extension.firebase.firestore.functions.document.CollectionFunction() );
        functionMap.put( "document_addEventListener", new com.elsarix.extension.firebase.firestore.functions.document.AddEventListenerFunction() );
        functionMap.put( "document_removeEventListener", new com.elsarix.extension.firebase.firestore.functions.document.RemoveEventListenerFunction() );

        functionMap.put( "query_query", new com.elsarix.extension.firebase.firestore.functions.query.QueryFunction() );
        functionMap.put( "query_addEventListener", new com.elsarix.extension.firebase.firestore.functions.query.AddEventListenerFunction() );
        functionMap.put( "query_removeEventListener", new com.elsarix.extension.firebase.firestore.functions.query.RemoveEventListenerFunction() );

        // The transaction tasks read and write the shared TransactionController.currentTransaction
        // and lock it, so these functions work against a single open transaction.
        functionMap.put( "transaction_runTransaction", new RunTransactionFunction() );
        functionMap.put( "transaction_getDocument", new GetDocumentFunction() );
        functionMap.put( "transaction_setDocument", new SetDocumentFunction() );
        functionMap.put( "transaction_update", new com.elsarix.extension.firebase.firestore.functions.transaction.UpdateFunction() );
        functionMap.put( "transaction_deleteDocument", new DeleteDocumentFunction() );
        functionMap.put( "transaction_finish", new FinishFunction() );
        functionMap.put( "transaction_abort", new AbortFunction() );

        functionMap.put( "batch_set", new com.elsarix.extension.firebase.firestore.functions.batch.SetFunction() );
        functionMap.put( "batch_update", new com.elsarix.extension.firebase.firestore.functions.batch.UpdateFunction() );
        functionMap.put( "batch_delete", new com.elsarix.extension.firebase.firestore.functions.batch.DeleteFunction() );
        functionMap.put( "batch_commit", new CommitFunction() );

        return functionMap;
    }


    /**
     * Configuration changes are ignored and are not forwarded to the controller.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Activity results that arrive before a controller exists are dropped, not queued.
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
            // Each wrapper state calls the controller hook of the same name. Any other state is
            // ignored.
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
        // If dispatchStatusEventAsync throws, the event is posted again on the main thread 500 ms
        // later, through FirestoreExtension.context.
        try
        {
            dispatchStatusEventAsync( code, data );
        }
        catch (Exception e)
        {
            // The retry reads FirestoreExtension.context only when it runs, 500 ms later, so it
            // targets whichever context was created last at that moment. If that dispatch throws
            // again, it posts another retry, so attempts repeat every 500 ms until one succeeds.
            Handler h = new Handler( Looper.getMainLooper() );
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    FirestoreExtension.context.dispatchEvent( code, data );
                }

            };
            h.postDelayed( r, 500 );
        }
    }


    /**
     * Null after dispose, and dispose uses that as its sign that the work is already done.
     */
    private AndroidActivityWrapper _aaw;

    /**
     * Null until controller() first runs. The callbacks test it to decide whether to forward
     * anything.
     */
    private FirestoreController _controller = null;

}
