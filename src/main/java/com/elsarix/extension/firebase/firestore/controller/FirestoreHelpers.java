/*
 * Converts a Firestore DocumentSnapshot into the JSONObject that event formatters such as
 * QueryEvent embed for each document. Field values are converted through JSONUtils.toJsonValue.
 */
package com.elsarix.extension.firebase.firestore.controller;

import com.elsarix.extension.firebase.firestore.utils.JSONUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

public class FirestoreHelpers
{

    /**
     * The document's id, path and whether it exists; "data" only when it exists.
     */
    public static JSONObject documentSnapshotToJSONObject( DocumentSnapshot snapshot ) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put( "id", snapshot.getId() );
        json.put( "path", snapshot.getReference().getPath() );
        json.put( "exists", snapshot.exists() );
        // A missing document has no "data" key at all rather than a null value, so readers must
        // check "exists" first.
        if (snapshot.exists())
        {
            json.put( "data", JSONUtils.toJsonValue( snapshot.getData() ) );
        }
        return json;
    }

}
