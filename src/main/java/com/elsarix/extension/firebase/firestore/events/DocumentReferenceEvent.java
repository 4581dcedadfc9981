/*
 * Names the event codes for Firestore document reference operations and builds their JSON
 * payloads. Each builder always writes "identifier" and adds a converted snapshot, a task
 * identifier and a message only when each is non-null. formatErrorForEvent is the exception: it
 * writes the message without a check. Any exception while building yields the literal "{}".
 */
package com.elsarix.extension.firebase.firestore.events;

import com.elsarix.extension.firebase.firestore.controller.FirestoreHelpers;
import com.google.firebase.firestore.DocumentSnapshot;

import org.json.JSONObject;

public class DocumentReferenceEvent
{
	
	public static final String GET_SUCCESS = "get:success";
	public static final String GET_ERROR = "get:error";
	public static final String SNAPSHOT_EVENT = "snapshot:event";
	public static final String SET_SUCCESS = "set:success";
	public static final String SET_ERROR = "set:error";
	public static final String UPDATE_SUCCESS = "update:success";
	public static final String UPDATE_ERROR = "update:error";

	
	public static String formatDocumentSnapshotForEvent( String identifier, DocumentSnapshot snapshot, String taskIdentifier )
	{
		return formatDocumentSnapshotForEvent(identifier, snapshot, taskIdentifier, null);
	}

	/**
	 * Example: ("doc1", null, "t2", null) gives {"identifier":"doc1","taskIdentifier":"t2"}. A
	 * snapshot that fails to convert sends the whole payload to the "{}" fallback, identifier
	 * included.
	 */
	public static String formatDocumentSnapshotForEvent( String identifier, DocumentSnapshot snapshot, String taskIdentifier, String message )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "identifier", identifier );
			if (snapshot != null)
				json.put( "snapshot", FirestoreHelpers.documentSnapshotToJSONObject(snapshot) );
			if (taskIdentifier != null)
				json.put( "taskIdentifier", taskIdentifier );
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
	

	public static String formatErrorForEvent( String identifier, String message, String taskIdentifier )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "identifier", identifier );
			// A null message put into a JSONObject removes the key, so the payload then holds only
			// identifier and, if given, taskIdentifier.
			json.put("message", message);
			if(taskIdentifier != null)
				json.put( "taskIdentifier", taskIdentifier );
			return json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}

	

	public static String formatForEvent( String identifier, String taskIdentifier )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "identifier", identifier );
			if (taskIdentifier != null)
				json.put( "taskIdentifier", taskIdentifier );
			return json.toString();
		}
		catch (Exception e)
		{
		}
		return "{}";
	}
}
