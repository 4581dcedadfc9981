// Stand-in for the Firebase Cloud Storage Android SDK (not served): an upload of bytes, or of the
// local file a Uri names, to the object of a reference.
package com.google.firebase.storage;

import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot>
{
    private final StorageReference _reference;
    private final byte[] _bytes;
    private final Uri _file;
    private final StorageMetadata _metadata;
    private final Uri _session;
    private StorageMetadata _stored;

    UploadTask( StorageReference reference, byte[] bytes, Uri file, StorageMetadata metadata )
    {
        _reference = reference;
        _bytes = bytes;
        _file = file;
        _metadata = metadata;
        // The session Uri is built locally with a random upload_id, unlike Firebase, where the
        // storage service issues it.
        _session = Uri.parse( reference.toString() ).buildUpon().appendQueryParameter( "upload_id", UUID.randomUUID().toString() ).build();
        start();
    }

    @Override
    byte[] source() throws Exception
    {
        // Reads the whole file at once, unlike Firebase, which uploads it in chunks.
        return _bytes != null ? _bytes : Files.readAllBytes( Paths.get( _file.getPath() ) );
    }

    @Override
    TaskSnapshot finish( byte[] bytes ) throws Exception
    {
        _stored = _reference.storage().store( _reference.key(), bytes, _metadata );
        return snapshot();
    }

    @Override
    TaskSnapshot snapshot()
    {
        return new TaskSnapshot();
    }

    /** The task's state when it was taken. */
    public class TaskSnapshot
    {
        private final long _moved = _transferred, _count = _total;
        private final Exception _error = getException();
        private final StorageMetadata _metadata = _stored;

        public long getBytesTransferred() { return _moved; }
        public long getTotalByteCount() { return _count; }
        public Exception getError() { return _error; }
        public StorageMetadata getMetadata() { return _metadata; }
        public Uri getUploadSessionUri() { return _session; }
    }
}
