/*
 * Defines the success and failure codes for a Firestore write batch and formats their payloads as
 * the transaction events do. Errors carry a code and a message, other payloads an optional
 * snapshot and message, and any failure yields "{}".
 */
package com.elsarix.extension.firebase.firestore.events;

import com.elsarix.extension.firebase.firestore.controller.FirestoreHelpers;
import com.google.firebase.firestore.DocumentSnapshot;

import org.json.JSONObject;

public class WriteBatchEvent
{
	
	public static final String SUCCESS = "writebatch:success";
	public static final String FAILED = "writebatch:failed";
	
	
	/**
	 * Example: (7, "aborted") gives {"code":7,"message":"aborted"}.
	 */
	public static String formatForErrorEvent( int code, String message )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "code", code );
			json.put( "message", message );
			return json.toString();
		}
		catch (Exception e)
		{
		}
		return "{}";
	}
	

	public static String formatForEvent( DocumentSnapshot snapshot, String message )
	{
		try
		{
			JSONObject json = new JSONObject();
			if (snapshot != null)
				json.put( "snapshot", FirestoreHelpers.documentSnapshotToJSONObject(snapshot) );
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




}
