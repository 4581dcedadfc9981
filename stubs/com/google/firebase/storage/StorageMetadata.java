// Stand-in for the Firebase Cloud Storage Android SDK (not served): an object's metadata, as the
// caller gives it (Builder) or as the bucket keeps it (size, times, generation, md5 and the rest).
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StorageMetadata
{
    String _name, _path, _bucket, _generation, _metadataGeneration, _md5Hash, _token;
    String _contentType, _cacheControl, _contentDisposition, _contentEncoding, _contentLanguage;
    long _size, _created, _updated;
    final Map<String, String> _custom = new LinkedHashMap<String, String>();

    public String getName() { return _name; }
    public String getPath() { return _path; }
    public String getBucket() { return _bucket; }
    public String getGeneration() { return _generation; }
    public String getMetadataGeneration() { return _metadataGeneration; }
    public String getMd5Hash() { return _md5Hash; }
    public String getContentType() { return _contentType; }
    public String getCacheControl() { return _cacheControl; }
    public String getContentDisposition() { return _contentDisposition; }
    public String getContentEncoding() { return _contentEncoding; }
    public String getContentLanguage() { return _contentLanguage; }
    public long getSizeBytes() { return _size; }
    public long getCreationTimeMillis() { return _created; }
    public long getUpdatedTimeMillis() { return _updated; }
    public Set<String> getCustomMetadataKeys() { return _custom.keySet(); }
    public String getCustomMetadata( String key ) { return _custom.get( key ); }

    public static class Builder
    {
        private final StorageMetadata _m = new StorageMetadata();

        public Builder setContentType( String v ) { _m._contentType = v; return this; }
        public Builder setCacheControl( String v ) { _m._cacheControl = v; return this; }
        public Builder setContentDisposition( String v ) { _m._contentDisposition = v; return this; }
        public Builder setContentEncoding( String v ) { _m._contentEncoding = v; return this; }
        public Builder setContentLanguage( String v ) { _m._contentLanguage = v; return this; }
        public Builder setCustomMetadata( String key, String value ) { _m._custom.put( key, value ); return this; }

        public StorageMetadata build()
        {
            // Returns the builder's own object, so later setter calls still change it, while the
            // SDK's build makes a new one.
            return _m;
        }
    }
}
