/*
 * AsyncTask that reads one document through TransactionController.currentTransaction off the main
 * thread, then sends the snapshot or an error message on the main thread. The read takes the
 * transaction object's lock, so it never overlaps the delete or update tasks working on the same
 * transaction.
 */
package com.elsarix.extension.firebase.firestore.controller.transactions;

import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.events.TransactionEvent;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

/**
 * Background task that reads one document in the shared transaction and reports the
 * outcome through a "transaction:get:complete" event.
 */
public class
GetDocumentTask extends AsyncTask<Void,Void,Boolean>
{
    private static final String TAG = GetDocumentTask.class.getSimpleName();


    public GetDocumentTask( IExtensionContext context, DocumentReference reference )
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
            // A null currentTransaction makes this synchronized statement throw
            // NullPointerException, which ends in the catch with that exception's message.
            synchronized ( TransactionController.currentTransaction )
            {
                // _snapshot stays null if get throws, so the event then carries only the message.
                _snapshot = TransactionController.currentTransaction.get( _reference );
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
        // Runs on the main thread. The Boolean result is ignored, and the payload is built from
        // whichever of _snapshot and _message was set.
        _extContext.dispatchEvent( TransactionEvent.GET_COMPLETE,
                TransactionEvent.formatForEvent( _snapshot, _message ) );
    }

    //
    //
    // Variables
    //
    //

    private IExtensionContext       _extContext;
    private DocumentReference       _reference;
    private DocumentSnapshot        _snapshot;

    /**
     * Set only on failure, so a successful read sends a null message.
     */
    private String                  _message;

}
