/*
 * AsyncTask that applies one field update to TransactionController.currentTransaction off the main
 * thread, then reports on the main thread. It locks the transaction object, so it runs one at a
 * time with the get and delete tasks on the same transaction.
 */
package com.elsarix.extension.firebase.firestore.controller.transactions;

import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.events.TransactionEvent;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.firebase.firestore.DocumentReference;

import java.util.Map;

/**
 * Background task that applies one update to the shared transaction and reports the
 * outcome through a "transaction:update:complete" event.
 */
public class
UpdateTask extends AsyncTask<Void,Void,Boolean>
{
    private static final String TAG = UpdateTask.class.getSimpleName();


    public UpdateTask( IExtensionContext context, DocumentReference reference, Map<String,Object> data )
    {
        _extContext = context;
        _reference = reference;
        _data = data;
    }


    @Override
    protected Boolean doInBackground( Void... params )
    {
        Logger.d( TAG, "doInBackground" );
        try
        {
            // Locking the shared transaction serialises this update with the other tasks. A null
            // currentTransaction throws NullPointerException here, which the catch reports as the
            // message.
            synchronized ( TransactionController.currentTransaction )
            {
                // _data is passed to the transaction's update without any change. Any exception
                // update throws, such as one for unusable data, becomes the event's message.
                TransactionController.currentTransaction.update( _reference, _data );
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            _message = e.getMessage();
            return false;
        }
    }


    @Override
    protected void onPostExecute( Boolean result )
    {
        Logger.d( TAG, "onPostExecute" );
        // The Boolean result is not sent. A null message is what marks success, and the payload
        // has no snapshot.
        _extContext.dispatchEvent( TransactionEvent.UPDATE_COMPLETE,
                TransactionEvent.formatForEvent( null, _message ) );
    }

    //
    //
    // Variables
    //
    //

    private IExtensionContext       _extContext;
    private DocumentReference       _reference;
    private Map<String,Object>      _data;

    /**
     * Set only on failure.
     */
    private String                  _message;

}
