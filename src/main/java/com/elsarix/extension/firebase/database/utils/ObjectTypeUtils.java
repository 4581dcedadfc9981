/*
 * Turns a typed value wrapper from the AIR side, given either as an FREObject or as a JSONObject,
 * into the Java value the Firebase database accepts. A wrapper carries a "type" name plus "value",
 * "keys" and "values". valueFromValueWithProperties reads those fields, and getObjectByType picks
 * the conversion by type. Arrays and objects recurse through valueFromValueWithProperties for each
 * element, so nesting can go to any depth. The two overload families mirror each other and differ
 * only in how fields are read.
 */
package com.elsarix.extension.firebase.database.utils;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectTypeUtils
{
	public static final String TAG = "ObjectTypeUtils";

	public static Object getObjectByType( FREObject value, String type ) throws Exception
	{
		return ObjectTypeUtils.getObjectByType( value, type, null, null );
	}

	public static Object getObjectByType( FREObject value, String type, String[] keys, FREArray values ) throws Exception
	{
		Object result = null;
		// A null value returns null before the type is checked, so an unknown type with no value
		// does not throw.
		if (value == null)
		{
			return null;
		}
		
		// All three numeric type names become Double, so an int 5 arrives as 5.0.
		if ("Number".equals( type ) || "int".equals( type ) || "uint".equals( type ))
		{
			result = value.getAsDouble();
		}
		else if ("Boolean".equals( type ))
		{
			result = value.getAsBool();
		}
		else if ("String".equals( type ))
		{
			result = value.getAsString();
		}
		else if ("Array".equals( type ) && values != null)
		{
			// Each element is itself a wrapper. Null results are dropped, so later elements shift
			// down an index, and an exception from any element propagates and fails the whole
			// array.
			ArrayList<Object> array = new ArrayList<Object>();
			for (int i = 0; i < values.getLength(); i++)
			{
				Object o = valueFromValueWithProperties( values.getObjectAt( i ) );
				if (o != null)
					array.add( o );
			}
			result = array;
		}
		else if ("Object".equals( type ) && keys != null && values != null)
		{
			// keys and values are parallel by index, and keys drives the loop. An entry whose
			// conversion throws or yields null is left out without error.
			HashMap<String, Object> object = new HashMap<String, Object>();
			for (int i = 0; i < keys.length; i++)
			{
				try
				{
					Object o = valueFromValueWithProperties( values.getObjectAt( i ) );
					if (o != null)
						object.put( keys[i], o );
				}
				catch (Exception e)
				{
				}
			}
			
			//	Some special cases, mappings between flash / java types
			//
			if (object.containsKey( "_dt_type" ) && object.containsKey( "_dt_value" ))
			{
				// A map carrying this marker pair is replaced by the ServerValue.TIMESTAMP
				// placeholder, so the server fills in its own time. Any other keys in that map are
				// discarded.
				if (object.get( "_dt_type" ).equals( "ServerValue" ))
				{
					if (object.get( "_dt_value" ).equals( "TIMESTAMP" ))
					{
						return ServerValue.TIMESTAMP;
					}
				}
			}
			
			result = object;
		}
		else
		{
			// Reached for unknown type names, and also for Array without values or Object without
			// keys or values.
			throw new Exception( "Invalid Type" );
		}

		return result;
	}






	/**
	 * JSON twin of the method above. Here value is the whole wrapper and scalars are read from its
	 * "value" key, so getDouble, getBoolean or getString throw JSONException when that key is
	 * missing or not convertible.
	 */
	public static Object getObjectByType( JSONObject value, String type, JSONArray keys, JSONArray values ) throws Exception
	{
		Object result = null;
		if (value == null)
		{
			return null;
		}

		if ("Number".equals( type ) || "int".equals( type ) || "uint".equals( type ))
		{
			result = value.getDouble( "value" );
		}
		else if ("Boolean".equals( type ))
		{
			result = value.getBoolean( "value" );
		}
		else if ("String".equals( type ))
		{
			result = value.getString( "value" );
		}
		else if ("Array".equals( type ) && values != null)
		{
			ArrayList<Object> array = new ArrayList<Object>();
			for (int i = 0; i < values.length(); i++)
			{
				Object o = valueFromValueWithProperties( values.getJSONObject( i ) );
				if (o != null)
					array.add( o );
			}
			result = array;
		}
		else if ("Object".equals( type ) && keys != null && values != null)
		{
			HashMap<String, Object> object = new HashMap<String, Object>();
			for (int i = 0; i < keys.length(); i++)
			{
				try
				{
					// getJSONObject throws for an index past the end of values or for a non-object
					// element. The catch then skips that key, so a values array shorter than keys
					// loses the trailing keys.
					Object o = valueFromValueWithProperties( values.getJSONObject( i ) );
					if (o != null)
						object.put( keys.getString( i ), o );
				}
				catch (Exception e)
				{
				}
			}

			//	Some special cases, mappings between flash / java types
			//
			if (object.containsKey( "_dt_type" ) && object.containsKey( "_dt_value" ))
			{
				if (object.get( "_dt_type" ).equals( "ServerValue" ))
				{
					if (object.get( "_dt_value" ).equals( "TIMESTAMP" ))
					{
						return ServerValue.TIMESTAMP;
					}
				}
			}

			result = object;
		}
		else
		{
			throw new Exception( "Invalid Type" );
		}

		return result;
	}

	
	


	// --------------------------------------------------------------------------
	
	
	public static Object valueFromValueWithProperties( FREObject obj ) throws Exception
	{
		Object result = null;
		if (obj != null)
		{
			String type = obj.getProperty( "type" ).getAsString();
			String[] keys = FREUtils.GetObjectAsArrayOfStrings( (FREArray)obj.getProperty( "keys" ) );
			FREArray values = (FREArray)obj.getProperty( "values" );
			FREObject o = obj.getProperty( "value" );
			result = ObjectTypeUtils.getObjectByType( o, type, keys, values );
		}
		return result;
    }

	
	public static Object valueFromValueWithProperties( JSONObject obj ) throws Exception
	{
		Object result = null;
		if (obj != null)
		{
			// getJSONArray throws if "keys" or "values" is absent, so every JSON wrapper, even a
			// scalar one, must carry both arrays. Example:
			// {"type":"Object","keys":["a"],"values":[{"type":"int","value":3,"keys":[],"values":[]}]}
			// becomes a HashMap mapping a to 3.0.
			String type = obj.getString( "type" );
			JSONArray keys = obj.getJSONArray( "keys" );
			JSONArray values = obj.getJSONArray( "values" );
			result = ObjectTypeUtils.getObjectByType( obj, type, keys, values );
		}
		return result;
	}

}
