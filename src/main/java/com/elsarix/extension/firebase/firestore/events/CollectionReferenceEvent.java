/*
 * Builds the JSON strings for collection reference events. One form names a document created for a
 * task, and the other carries an error message; both are tagged with the collection and task
 * identifiers.
 */
package com.elsarix.extension.firebase.firestore.events;

import org.json.JSONObject;

public class CollectionReferenceEvent
{
	
	public static String formatDocumentReferenceForEvent( String identifier, String documentIdentifier, String taskIdentifier )
	{
		try
		{
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, so any null argument is left out
			// of the payload.
			json.put( "identifier", identifier );
			json.put( "documentIdentifier", documentIdentifier );
			json.put( "taskIdentifier", taskIdentifier );
			return json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when building the JSON threw. The stack trace is printed and an empty
		// object is returned.
		return "{}";
	}
	

	public static String formatErrorForEvent( String identifier, String message, String taskIdentifier )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "identifier", identifier );
			json.put( "message", message );
			json.put( "taskIdentifier", taskIdentifier );
			return json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}
}
