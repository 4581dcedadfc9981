/*
 * Wraps a Firebase FileDownloadTask, forwarding TaskController commands to it and turning its five
 * listener callbacks into downloadtask:complete, success, progress, paused and error events tagged
 * with an identifier. The constructor registers this object for all five callbacks, and dispose()
 * removes the same five before dropping the context and the task. After dispose(), the control and
 * query methods see a null task and return false.
 */
package com.elsarix.extension.firebase.storage.controller;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.storage.events.DownloadTaskEvent;
import com.elsarix.extension.firebase.storage.utils.Errors;
import com.elsarix.extension.firebase.storage.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;

public class DownloadTaskController
        implements
        TaskController,
        OnCompleteListener<FileDownloadTask.TaskSnapshot>,
        OnFailureListener,
        OnSuccessListener<FileDownloadTask.TaskSnapshot>,
        OnPausedListener<FileDownloadTask.TaskSnapshot>,
        OnProgressListener<FileDownloadTask.TaskSnapshot>
{
    public static final String TAG = DownloadTaskController.class.getSimpleName();


    /**
     * Registration happens in the constructor, so the task keeps calling this controller until
     * dispose() detaches it.
     */
    public DownloadTaskController( IExtensionContext extContext, FileDownloadTask task, String identifier )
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


    public FileDownloadTask getTask()
    {
        return _task;
    }


    /**
     * A file download writes to a local file rather than to memory, so this always returns an
     * empty array and never null; callers get no downloaded data from it.
     */
    public byte[] getBytes()
    {
        return new byte[0];
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     *  TaskController
     */

    @Override
    public boolean cancel()
    {
        // Each control and query method below passes the task's own boolean answer straight
        // through, and falls back to false once dispose() has nulled the task.
        if (_task != null)
            return _task.cancel();
        return false;
    }


    @Override
    public void dispose()
    {
        // The five removals mirror the five additions in the constructor. Leaving one out would
        // keep that callback firing after _extContext is nulled below.
        _task.removeOnCompleteListener( this );
        _task.removeOnSuccessListener( this );
        _task.removeOnProgressListener( this );
        _task.removeOnPausedListener( this );
        _task.removeOnFailureListener( this );

        _extContext = null;
        _task = null;
    }


    @Override
    public boolean isCanceled()
    {
        if (_task != null)
            return _task.isCanceled();
        return false;
    }


    @Override
    public boolean isInProgress()
    {
        if (_task != null)
            return _task.isInProgress();
        return false;
    }


    @Override
    public boolean isPaused()
    {
        if (_task != null)
            return _task.isPaused();
        return false;
    }


    @Override
    public boolean pause()
    {
        if (_task != null)
            return _task.pause();
        return false;
    }


    @Override
    public boolean resume()
    {
        if (_task != null)
            return _task.resume();
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onComplete( @NonNull Task<FileDownloadTask.TaskSnapshot> task )
    {
        Logger.d(TAG, "[%s]:onComplete( %s )", _identifier, "");
        
        FileDownloadTask.TaskSnapshot snapshot = null;
        try
        {
            // getResult() throws when the task failed or was canceled. The exception goes to
            // Errors.handleException and snapshot stays null, so the complete event is still sent,
            // carrying a null snapshot.
            snapshot = task.getResult();
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        _extContext.dispatchEvent( "downloadtask:complete", DownloadTaskEvent.formatSnapshotForEvent( _identifier, snapshot ));
    }

    /**
     * Success, progress and paused all pass the snapshot through the same formatter; only the
     * event code tells them apart.
     */
    @Override
    public void onSuccess( FileDownloadTask.TaskSnapshot snapshot )
    {
        Logger.d(TAG, "[%s]:onSuccess( %s )", _identifier, "");

        _extContext.dispatchEvent( "downloadtask:success", DownloadTaskEvent.formatSnapshotForEvent( _identifier, snapshot ));
    }

    /**
     * Called repeatedly as bytes arrive, so one download can dispatch many progress events.
     */
    @Override
    public void onProgress( FileDownloadTask.TaskSnapshot snapshot )
    {
        Logger.d(TAG, "[%s]:onProgress( %s )", _identifier, "");

        _extContext.dispatchEvent( "downloadtask:progress", DownloadTaskEvent.formatSnapshotForEvent( _identifier, snapshot ));
    }

    @Override
    public void onPaused( FileDownloadTask.TaskSnapshot snapshot )
    {
        Logger.d(TAG, "[%s]:onPaused( %s )", _identifier, "");

        _extContext.dispatchEvent( "downloadtask:paused", DownloadTaskEvent.formatSnapshotForEvent( _identifier, snapshot ));
    }


    @Override
    public void onFailure( @NonNull Exception e)
    {
        Logger.d(TAG, "[%s]:onFailure( %s )", _identifier, e.getMessage());
        // The error event carries only the identifier and the exception's message, not the
        // exception itself.
        _extContext.dispatchEvent( "downloadtask:error", DownloadTaskEvent.formatErrorForEvent( _identifier, e.getMessage() ));
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private IExtensionContext           _extContext;
    private String                      _identifier;
    private FileDownloadTask            _task;

}
