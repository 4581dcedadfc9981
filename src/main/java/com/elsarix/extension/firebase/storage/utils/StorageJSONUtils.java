/*
 * Converts Firebase Storage metadata and task snapshots into JSONObjects for the event payload
 * builders. Upload snapshots embed converted metadata, so metadataToObject is shared by both the
 * upload path and the reference metadata events. The methods declare Exception, leaving their
 * callers to catch failures and fall back.
 */
package com.elsarix.extension.firebase.storage.utils;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageJSONUtils
{

    public static JSONObject metadataToObject( StorageMetadata metadata ) throws Exception {
        JSONObject obj = new JSONObject();

        // Size and timestamps are always written, while each string field below is written only
        // when it is non-null, so absent fields are missing rather than null.
        obj.put("size", metadata.getSizeBytes());
        obj.put("creationTime", metadata.getCreationTimeMillis());
        obj.put("updatedTime", metadata.getUpdatedTimeMillis());

        if (metadata.getName() != null) obj.put("name", metadata.getName());
        if (metadata.getPath() != null) obj.put("path", metadata.getPath());
        if (metadata.getContentDisposition() != null) obj.put("contentDisposition", metadata.getContentDisposition());
        if (metadata.getContentType() != null) obj.put("contentType", metadata.getContentType());
        if (metadata.getContentEncoding() != null) obj.put("contentEncoding", metadata.getContentEncoding());
        if (metadata.getContentLanguage() != null) obj.put("contentLanguage", metadata.getContentLanguage());
        if (metadata.getCacheControl() != null) obj.put("cacheControl", metadata.getCacheControl());

        if (metadata.getBucket() != null) obj.put("bucket", metadata.getBucket());
        if (metadata.getGeneration() != null) obj.put("generation", metadata.getGeneration());
        if (metadata.getMetadataGeneration() != null) obj.put("metadataGeneration", metadata.getMetadataGeneration());
        if (metadata.getMd5Hash() != null) obj.put("md5Hash", metadata.getMd5Hash());

        // Custom metadata is split into a "keys" array in iteration order and a "values" object,
        // e.g. keys owner and tag give ["owner","tag"] and {"owner":...,"tag":...}; no custom keys
        // give [] and {}.
        JSONObject customMetadata = new JSONObject();
        JSONArray customMetadataKeys = new JSONArray();
        for (String key : metadata.getCustomMetadataKeys()) {
            customMetadataKeys.put(key);
            customMetadata.put(key, metadata.getCustomMetadata(key));
        }
        obj.put("keys", customMetadataKeys);
        obj.put("values", customMetadata);

        return obj;
    }

    /**
     * Unlike the upload converter, this one has no null check, so a null snapshot throws here;
     * DownloadTaskEvent checks for null before calling.
     */
    public static JSONObject fileDownloadTaskSnapshotToObject (FileDownloadTask.TaskSnapshot data) throws Exception
    {
        JSONObject obj = new JSONObject();
        obj.put( "bytesTransferred", data.getBytesTransferred() );
        obj.put( "totalByteCount", data.getTotalByteCount() );
        if (data.getError() != null) {
            // Only snapshots that carry an error get an "errorMessage" field; a null message from
            // getMessage leaves the key absent.
            obj.put("errorMessage", data.getError().getMessage());
        }
        return obj;
    }

    public static JSONObject uploadTaskSnapshotToObject (UploadTask.TaskSnapshot data) throws Exception
    {
        JSONObject obj = new JSONObject();
        // A null snapshot returns an empty object instead of throwing.
        if( data != null ) {
            obj.put( "bytesTransferred", data.getBytesTransferred() );
            obj.put( "totalByteCount", data.getTotalByteCount() );
            if( data.getUploadSessionUri() != null ) {
                // The session URI is stored as its string form.
                obj.put("uploadSessionUri", data.getUploadSessionUri().toString());
            }
            if( data.getError() != null ) {
                obj.put("errorMessage", data.getError().getMessage());
            }
            if( data.getMetadata() != null ) {
                // Metadata is nested with the same field rules that metadataToObject applies.
                obj.put("metadata", metadataToObject(data.getMetadata() ));
            }
        }
        return obj;
    }
}
