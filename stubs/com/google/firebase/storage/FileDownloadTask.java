// Stand-in for the Firebase Cloud Storage Android SDK (not served): a download of a reference's
// object into a local file.
package com.google.firebase.storage;

import java.io.File;
import java.nio.file.Files;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot>
{
    private final StorageReference _reference;
    private final File _file;

    FileDownloadTask( StorageReference reference, File file )
    {
        _reference = reference;
        _file = file;
        start();
    }

    @Override
    byte[] source() throws Exception
    {
        return _reference.storage().bytes( _reference.key() );
    }

    @Override
    TaskSnapshot finish( byte[] bytes ) throws Exception
    {
        // The file is written only once every byte has moved, while the SDK writes it as the
        // download goes.
        Files.write( _file.toPath(), bytes );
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

        public long getBytesTransferred() { return _moved; }
        public long getTotalByteCount() { return _count; }
        public Exception getError() { return _error; }
    }
}
