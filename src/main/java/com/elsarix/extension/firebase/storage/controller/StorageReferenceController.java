/*
 * Wraps one Firebase Storage reference and turns its asynchronous calls into events sent through
 * the extension context, each tagged with this controller's identifier. Metadata, delete and
 * download-URL calls report only through success or error events. Byte and file transfers instead
 * return a fresh UUID string. That string keys a task controller held in one of two maps, so
 * callers can later look the task up or dispose it. dispose clears the context, identifier and
 * reference; after that, listeners still pending drop or swallow their results, and new calls
 * either throw or return their failure value.
 */
package com.elsarix.extension.firebase.storage.controller;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.storage.events.StorageReferenceEvent;
import com.elsarix.extension.firebase.storage.utils.Errors;
import com.elsarix.extension.firebase.storage.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class StorageReferenceController
{
    public static final String TAG = StorageReferenceController.class.getSimpleName();


    public StorageReferenceController( String identifier, IExtensionContext extContext, StorageReference reference )
    {
        _identifier = identifier;
        _extContext = extContext;
        _reference = reference;
        // Uploads and downloads are kept in separate maps, and each id is only looked up in the
        // map of its own kind.
        _uploadTasks = new HashMap<>();
        _downloadTasks = new HashMap<>();
    }



    /**
     * Clears only the three shared fields. Registered transfer tasks stay in their maps and are
     * not disposed here. Pending metadata and delete listeners then see the null context and
     * return without dispatching.
     */
    public void dispose()
    {
        _identifier = null;
        _extContext = null;
        _reference = null;
    }



    public StorageReference getReference()
    {
        return _reference;
    }



    //
    //      Operations
    //


    public boolean getDownloadUrl()
    {
        // Returns true as soon as the listener is attached, not when the URL arrives; the URL or
        // error comes later as an event. After dispose the null reference throws, the catch below
        // prints it, and the method returns false.
        Logger.d( TAG, "[%s]:getDownloadUrl()", _identifier );
        try
        {
            _reference.getDownloadUrl().addOnCompleteListener( new OnCompleteListener<Uri>()
            {
                @Override
                public void onComplete( @NonNull Task<Uri> task )
                {
                    Logger.d( TAG, "[%s]:getDownloadUrl(): complete: success=%s",
                            _identifier, task.isSuccessful() ? "true" : "false" );
                    // This try also covers a result arriving after dispose: the null context
                    // throws here and is only printed, so no event is sent.
                    try
                    {
                        if (task.isSuccessful())
                        {
                            // The Uri result is sent in its string form.
                            String url = task.getResult().toString();
                            _extContext.dispatchEvent(
                                    "storagereference:getDownloadUrl:success",
                                    StorageReferenceEvent.formatUrlForEvent( _identifier, url )
                            );
                        }
                        else
                        {
                            _extContext.dispatchEvent(
                                    "storagereference:getDownloadUrl:error",
                                    StorageReferenceEvent.formatForErrorEvent(
                                            _identifier,
                                            task.getException().getMessage() )
                            );
                        }
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            } );
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Unlike getDownloadUrl there is no try here, so a call after dispose throws from the null
     * reference straight to the caller. Results arriving after dispose are dropped by the null
     * check in each listener.
     */
    public void getMetadata()
    {
        Logger.d( TAG, "[%s]:getMetadata()", _identifier );
        _reference.getMetadata().addOnSuccessListener( new OnSuccessListener<StorageMetadata>()
                {
                    @Override
                    public void onSuccess( StorageMetadata storageMetadata )
                    {
                        if (_extContext == null) return;
                        Logger.d( TAG, "[%s]:getMetadata(): onSuccess()", _identifier );
                        _extContext.dispatchEvent(
                                "storagereference:getMetadata:success",
                                StorageReferenceEvent.formatMetadataForEvent( _identifier, storageMetadata )
                        );
                    }
                } )
                .addOnFailureListener( new OnFailureListener()
                {
                    @Override
                    public void onFailure( @NonNull Exception e )
                    {
                        // Uh-oh, an error occurred!
                        if (_extContext == null) return;
                        Logger.d( TAG, "[%s]:getMetadata(): onFailure( %s )", _identifier, e.getMessage() );
                        _extContext.dispatchEvent(
                                "storagereference:getMetadata:error",
                                StorageReferenceEvent.formatForErrorEvent( _identifier, e.getMessage() )
                        );
                    }
                } );
    }



    /**
     * Follows the same pattern as getMetadata, but the success event carries only the identifier.
     */
    public void delete()
    {
        Logger.d( TAG, "[%s]:delete()", _identifier );
        _reference.delete().addOnSuccessListener( new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess( Void aVoid )
                    {
                        // File deleted successfully
                        if (_extContext == null) return;
                        Logger.d( TAG, "[%s]:delete(): onSuccess()", _identifier );
                        _extContext.dispatchEvent(
                                "storagereference:delete:success",
                                StorageReferenceEvent.formatForEvent( _identifier ) );
                    }
                } )
                .addOnFailureListener( new OnFailureListener()
                {
                    @Override
                    public void onFailure( @NonNull Exception e )
                    {
                        // Uh-oh, an error occurred!
                        if (_extContext == null) return;
                        Logger.d( TAG, "[%s]:delete(): onFailure( %s )", _identifier, e.getMessage() );
                        _extContext.dispatchEvent(
                                "storagereference:delete:error",
                                StorageReferenceEvent.formatForErrorEvent( _identifier, e.getMessage() ) );
                    }
                } );
    }



    /**
     * Returns a random UUID that keys the new task in the download map. If starting the download
     * throws, for example on a null reference after dispose, it returns an empty string instead.
     * The int limit is widened to the long that the Storage API takes.
     */
    public String getBytes( int maxDownloadSizeBytes )
    {
        Logger.d( TAG, "getBytes( %d )", maxDownloadSizeBytes );
        try
        {
            Task<byte[]> task = _reference.getBytes( maxDownloadSizeBytes );

            String taskId = UUID.randomUUID().toString();
            BytesDownloadTaskController controller = new BytesDownloadTaskController( _extContext, task, taskId );
            _downloadTasks.put( taskId, controller );

            return taskId;
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }

        return "";
    }



    /**
     * Downloads into a local path and returns a UUID for the task. The task goes into the same
     * download map as getBytes uses, but wrapped in a different controller type.
     */
    public String getFile( String path )
    {
        Logger.d( TAG, "getFile( %s )", path );
        try
        {
            //  Create the local file
            File file;
            file = new File( path );
            // The boolean result is ignored, so an existing file is reused as the target. An
            // IOException, such as a missing parent directory, lands in the catch and the method
            // returns an empty string.
            file.createNewFile();

            //  Write the file
            FileDownloadTask task = _reference.getFile( file );

            //	Register a CompleteListener on this task and dispatch a complete event.
            String taskId = UUID.randomUUID().toString();
            DownloadTaskController controller = new DownloadTaskController( _extContext, task, taskId );
            _downloadTasks.put( taskId, controller );

            return taskId;
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }

        return "";
    }



    /**
     * bytes must not be null: its length is read by the log call before the try, so null throws to
     * the caller instead of returning an empty string.
     */
    public String putBytes( byte[] bytes, StorageMetadata metadata )
    {
        Logger.d( TAG, "[%s]:putBytes( [%d], ... )", _identifier, bytes.length );
        try
        {
            UploadTask task;
            // Null metadata selects the overload that takes no metadata.
            if (metadata != null) {
                task = _reference.putBytes( bytes, metadata );
            } else {
                task = _reference.putBytes( bytes );
            }

            String taskId = UUID.randomUUID().toString();
            UploadTaskController controller = new UploadTaskController( _extContext, task, taskId );
            _uploadTasks.put( taskId, controller );

            return taskId;
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }

        return "";
    }



    /**
     * Takes a Uri string rather than a plain path. Any exception from parsing it or starting the
     * upload makes the method return an empty string.
     */
    public String putFile( String uri, StorageMetadata metadata )
    {
        Logger.d( TAG, "[%s]:putFile( %s, ... )", _identifier, uri );
        try
        {
            //  Parse the local file uri
            Uri fileUri;
            fileUri = Uri.parse( uri );

            //  Upload the file
            UploadTask task;
            if (metadata != null) {
                task = _reference.putFile( fileUri, metadata );
            } else {
                task = _reference.putFile( fileUri );
            }

            //	Register a CompleteListener on this task and dispatch a complete event.
            String taskId = UUID.randomUUID().toString();
            UploadTaskController controller = new UploadTaskController( _extContext, task, taskId );
            _uploadTasks.put( taskId, controller );

            return taskId;
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }

        return "";
    }



    //
    //      Download tasks
    //


    public TaskController getDownloadTaskByIdentifier( String identifier )
    {
        Logger.d( TAG, "[%s]:getDownloadTaskByIdentifier( %s )", _identifier, identifier );
        // Returns null for an unknown id, including upload ids, which live in the other map.
        return _downloadTasks.get( identifier );
    }


    /**
     * An unknown id does nothing; unlike the upload variant, no result is reported.
     */
    public void disposeDownloadTaskByIdentifier( String identifier )
    {
        Logger.d( TAG, "[%s]:disposeDownloadTaskByIdentifier( %s )", _identifier, identifier );
        TaskController task = getDownloadTaskByIdentifier( identifier );
        if (task != null)
        {
            // The task is disposed first and then removed, so afterwards the id resolves to null.
            task.dispose();
            _downloadTasks.remove( identifier );
        }
    }




    //
    //      Upload tasks
    //


    public UploadTaskController getUploadTaskByIdentifier( String identifier )
    {
        Logger.d( TAG, "[%s]:getUploadTaskByIdentifier( %s )", _identifier, identifier );
        // Returns null for any id not in the upload map.
        return _uploadTasks.get( identifier );
    }


    /**
     * Returns true only if the id was registered and its controller was disposed and removed. A
     * second call with the same id returns false.
     */
    public boolean disposeUploadTaskByIdentifier( String identifier )
    {
        Logger.d( TAG, "[%s]:disposeUploadTaskByIdentifier( %s )", _identifier, identifier );
        UploadTaskController task = getUploadTaskByIdentifier( identifier );
        if (task != null)
        {
            task.dispose();
            _uploadTasks.remove( identifier );
            return true;
        }
        return false;
    }




    //
    //      Variables
    //

    protected IExtensionContext _extContext;
    protected String _identifier;
    private StorageReference _reference;

    /**
     * Keyed by the UUID strings that putBytes and putFile return.
     */
    private HashMap<String, UploadTaskController> _uploadTasks;
    /**
     * Holds both byte and file download controllers under the TaskController type, keyed by the
     * UUIDs from getBytes and getFile.
     */
    private HashMap<String, TaskController> _downloadTasks;
}
