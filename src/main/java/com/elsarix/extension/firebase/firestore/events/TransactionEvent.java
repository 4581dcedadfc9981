/*
 * Defines Firestore transaction event codes and formats their payloads. The codes cover applying a
 * transaction, its success and failure, and completion of each get, set, update and delete step.
 * The error builder writes a numeric code and a message, and the other builder writes an optional
 * converted snapshot and an optional message. Both return "{}" if building fails.
 */
package com.elsarix.extension.firebase.firestore.events;

import com.elsarix.extension.firebase.firestore.controller.FirestoreHelpers;
import com.google.firebase.firestore.DocumentSnapshot;

import org.json.JSONObject;

public class TransactionEvent
{
	public static final String APPLY = "transaction:apply";
	public static final String FAILED = "transaction:failed";
	public static final String SUCCESS = "transaction:success";

	public static final String GET_COMPLETE = "transaction:get:complete";
	public static final String SET_COMPLETE = "transaction:set:complete";
	public static final String UPDATE_COMPLETE = "transaction:update:complete";
	public static final String DELETE_COMPLETE = "transaction:delete:complete";

	
	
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
	

	/**
	 * With both arguments null, a successful build returns "{}", the same text as the failure
	 * fallback.
	 */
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
