/*
 * Defines the event names for upload tasks and builds their JSON payloads keyed by the task id
 * under "tid". Snapshots are converted by StorageJSONUtils, and errors are carried as a message
 * string. Any failure while building yields "{}".
 */
package com.elsarix.extension.firebase.storage.events;

import com.elsarix.extension.firebase.storage.utils.StorageJSONUtils;
import com.google.firebase.storage.UploadTask;

import org.json.JSONObject;

public class UploadTaskEvent
{

    public static final String SUCCESS                  = "uploadtask:success";
    public static final String PAUSED                   = "uploadtask:paused";
    public static final String PROGRESS                 = "uploadtask:progress";
    public static final String COMPLETE                 = "uploadtask:complete";
    public static final String ERROR                    = "uploadtask:error";

    /**
     * Payload with only "tid", for events that need no progress data.
     */
    public static String formatForEvent (String tid)
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put( "tid", tid);
            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

    public static String formatSnapshotForEvent( String tid, UploadTask.TaskSnapshot data )
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put( "tid", tid);
            // A null snapshot still produces a payload, with "snapshot" as an empty object,
            // because the converter checks for null.
            obj.put( "snapshot", StorageJSONUtils.uploadTaskSnapshotToObject(data) );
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
            // With org.json, a null message drops the key, so the payload holds only "tid".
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
