/*
 * Serialises a child event to a JSON string holding the listener id, the snapshot as converted by
 * JSONUtils.snapshotToJson, and the previous sibling name.
 */
package com.elsarix.extension.firebase.database.events;

import com.elsarix.extension.firebase.database.utils.JSONUtils;
import com.google.firebase.database.DataSnapshot;

import org.json.JSONObject;

/**
 * Child events: a snapshot event that also names the previous sibling ("previousChildName", left
 * out when null). Errors take the form of DatabaseReferenceEvent.
 */
public class DatabaseReferenceChildEvent extends DatabaseReferenceEvent
{

	public static String formatSnapshotForEvent( String id, final DataSnapshot snapshot, String previousChildName )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "id", id );
			json.put( "snapshot", JSONUtils.snapshotToJson( snapshot ) );
			json.put( "previousChildName", previousChildName );
			return json.toString();
		}
		catch (Exception e)
		{
		}
		// Any exception while building, including one from snapshotToJson, is swallowed. The
		// caller then gets the literal "{}" with no id in it.
		return "{}";
	}

}
