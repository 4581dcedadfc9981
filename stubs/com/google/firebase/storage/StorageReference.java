// Stand-in for the Firebase Cloud Storage Android SDK (not served): a path in the bucket, and the
// operations on the object there.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.util.concurrent.Callable;

public class StorageReference
{
    private final FirebaseStorage _storage;
    private final String _path;

    StorageReference( FirebaseStorage storage, String path )
    {
        _storage = storage;
        _path = path;
    }

    FirebaseStorage storage()
    {
        return _storage;
    }

    /** The object's path, without the leading slash getPath() shows. */
    String key()
    {
        return _path;
    }

    /**
     * An empty path gives back this same location here, whereas the SDK refuses an empty child
     * name.
     */
    public StorageReference child( String path )
    {
        return new StorageReference( _storage, (_path + "/" + path).replaceAll( "/+", "/" ).replaceAll( "^/|/$", "" ) );
    }

    public StorageReference getParent()
    {
        return _path.isEmpty() ? null : new StorageReference( _storage, _path.substring( 0, Math.max( 0, _path.lastIndexOf( '/' ) ) ) );
    }

    public StorageReference getRoot()
    {
        return _storage.getReference();
    }

    public String getName()
    {
        return _path.substring( _path.lastIndexOf( '/' ) + 1 );
    }

    public String getPath()
    {
        return "/" + _path;
    }

    public String getBucket()
    {
        return _storage.bucket();
    }

    @Override
    public String toString()
    {
        return "gs://" + getBucket() + "/" + _path;
    }

    public Task<StorageMetadata> getMetadata()
    {
        return now( () -> _storage.metadata( _path ) );
    }

    public Task<Uri> getDownloadUrl()
    {
        return now( () -> _storage.downloadUrl( _path ) );
    }

    public Task<Void> delete()
    {
        return now( () -> { _storage.delete( _path ); return null; } );
    }

    public UploadTask putBytes( byte[] bytes )
    {
        return putBytes( bytes, null );
    }

    public UploadTask putBytes( byte[] bytes, StorageMetadata metadata )
    {
        return new UploadTask( this, bytes, null, metadata );
    }

    public UploadTask putFile( Uri file )
    {
        return putFile( file, null );
    }

    public UploadTask putFile( Uri file, StorageMetadata metadata )
    {
        return new UploadTask( this, null, file, metadata );
    }

    public FileDownloadTask getFile( File file )
    {
        return new FileDownloadTask( this, file );
    }

    /** Fails when the object is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes( final long maxDownloadSizeBytes )
    {
        return new StorageTask<byte[]>()
        {
            @Override
            byte[] source() throws StorageException
            {
                byte[] bytes = _storage.bytes( _path );
                if (bytes.length > maxDownloadSizeBytes)
                {
                    throw new StorageException( "The object has " + bytes.length + " bytes, more than the maximum of " + maxDownloadSizeBytes );
                }
                return bytes;
            }

            @Override
            byte[] finish( byte[] bytes )
            {
                return bytes;
            }

            @Override
            byte[] snapshot()
            {
                return null;
            }
        }.start();
    }

    /**
     * The task is already complete on return, while the SDK completes such tasks later on its own
     * threads.
     */
    private static <T> Task<T> now( Callable<T> operation )
    {
        TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        try
        {
            source.setResult( operation.call() );
        }
        catch (Exception e)
        {
            source.setException( e );
        }
        return source.getTask();
    }
}
