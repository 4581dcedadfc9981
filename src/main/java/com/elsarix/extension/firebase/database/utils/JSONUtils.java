/*
 * Converts Firebase realtime database nodes (DataSnapshot and MutableData), and the plain Java
 * values they hold, into org.json objects for event payloads. Both node converters write key,
 * priority and value, then recurse into each child to build a "children" array. Both rely on
 * toJsonValue to turn nested Map and List values into JSONObject and JSONArray.
 */
package com.elsarix.extension.firebase.database.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils 
{
	
	public static JSONObject mutableDataToJson( MutableData mutableData ) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put( "key", mutableData.getKey() );
		json.put( "priority", mutableData.getPriority() );
		// Unlike snapshotToJson, there is no "exists" flag here. A null value leaves "value" out,
		// and a null priority put into a JSONObject removes the key rather than storing null.
		if (mutableData.getValue() != null)
		{
			json.put( "value", toJsonValue( mutableData.getValue() ) );
		}
		// A parent's value already holds its whole subtree as nested maps, so the children array
		// repeats that data in per-node form with keys and priorities.
		if (mutableData.hasChildren())
		{
			JSONArray children = new JSONArray();
			for (MutableData child : mutableData.getChildren())
			{
				children.put( JSONUtils.mutableDataToJson( child ) );
			}
			json.put( "children", children );
		}
		return json;
	}	
	
	
	public static JSONObject snapshotToJson( DataSnapshot snapshot ) throws JSONException
	{
		JSONObject json = new JSONObject();
		// exists is always written, but key, priority and value only for existing nodes. A missing
		// node with no children therefore serialises as {"exists":false}.
		json.put( "exists", snapshot.exists() );
		if (snapshot.exists())
		{
			json.put( "key", snapshot.getKey() );
			json.put( "priority", snapshot.getPriority() );
			json.put( "value", toJsonValue( snapshot.getValue() ) );
		}
		if (snapshot.hasChildren())
		{
			JSONArray children = new JSONArray();
			for (DataSnapshot child : snapshot.getChildren())
			{
				children.put( JSONUtils.snapshotToJson( child ) );
			}
			json.put( "children", children );
		}
		return json;
	}


	@SuppressWarnings("unchecked" )
	public static Object toJsonValue( Object obj )
	{
		// Maps become JSONObjects and Lists become JSONArrays, recursively. Anything else
		// (numbers, strings, booleans, null) is returned as is for the caller to store. An entry
		// or element whose put throws is skipped and not reported.
		if (obj instanceof Map)
		{
			JSONObject json = new JSONObject();
			for (Iterator<?> it = ((Map<?, ?>)obj).entrySet().iterator(); it.hasNext();)
			{
				try
				{
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>)it.next();
					json.put( entry.getKey(), toJsonValue( entry.getValue() ) );
				}
				catch (Exception e)
				{
				}
			}
			return json;
		}
		else
		if (obj instanceof List)
		{
			JSONArray json = new JSONArray();
			for (Iterator<?> it = ((List<?>)obj).iterator(); it.hasNext();)
			{
				try 
				{
					Object value = it.next();
					json.put( toJsonValue( value ) );
				}
				catch (Exception e) 
				{
				}
			}
			return json;
		}
		return obj;
	}

}
