// Stand-in for the Firebase Cloud Storage Android SDK and its back end (not served): one in-memory
// bucket of objects, bytes and metadata, named by the system property firebase.storage.bucket.
package com.google.firebase.storage;

import android.net.Uri;

import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseStorage
{
    private static final String DOWNLOADS = "https://firebasestorage.googleapis.com/v0/b/";
    private static FirebaseStorage _instance;

    private final String _bucket = System.getProperty( "firebase.storage.bucket", "demo-project.appspot.com" );
    private final Map<String, byte[]> _bytes = new HashMap<String, byte[]>();
    private final Map<String, StorageMetadata> _metadata = new HashMap<String, StorageMetadata>();
    private long _generations;
    private long _maxDownload = 600000, _maxUpload = 600000, _maxOperation = 120000;

    public static synchronized FirebaseStorage getInstance()
    {
        if (_instance == null) _instance = new FirebaseStorage();
        return _instance;
    }

    public long getMaxDownloadRetryTimeMillis() { return _maxDownload; }
    public long getMaxUploadRetryTimeMillis() { return _maxUpload; }
    public long getMaxOperationRetryTimeMillis() { return _maxOperation; }
    /**
     * These are only stored: no transfer here retries, unlike the SDK, which retries failed
     * requests until these limits.
     */
    public void setMaxDownloadRetryTimeMillis( long ms ) { _maxDownload = ms; }
    public void setMaxUploadRetryTimeMillis( long ms ) { _maxUpload = ms; }
    public void setMaxOperationRetryTimeMillis( long ms ) { _maxOperation = ms; }

    public StorageReference getReference()
    {
        return new StorageReference( this, "" );
    }

    public StorageReference getReference( String location )
    {
        return getReference().child( location );
    }

    /** A gs://bucket/path URL or a download URL of this bucket. */
    public StorageReference getReferenceFromUrl( String url )
    {
        Uri uri = Uri.parse( url );
        List<String> segments = uri.getPathSegments();
        boolean gs = "gs".equals( uri.getScheme() );
        if (!gs && !url.startsWith( DOWNLOADS )) throw new IllegalArgumentException( "Not a gs:// or download URL: " + url );
        String bucket = gs ? uri.getAuthority() : segments.get( 2 );
        if (!_bucket.equals( bucket )) throw new IllegalArgumentException( "The URL names bucket " + bucket + ", not " + _bucket );
        return getReference( gs ? uri.getPath() : segments.get( 4 ) );
    }

    String bucket()
    {
        return _bucket;
    }

    synchronized StorageMetadata store( String path, byte[] bytes, StorageMetadata given ) throws Exception
    {
        StorageMetadata m = new StorageMetadata();
        if (given != null)
        {
            m._contentType = given._contentType;
            m._cacheControl = given._cacheControl;
            m._contentDisposition = given._contentDisposition;
            m._contentEncoding = given._contentEncoding;
            m._contentLanguage = given._contentLanguage;
            m._custom.putAll( given._custom );
        }
        m._bucket = _bucket;
        m._path = path;
        m._name = path.substring( path.lastIndexOf( '/' ) + 1 );
        if (m._contentType == null) m._contentType = URLConnection.guessContentTypeFromName( m._name );
        if (m._contentType == null) m._contentType = "application/octet-stream";
        m._size = bytes.length;
        m._created = m._updated = System.currentTimeMillis();
        // Generations count up from 1 across the bucket, while Cloud Storage generations are large
        // time-based numbers.
        m._generation = String.valueOf( ++_generations );
        m._metadataGeneration = "1";
        m._md5Hash = Base64.getEncoder().encodeToString( MessageDigest.getInstance( "MD5" ).digest( bytes ) );
        m._token = UUID.randomUUID().toString();
        _bytes.put( path, bytes.clone() );
        _metadata.put( path, m );
        return m;
    }

    synchronized StorageMetadata metadata( String path ) throws StorageException
    {
        StorageMetadata m = _metadata.get( path );
        if (m == null) throw new StorageException( "Object does not exist at gs://" + _bucket + "/" + path );
        return m;
    }

    synchronized byte[] bytes( String path ) throws StorageException
    {
        metadata( path );
        return _bytes.get( path );
    }

    synchronized Uri downloadUrl( String path ) throws StorageException
    {
        return Uri.parse( DOWNLOADS + _bucket + "/o/" + Uri.encode( path ) + "?alt=media&token=" + metadata( path )._token );
    }

    synchronized void delete( String path ) throws StorageException
    {
        metadata( path );
        _bytes.remove( path );
        _metadata.remove( path );
    }
}
