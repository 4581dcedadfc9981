// Stand-in for Cloud Firestore (Firebase Android SDK, not served): the documents a query gave at one moment.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot
{
    private final List<DocumentSnapshot> _documents;

    QuerySnapshot( List<DocumentSnapshot> documents )
    {
        _documents = documents;
    }

    public List<DocumentSnapshot> getDocuments()
    {
        return _documents;
    }

    /**
     * Compares only the documents, while the SDK also compares query and metadata.
     */
    @Override
    public boolean equals( Object o )
    {
        return o instanceof QuerySnapshot && _documents.equals( ((QuerySnapshot)o)._documents );
    }

    @Override
    public int hashCode()
    {
        return _documents.hashCode();
    }
}
