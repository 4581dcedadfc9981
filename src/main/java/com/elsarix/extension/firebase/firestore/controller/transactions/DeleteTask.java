/*
 * AsyncTask that deletes one document through TransactionController.currentTransaction off the
 * main thread, then reports back on the main thread. doInBackground locks the transaction object
 * so that this task and the get and update tasks using it run one at a time. onPostExecute
 * dispatches the completion event.
 */
package com.elsarix.extension.firebase.firestore.controller.transactions;

import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.events.TransactionEvent;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.firebase.firestore.DocumentReference;

/**
 * Background task that deletes one document in the shared transaction and reports the
 * outcome through a "transaction:delete:complete" event.
 */
public class
DeleteTask extends AsyncTask<Void,Void,Boolean>
{
    private static final String TAG = DeleteTask.class.getSimpleName();


    public DeleteTask( IExtensionContext context, DocumentReference reference )
    {
        _extContext = context;
        _reference = reference;
    }


    @Override
    protected Boolean doInBackground( Void... params )
    {
        Logger.d( TAG, "doInBackground" );
        try
        {
            // Locking the shared transaction serialises this delete with the other tasks. If
            // currentTransaction is null, the synchronized statement throws NullPointerException,
            // and the catch turns that into the message.
            synchronized ( TransactionController.currentTransaction )
            {
                TransactionController.currentTransaction.delete( _reference );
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
        // The Boolean result is not sent. Callers tell failure apart from success only by a
        // non-null message.
        _extContext.dispatchEvent( TransactionEvent.DELETE_COMPLETE,
                TransactionEvent.formatForEvent( null, _message ) );
    }

    //
    //
    // Variables
    //
    //

    private IExtensionContext       _extContext;
    private DocumentReference       _reference;

    /**
     * Set only on failure; it stays null when the delete succeeded.
     */
    private String                  _message;

}
