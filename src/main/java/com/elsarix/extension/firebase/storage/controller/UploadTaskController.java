/*
 * Attaches itself to one upload task as its complete, success, progress, paused and failure
 * listener, and forwards each callback as an event through the extension context, tagged with the
 * task's identifier. The control methods pass straight through to the task and return false once
 * dispose has cleared it. dispose detaches all five listeners before clearing the context, which
 * matters because no callback checks the context for null.
 */
package com.elsarix.extension.firebase.storage.controller;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.storage.events.UploadTaskEvent;
import com.elsarix.extension.firebase.storage.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;

public class UploadTaskController
        implements OnCompleteListener<UploadTask.TaskSnapshot>,
                   OnSuccessListener<UploadTask.TaskSnapshot>,
                   OnPausedListener<UploadTask.TaskSnapshot>,
                   OnProgressListener<UploadTask.TaskSnapshot>,
                   OnFailureListener
{
    public static final String TAG = UploadTaskController.class.getSimpleName();


    /**
     * Listeners are attached here, so the controller reports events from the moment it exists.
     * Whoever holds it only needs it to control or dispose the task.
     */
    public UploadTaskController( IExtensionContext extContext, UploadTask task, String identifier )
    {
        _extContext = extContext;
        _identifier = identifier;
        _task = task;

        _task.addOnCompleteListener( this );
        _task.addOnSuccessListener( this );
        _task.addOnProgressListener( this );
        _task.addOnPausedListener( this );
        _task.addOnFailureListener( this );
    }



    /**
     * Call this once only: a second call dereferences the already cleared task and throws.
     */
    public void dispose()
    {
        _task.removeOnCompleteListener( this );
        _task.removeOnSuccessListener( this );
        _task.removeOnProgressListener( this );
        _task.removeOnPausedListener( this );
        _task.removeOnFailureListener( this );

        _extContext = null;
        _task = null;
    }


    ////////////////////////////////////////////////////////////////////////
    //
    //  TASK STATE / CONTROL
    //
    /////////////////////////////////////////////////////////////////////////

    public boolean cancel()
    {
        // Each control method returns the task's own boolean, and returns false rather than
        // throwing once dispose has cleared the task.
        if ( _task != null ) return _task.cancel();
        return false;
    }



    public boolean isCanceled()
    {
        if ( _task != null ) return _task.isCanceled();
        return false;
    }



    public boolean isInProgress()
    {
        if ( _task != null ) return _task.isInProgress();
        return false;
    }



    public boolean isPaused()
    {
        if ( _task != null ) return _task.isPaused();
        return false;
    }



    public boolean pause()
    {
        if ( _task != null ) return _task.pause();
        return false;
    }



    public boolean resume()
    {
        if ( _task != null ) return _task.resume();
        return false;
    }



    ////////////////////////////////////////////////////////////////////////
    //
    //  TASK CALLBACKS
    //
    /////////////////////////////////////////////////////////////////////////


    @Override
    public void onComplete( @NonNull Task<UploadTask.TaskSnapshot> task )
    {
        Logger.d( TAG, "[%s]:onComplete( %s )", _identifier, "" );

        UploadTask.TaskSnapshot result = null;
        // getResult throws when the task failed or was canceled. The exception is swallowed and
        // the complete event is sent with a null snapshot, so a failed upload yields both an error
        // event and a complete event.
        try { result = task.getResult(); } catch (Exception e) { }

        _extContext.dispatchEvent(
                "uploadtask:complete",
                UploadTaskEvent.formatSnapshotForEvent( _identifier, result ) );
    }



    @Override
    public void onPaused( UploadTask.TaskSnapshot taskSnapshot )
    {
        Logger.d( TAG, "[%s]:onPaused( %s )", _identifier, "" );

        _extContext.dispatchEvent(
                "uploadtask:paused",
                UploadTaskEvent.formatSnapshotForEvent( _identifier, taskSnapshot ) );
    }



    @Override
    public void onProgress( UploadTask.TaskSnapshot taskSnapshot )
    {
        Logger.d( TAG, "[%s]:onProgress( %s )", _identifier, "" );

        // Progress and paused events pass on the snapshot exactly as the task delivers it.
        _extContext.dispatchEvent(
                "uploadtask:progress",
                UploadTaskEvent.formatSnapshotForEvent( _identifier, taskSnapshot ) );
    }



    @Override
    public void onSuccess( UploadTask.TaskSnapshot taskSnapshot )
    {
        Logger.d( TAG, "[%s]:onSuccess( %s )", _identifier, "" );

        _extContext.dispatchEvent(
                "uploadtask:success",
                UploadTaskEvent.formatSnapshotForEvent( _identifier, taskSnapshot ) );
    }



    @Override
    public void onFailure( @NonNull Exception e )
    {
        Logger.d( TAG, "[%s]:onFailure( %s )", _identifier, e.getMessage() );

        // The error event carries only the exception message, not a snapshot.
        _extContext.dispatchEvent(
                "uploadtask:error",
                UploadTaskEvent.formatErrorForEvent( _identifier, e.getMessage() ) );
    }



    ////////////////////////////////////////////////////////////////////////
    //
    //  VARIABLES
    //
    /////////////////////////////////////////////////////////////////////////

    /** Storage Task */
    private UploadTask _task;
    private IExtensionContext _extContext;
    /**
     * The UUID this controller is stored under in the upload map, passed along with every event.
     */
    private String _identifier;

}
