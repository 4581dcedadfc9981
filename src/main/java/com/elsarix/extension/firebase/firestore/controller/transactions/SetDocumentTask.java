/*
 * Writes one document into the Firestore transaction held in
 * TransactionController.currentTransaction, doing the write on an AsyncTask background thread and
 * then reporting with a "transaction:set:complete" event. The constructor only stores its inputs.
 * doInBackground writes while holding the shared transaction's monitor, and onPostExecute
 * dispatches the event on the main thread afterwards.
 */
package com.elsarix.extension.firebase.firestore.controller.transactions;

import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.events.TransactionEvent;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.SetOptions;

import java.util.List;
import java.util.Map;

public class
SetDocumentTask extends AsyncTask<Void,Void,Boolean>
{
    private static final String TAG = SetDocumentTask.class.getSimpleName();


    public SetDocumentTask( IExtensionContext context, DocumentReference reference, Map<String,Object> data, Map<String,Object> options )
    {
        _extContext = context;
        _reference = reference;
        _data = data;
        _optionsData = options;
    }


    @Override
    protected Boolean doInBackground( Void... params )
    {
        Logger.d( TAG, "doInBackground" );
        try
        {
            // If currentTransaction is null here, synchronized throws NullPointerException, which
            // the catch turns into a false result carrying that message.
            synchronized ( TransactionController.currentTransaction )
            {
                if ( _optionsData == null )
                {
                    TransactionController.currentTransaction.set( _reference, _data );
                }
                else
                {
                    SetOptions options;
                    // A null options map gives a plain overwrite. A "type" of "mergeFields" merges
                    // only the listed fields, and any other type merges every supplied field. A
                    // missing "type" casts to null, so equals throws and the catch handles it.
                    if ( ((String)_optionsData.get( "type" )).equals( "mergeFields" ) )
                    {
                        options = SetOptions.mergeFields( (List<String>)_optionsData.get( "fields" ) );
                    }
                    else
                    {
                        options = SetOptions.merge();
                    }
                    TransactionController.currentTransaction.set( _reference, _data, options );
                }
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
        // The event is sent whether the write succeeded or not; _message stays null unless
        // doInBackground caught an exception.
        _extContext.dispatchEvent( "transaction:set:complete",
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
    private Map<String,Object>      _optionsData;

    private String                  _message;

}
