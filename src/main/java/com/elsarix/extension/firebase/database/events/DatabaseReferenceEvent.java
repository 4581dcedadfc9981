/*
 * Defines the event code strings for realtime database reference operations and builds the JSON
 * text that goes with each one. Every builder makes a fresh JSONObject with an "id" and adds "tid"
 * only when it is non-null. It then adds error fields or a converted snapshot and returns the
 * object's string form. The shorter overloads pass a null tid to the longer ones. If any step
 * throws, the builder returns the literal "{}", so callers always get a parseable object.
 */
package com.elsarix.extension.firebase.database.events;

import com.elsarix.extension.firebase.database.utils.JSONUtils;
import com.google.firebase.database.DataSnapshot;

import org.json.JSONObject;

public class DatabaseReferenceEvent
{
	public static final String TAG = "DatabaseReferenceEvent";
	
	public static final String VALUE_CHANGED			= "dbref:value:changed";
	public static final String VALUE_CHANGED_ERROR		= "dbref:value:changed:error";
	public static final String SET_VALUE_COMPLETE		= "dbref:setvalue:complete";
	public static final String SET_VALUE_ERROR			= "dbref:setvalue:error";
	public static final String UPDATE_CHILDREN_COMPLETE	= "dbref:updatechildren:complete";
	public static final String UPDATE_CHILDREN_ERROR	= "dbref:updatechildren:error";
	public static final String ONCE_COMPLETE			= "dbref:once:complete";
	public static final String ONCE_ERROR 				= "dbref:once:error";
	public static final String REMOVE_VALUE_COMPLETE	= "dbref:removevalue:complete";
	public static final String REMOVE_VALUE_ERROR		= "dbref:removevalue:error";
	public static final String TRANSACTION_COMPLETE		= "dbref:transaction:complete";
	public static final String TRANSACTION_ERROR		= "dbref:transaction:error";
	

	public static String formatForErrorEvent( String id, int code, String msg )
	{
		return formatForErrorEvent( id, null, code, msg );
	}
	

	/**
	 * Example: ("ref1", "t7", 3, "denied") gives
	 * {"id":"ref1","tid":"t7","errorCode":3,"errorDescription":"denied"}. With a null tid the key
	 * is absent rather than null, and key order is whatever JSONObject produces.
	 */
	public static String formatForErrorEvent( String id, String tid, int code, String msg )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "id", id );
			if (tid != null)
				json.put( "tid", tid );
			json.put( "errorCode", code );
			json.put( "errorDescription", msg );
			return json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}
	
	
	
	public static String formatForEvent( String id )
	{
		return formatForEvent( id, null );
	}

	/**
	 * Example: ("ref1", null) gives {"id":"ref1"}, while ("ref1", "t7") also adds "tid":"t7".
	 */
	public static String formatForEvent( String id, String tid )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "id", id );
			if (tid != null)
				json.put( "tid", tid );
			return json.toString();
		}
		catch (Exception e)
		{
		}
		return "{}";
	}

	
	
	public static String formatSnapshotForEvent( String id, final DataSnapshot snapshot )
	{
		return formatSnapshotForEvent( id, null, snapshot );
	}
	

	public static String formatSnapshotForEvent( String id, String tid, final DataSnapshot snapshot )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "id", id );
			if (tid != null)
				json.put( "tid", tid );
			// The whole snapshot tree, children included, is nested under "snapshot". A
			// JSONException from the conversion falls through to the "{}" fallback, so the id is
			// lost as well.
			json.put( "snapshot", JSONUtils.snapshotToJson( snapshot ) );
			return json.toString();
		}
		catch (Exception e)
		{
		}
		return "{}";
	}
	

}
