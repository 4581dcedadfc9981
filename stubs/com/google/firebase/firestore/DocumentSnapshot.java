// Stand-in for Cloud Firestore (Firebase Android SDK, not served): a document's data at one moment (null data: no document).
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot
{
    private final DocumentReference _reference;
    private final Map<String, Object> _data;

    DocumentSnapshot( DocumentReference reference, Map<String, Object> data )
    {
        _reference = reference;
        _data = data;
    }

    public String getId()
    {
        return _reference.getId();
    }

    public DocumentReference getReference()
    {
        return _reference;
    }

    public boolean exists()
    {
        return _data != null;
    }

    public Map<String, Object> getData()
    {
        return Fields.copy( _data );
    }

    Object get( String field )
    {
        return _data == null ? Fields.MISSING : Fields.get( _data, field );
    }

    @Override
    public boolean equals( Object o )
    {
        // Only path and data are compared, while the library's equality also compares the
        // snapshot's metadata.
        return o instanceof DocumentSnapshot && getReference().getPath().equals( ((DocumentSnapshot)o).getReference().getPath() )
                && Objects.equals( _data, ((DocumentSnapshot)o)._data );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( _reference.getPath(), _data );
    }
}
