/*
 * Builds the JSON strings for query events. The snapshot form lists each document through
 * FirestoreHelpers and can add a message. The error form holds only the two identifiers and the
 * message. Both fall back to "{}" when building throws.
 */
package com.elsarix.extension.firebase.firestore.events;

import com.elsarix.extension.firebase.firestore.controller.FirestoreHelpers;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryEvent
{
	
	public static String formatQuerySnapshotForEvent( String identifier, String queryIdentifier, QuerySnapshot snapshot )
	{
		// Delegates with a null message, so this payload never has a "message" key.
		return formatQuerySnapshotForEvent( identifier, queryIdentifier, snapshot, null );
	}

	/**
	 * "documents" holds each document of the snapshot, and is left out with a null snapshot.
	 */
	public static String formatQuerySnapshotForEvent( String identifier, String queryIdentifier, QuerySnapshot snapshot, String message )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "identifier", identifier );
			json.put( "queryIdentifier", queryIdentifier );
			if (snapshot != null)
			{
				JSONArray documents = new JSONArray();
				// Documents keep the snapshot's order. If converting any one document throws, the
				// whole payload is discarded and "{}" is returned.
				for (DocumentSnapshot document : snapshot.getDocuments())
					documents.put( FirestoreHelpers.documentSnapshotToJSONObject( document ) );
				json.put( "documents", documents );
			}
			if (message != null)
				json.put( "message", message );
			return json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}
	

	public static String formatErrorForEvent( String identifier, String queryIdentifier, String message )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "identifier", identifier );
			json.put( "queryIdentifier", queryIdentifier );
			// A null message removes the key, leaving only the two identifiers.
			json.put( "message", message );
			return json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}
}
