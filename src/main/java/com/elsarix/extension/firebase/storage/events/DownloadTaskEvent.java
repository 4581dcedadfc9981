/*
 * Defines the event names for file download tasks and builds their JSON payloads, each keyed by
 * the task id under "tid". A payload carries a snapshot converted by StorageJSONUtils, a synthetic
 * snapshot for in-memory byte downloads, or an error message. Any exception while building a
 * payload yields the string "{}".
 */
package com.elsarix.extension.firebase.storage.events;

import com.elsarix.extension.firebase.storage.utils.StorageJSONUtils;
import com.google.firebase.storage.FileDownloadTask;

import org.json.JSONObject;

public class DownloadTaskEvent
{

    public static final String SUCCESS                  = "downloadtask:success";
    public static final String PAUSED                   = "downloadtask:paused";
    public static final String PROGRESS                 = "downloadtask:progress";
    public static final String COMPLETE                 = "downloadtask:complete";
    public static final String ERROR                    = "downloadtask:error";

    public static String formatForEvent (String tid)
    {
        // Passes a null snapshot, so the payload holds only "tid".
        return formatSnapshotForEvent(tid, null);
    }

    public static String formatSnapshotForEvent( String tid, FileDownloadTask.TaskSnapshot snapshot )
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put( "tid", tid );

            // The null check matters because fileDownloadTaskSnapshotToObject does not handle null
            // itself.
            if (snapshot != null) {
                obj.put("snapshot", StorageJSONUtils.fileDownloadTaskSnapshotToObject(snapshot));
            }

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

    public static String formatByteArrayForEvent( String tid, byte[] data )
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put( "tid", tid );

            // mock snapshot with data
            JSONObject snapshot = new JSONObject();
            snapshot.put("bytesTransferred", data.length);
            snapshot.put("totalByteCount", data.length);
            obj.put( "snapshot", snapshot);

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

    public static String formatErrorForEvent(String tid, String message)
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("tid", tid);
            // With org.json, putting a null message removes the key, so a null message leaves only
            // "tid".
            obj.put("errorMessage", message);

            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }
}
