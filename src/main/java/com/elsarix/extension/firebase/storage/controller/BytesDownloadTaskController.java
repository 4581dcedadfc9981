/*
 * Wraps a Firebase Task that downloads into a byte array and turns its callbacks into extension
 * events tagged with an identifier. The constructor attaches this object as complete, success and
 * failure listener. onSuccess stores the bytes for getBytes() and sends downloadtask:success,
 * onFailure sends downloadtask:error, and onComplete sends downloadtask:complete with either the
 * bytes or an error message. The TaskController control and query methods only log and return
 * false, and dispose() drops the context so later callbacks return early.
 */
package com.elsarix.extension.firebase.storage.controller;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.storage.events.DownloadTaskEvent;
import com.elsarix.extension.firebase.storage.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class BytesDownloadTaskController
        implements
        TaskController,
        OnCompleteListener<byte[]>,
        OnFailureListener,
        OnSuccessListener<byte[]>
{
    public static final String TAG = BytesDownloadTaskController.class.getSimpleName();


    /**
     * Listeners are attached right away, so events flow as soon as the task reports. The
     * identifier is copied into every event this object dispatches.
     */
    public BytesDownloadTaskController(IExtensionContext extContext, Task<byte[]> task, String identifier )
    {
        _extContext = extContext;
        _identifier = identifier;

        _task = task;
        _task.addOnCompleteListener( this );
        _task.addOnSuccessListener( this );
        _task.addOnFailureListener( this );

        _bytes = null;
    }


    /**
     * Returns null until onSuccess has run, and null again after dispose().
     */
    public byte[] getBytes()
    {
        return _bytes;
    }


    public Task<byte[]> getTask()
    {
        return _task;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     *  TaskController
     */

    @Override
    public boolean cancel()
    {
        // A plain Task has no cancel, pause or resume. This method and the other TaskController
        // methods below therefore only log the call and report false, whatever state the task is
        // in.
        Logger.d(TAG, "[%s]:cancel()", _identifier);

        return false;
    }


    @Override
    public void dispose()
    {
        Logger.d(TAG, "[%s]:dispose()", _identifier);

        // A Task<byte[]> cannot remove its listeners, so the callbacks do nothing once _extContext is null.
        _extContext = null;
        // Releasing the task and bytes makes getTask() and getBytes() return null from here on.
        _task = null;
        _bytes = null;
    }


    @Override
    public boolean isCanceled()
    {
        Logger.d(TAG, "[%s]:isCanceled()", _identifier);
        return false;
    }


    @Override
    public boolean isInProgress()
    {
        Logger.d(TAG, "[%s]:isInProgress()", _identifier);
        return false;
    }


    @Override
    public boolean isPaused()
    {
        Logger.d(TAG, "[%s]:isPaused()", _identifier);
        return false;
    }


    @Override
    public boolean pause()
    {
        Logger.d(TAG, "[%s]:pause()", _identifier);
        return false;
    }


    @Override
    public boolean resume()
    {
        Logger.d(TAG, "[%s]:resume()", _identifier);
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onComplete( @NonNull Task<byte[]> task )
    {
        if (_extContext == null) return;
        Logger.d(TAG, "[%s]:onComplete( %s )", _identifier, "");
        // Task.getResult() throws when the task failed or was canceled. The catch turns that into
        // an error payload, so downloadtask:complete is sent for both outcomes, in addition to the
        // separate success or error event.
        try
        {
            _extContext.dispatchEvent( "downloadtask:complete", DownloadTaskEvent.formatByteArrayForEvent( _identifier, task.getResult() ));
        }
        catch (Exception e)
        {
            _extContext.dispatchEvent( "downloadtask:complete", DownloadTaskEvent.formatErrorForEvent( _identifier, e.getMessage() ));
        }
    }

    @Override
    public void onSuccess(byte[] bytes)
    {
        if (_extContext == null) return;
        Logger.d(TAG, "[%s]:onSuccess( %s )", _identifier, "");
        // The bytes are stored before the event is sent, so a getBytes() call made in response to
        // downloadtask:success already sees them.
        _bytes = bytes;
        _extContext.dispatchEvent( "downloadtask:success", DownloadTaskEvent.formatByteArrayForEvent( _identifier, bytes ));
    }

    @Override
    public void onFailure( @NonNull Exception e)
    {
        if (_extContext == null) return;
        Logger.d(TAG, "[%s]:onFailure( %s )", _identifier, e.getMessage());
        _extContext.dispatchEvent( "downloadtask:error", DownloadTaskEvent.formatErrorForEvent( _identifier, e.getMessage() ));
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private IExtensionContext           _extContext;
    private String                      _identifier;
    private Task<byte[]>                _task;

    private byte[]                      _bytes;

}
