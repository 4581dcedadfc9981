// Stand-in for Cloud Firestore (Firebase Android SDK, not served): the instance's settings, with their defaults.
package com.google.firebase.firestore;

/**
 * Unlike the SDK's settings class, this stub overrides neither equals nor hashCode, so two
 * settings built with the same values compare unequal.
 */
public final class FirebaseFirestoreSettings
{
    private final String _host;
    private final boolean _sslEnabled;
    private final boolean _persistenceEnabled;
    private final long _cacheSizeBytes;

    private FirebaseFirestoreSettings( Builder builder )
    {
        _host = builder._host;
        _sslEnabled = builder._sslEnabled;
        _persistenceEnabled = builder._persistenceEnabled;
        _cacheSizeBytes = builder._cacheSizeBytes;
    }

    public String getHost()
    {
        return _host;
    }

    public boolean isSslEnabled()
    {
        return _sslEnabled;
    }

    public boolean isPersistenceEnabled()
    {
        return _persistenceEnabled;
    }

    public long getCacheSizeBytes()
    {
        return _cacheSizeBytes;
    }

    public static final class Builder
    {
        private String _host = "firestore.googleapis.com";
        private boolean _sslEnabled = true;
        private boolean _persistenceEnabled = true;
        private long _cacheSizeBytes = 100L * 1024 * 1024;

        public Builder setHost( String host )
        {
            _host = host;
            return this;
        }

        public Builder setSslEnabled( boolean enabled )
        {
            _sslEnabled = enabled;
            return this;
        }

        public Builder setPersistenceEnabled( boolean enabled )
        {
            _persistenceEnabled = enabled;
            return this;
        }

        /** At least 1 MB, or -1 for no limit. */
        public Builder setCacheSizeBytes( long bytes )
        {
            if (bytes != -1 && bytes < 1024 * 1024) throw new IllegalArgumentException( "cacheSizeBytes must be at least 1 MB, or -1 for no limit" );
            _cacheSizeBytes = bytes;
            return this;
        }

        public FirebaseFirestoreSettings build()
        {
            return new FirebaseFirestoreSettings( this );
        }
    }
}
