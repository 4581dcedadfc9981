/*
 * Defines the event names for delete, get-metadata and get-download-URL operations on a storage
 * reference, and builds their JSON payloads. Each payload identifies the reference under "id" and
 * adds metadata, a URL or an error message. Any exception during building yields "{}" instead of
 * propagating.
 */
package com.elsarix.extension.firebase.storage.events;

import com.elsarix.extension.firebase.storage.utils.StorageJSONUtils;
import com.google.firebase.storage.StorageMetadata;

import org.json.JSONObject;

public class StorageReferenceEvent
{

    public static final String DELETE_SUCCESS                   = "storagereference:delete:success";
    public static final String DELETE_ERROR                     = "storagereference:delete:error";

    public static final String GET_METADATA_SUCCESS             = "storagereference:getMetadata:success";
    public static final String GET_METADATA_ERROR               = "storagereference:getMetadata:error";

    public static final String GET_DOWNLOAD_URL_SUCCESS         = "storagereference:getDownloadUrl:success";
    public static final String GET_DOWNLOAD_URL_ERROR           = "storagereference:getDownloadUrl:error";

    /**
     * Plain payload with only the reference id, used where an operation has no result data.
     */
    public static String formatForEvent( String ref )
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            // Per org.json, a null id removes the key, leaving an empty object rather than
            // failing.
            obj.put( "id", ref);

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }
    public static String formatForErrorEvent(String ref, String message)
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("id", ref);
            // A null message is dropped from the object, in the same way as a null id.
            obj.put("errorMessage", message);

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

    public static String formatMetadataForEvent(String ref, StorageMetadata metadata)
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put( "id", ref);
            // A null metadata makes metadataToObject throw, so the whole payload becomes "{}" and
            // the id is lost too.
            obj.put( "metadata", StorageJSONUtils.metadataToObject(metadata) );

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

    public static String formatUrlForEvent(String ref, String url)
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put( "id", ref);
            // A null url leaves the payload with only "id".
            obj.put( "url", url);

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }
}
