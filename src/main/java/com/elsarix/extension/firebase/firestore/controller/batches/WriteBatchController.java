/*
 * Holds at most one open WriteBatch. set, update and delete add writes to it, creating it from the
 * default FirebaseFirestore instance when needed. commit detaches the batch and reports the
 * outcome as an event through the extension context. The field is cleared before the commit is
 * sent, so writes made while a commit is still pending start a new batch instead of joining the
 * one in flight.
 */
package com.elsarix.extension.firebase.firestore.controller.batches;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.events.WriteBatchEvent;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.util.List;
import java.util.Map;

/**
 * Gathers writes into one WriteBatch, begun by the first write after a commit, and commits them
 * together.
 */
public class
WriteBatchController
{
    public static final String TAG = WriteBatchController.class.getSimpleName();


    public WriteBatchController( IExtensionContext context )
    {
        _extContext = context;
    }


    /**
     * options is the packet document_set takes: null replaces the document, "mergeFields" merges
     * the listed "fields", any other type merges every field.
     */
    @SuppressWarnings("unchecked")
    public void set( DocumentReference reference, Map<String,Object> data, Map<String,Object> options )
    {
        Logger.d( TAG, "set()" );
        // Example: options {type: "mergeFields", fields: ["a","b"]} writes only fields a and b
        // from data. {type: "merge"}, or any map whose type is not "mergeFields", merges every
        // field in data.
        if ( options == null )
        {
            batch().set( reference, data );
        }
        else
        {
            // "fields" is cast to List<String> without a check. A value that is not a list throws
            // ClassCastException here, before any write is added.
            batch().set( reference, data, "mergeFields".equals( options.get( "type" ) )
                    ? SetOptions.mergeFields( (List<String>)options.get( "fields" ) )
                    : SetOptions.merge() );
        }
    }


    public void update( DocumentReference reference, Map<String,Object> data )
    {
        Logger.d( TAG, "update()" );
        batch().update( reference, data );
    }


    public void delete( DocumentReference reference )
    {
        Logger.d( TAG, "delete()" );
        batch().delete( reference );
    }


    public void commit()
    {
        Logger.d( TAG, "commit()" );
        // batch() runs first, so a commit with no pending writes still commits a new empty batch
        // and fires the success event.
        WriteBatch batch = batch();
        // Because the field is cleared first, the next write begins a fresh batch even if this
        // commit later fails. Failed writes are not kept for a retry.
        _batch = null;
        batch.commit()
        .addOnSuccessListener( new OnSuccessListener<Void>() {
            @Override
            public void onSuccess( Void v )
            {
                // The success event carries no document data; both arguments are null.
                _extContext.dispatchEvent( WriteBatchEvent.SUCCESS, WriteBatchEvent.formatForEvent( null, null ) );
            }
        } )
        .addOnFailureListener( new OnFailureListener() {
            @Override
            public void onFailure( @NonNull Exception e )
            {
                Logger.d( TAG, "commit: onFailure( %s )", e.getMessage() );
                // Failures are reported with code -1 and the exception message, which can be null.
                _extContext.dispatchEvent( WriteBatchEvent.FAILED, WriteBatchEvent.formatForErrorEvent( -1, e.getMessage() ) );
            }
        } );
    }


    private WriteBatch batch()
    {
        if ( _batch == null )
        {
            _batch = FirebaseFirestore.getInstance().batch();
        }
        return _batch;
    }

    //
    //
    // Variables
    //
    //

    private IExtensionContext _extContext;
    /**
     * Null before the first write and again after each commit.
     */
    private WriteBatch _batch;

}
