/*
 * Drives one Firestore transaction that the ActionScript side fills in step by step.
 * runTransaction starts it, and inside the transaction function the Transaction is published in
 * the static currentTransaction, "transaction:apply" is dispatched, and the Firestore thread waits
 * on that object. While it waits, getDocument, setDocument, update and deleteDocument each start
 * an AsyncTask working on currentTransaction; they do nothing when it is null. finish() or abort()
 * sets _shouldAbort and notifies the waiting thread, which then commits or throws ABORTED. The
 * listeners dispatch the outcome and clear currentTransaction.
 */
package com.elsarix.extension.firebase.firestore.controller.transactions;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.events.TransactionEvent;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;

import java.util.Map;

public class
TransactionController
{
    public static final String TAG = TransactionController.class.getSimpleName();


    public TransactionController( IExtensionContext context )
    {
        _extContext = context;
    }


    /**
     * Sets the flag before notifying, so the woken transaction function reads true and throws.
     */
    public void abort()
    {
        Logger.d( TAG, "abort()" );
        if ( currentTransaction != null )
        {
            _shouldAbort = true;
            synchronized ( currentTransaction )
            {
                // notify needs the monitor held; it wakes the thread blocked in transaction.wait()
                // inside runTransaction.
                currentTransaction.notify();
            }
        }
    }


    public void deleteDocument( DocumentReference reference )
    {
        Logger.d( TAG, "deleteDocument()" );
        if ( currentTransaction != null )
        {
            DeleteTask task = new DeleteTask( _extContext, reference );
            task.execute();
        }
    }


    public void finish()
    {
        Logger.d( TAG, "finish()" );
        if ( currentTransaction != null )
        {
            // Clearing the flag lets the woken function return normally so Firestore commits; it
            // also resets an earlier abort.
            _shouldAbort = false;
            synchronized ( currentTransaction )
            {
                currentTransaction.notify();
            }
        }
    }


    public void getDocument( DocumentReference reference )
    {
        Logger.d( TAG, "getDocument()" );
        if ( currentTransaction != null )
        {
            GetDocumentTask task = new GetDocumentTask( _extContext, reference );
            task.execute();
        }
    }


    public void runTransaction()
    {
        Logger.d( TAG, "runTransaction()" );
        // A call while currentTransaction is set returns without starting another transaction.
        if ( currentTransaction != null )
            return;

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.runTransaction( new Transaction.Function<Void>() {
            @Override
            public Void apply( @NonNull Transaction transaction ) throws FirebaseFirestoreException
            {
                Logger.d( TAG, "apply( ... )" );
                currentTransaction = transaction;

                // Block until finish() or abort() notifies the transaction
                synchronized ( transaction )
                {
                    // The event goes out while this thread holds the monitor. A finish() or
                    // abort() reacting to it therefore blocks on synchronized until wait()
                    // releases the lock, so its notify cannot come before the wait.
                    try {
                        _extContext.dispatchEvent( "transaction:apply", "" );
                        transaction.wait();
                    } catch (InterruptedException e) {
                        Errors.handleException( e );
                    }
                }

                // Throwing makes Firestore fail the transaction and run the failure listener;
                // returning null lets it commit.
                if ( _shouldAbort )
                    throw new FirebaseFirestoreException( "Transaction was aborted", FirebaseFirestoreException.Code.ABORTED );

                return null; // No results
            }
        } )
        .addOnSuccessListener( new OnSuccessListener<Void>() {
            @Override
            public void onSuccess( Void v )
            {
                Logger.d( TAG, "onSuccess( ... )" );
                _extContext.dispatchEvent( "transaction:success", "{}" );
                // Clearing the static reference ends the transaction for the task methods and lets
                // runTransaction start a new one.
                currentTransaction = null;
            }
        } )
        .addOnFailureListener( new OnFailureListener() {
            @Override
            public void onFailure( @NonNull Exception e )
            {
                Logger.d( TAG, "onFailure( %s )", e.getMessage() );
                // Every failure is reported with code -1 and the exception's message.
                _extContext.dispatchEvent( "transaction:failed",
                        TransactionEvent.formatForErrorEvent( -1, e.getMessage() ) );
                currentTransaction = null;
            }
        } );
    }


    public void setDocument( DocumentReference reference, Map<String,Object> data, Map<String,Object> options )
    {
        Logger.d( TAG, "setDocument()" );
        if ( currentTransaction != null )
        {
            SetDocumentTask task = new SetDocumentTask( _extContext, reference, data, options );
            task.execute();
        }
    }


    public void update( DocumentReference reference, Map<String,Object> data )
    {
        Logger.d( TAG, "update()" );
        if ( currentTransaction != null )
        {
            UpdateTask task = new UpdateTask( _extContext, reference, data );
            task.execute();
        }
    }

    //
    //
    // Variables
    //
    //


    public static Transaction       currentTransaction;

    private IExtensionContext _extContext;
    private boolean _shouldAbort;

}
