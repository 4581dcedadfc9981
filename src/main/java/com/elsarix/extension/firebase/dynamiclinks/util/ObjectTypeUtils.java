/*
 * Converts values sent from the ActionScript side as FRE objects into plain Java values: Double
 * for all numeric types, Boolean, String, ArrayList and HashMap. Each nested value is a descriptor
 * object with "type", "keys", "values" and "value" properties; valueFromValueWithProperties reads
 * these and hands them to getObjectByType. The Array and Object cases call back into
 * valueFromValueWithProperties for every element, so nested parameter maps become nested Java
 * maps. Any other type raises "Invalid Type".
 */
package com.elsarix.extension.firebase.dynamiclinks.util;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjectTypeUtils
{
        //--------------------------------------
        //  STATIC FUNCTIONS
        //--------------------------------------

        public static Object getObjectByType( FREObject		object,
                                              String		type )
                throws Exception
        {
            // With keys and values null, only scalar types succeed; "Array" or "Object" fall
            // through to the Invalid Type exception.
            return getObjectByType( object, type, null, null );
        }


        public static Object getObjectByType( FREObject		object,
                                              String		type,
                                              String[]      keys,
                                              FREArray     values )
                throws Exception
        {
            // A null object returns null before the type is checked, so even an unknown type gives
            // null here.
            if (object == null)
                return null;

            Object out = null;
            if ("Number".equals( type ) || "int".equals( type ) || "uint".equals( type ))
            {
                // int and uint are read as doubles too, so an int 5 becomes the Double 5.0.
                out = object.getAsDouble();
            }
            else if ("Boolean".equals( type ))
            {
                out = object.getAsBool();
            }
            else if ("String".equals( type ))
            {
                out = object.getAsString();
            }
            else if ("Array".equals( type ) && values != null)
            {
                ArrayList<Object> array = new ArrayList<Object>();
                for (int i = 0; i < values.getLength(); i++)
                {
                    FREObject value = values.getObjectAt( i );
                    Object v = valueFromValueWithProperties( value );
                    // Null elements are dropped, so the list can be shorter than the values array
                    // and later indices shift down.
                    if (v != null)
                        array.add( v );
                }
                out = array;
            }
            else if ("Object".equals( type ) && keys != null && values != null)
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Keys pair with values by index. A failure on one pair, such as more keys than
                // values, is swallowed and that key is left out of the map.
                for (int i = 0; i < keys.length; i++)
                {
                    try {
                        FREObject value = values.getObjectAt( i );
                        Object v = valueFromValueWithProperties( value );
                        if (v != null)
                            map.put( keys[i], v );
                    }
                    catch (Exception e) {}
                }
                out = map;
            }
            else
            {
                throw new Exception( "Invalid Type" );
            }
            return out;
        }


        public static Object valueFromValueWithProperties(FREObject object)
                throws Exception
        {
            Object out = null;
            if (object != null)
            {
                FREObject type = object.getProperty( "type" );
                String stype = type.getAsString();

                FREObject keys = object.getProperty( "keys" );
                String[] skeys = FREUtils.GetObjectAsArrayOfStrings( (FREArray)keys );

                FREObject values = object.getProperty( "values" );

                FREObject value = object.getProperty( "value" );

                // Scalars are read from "value", while containers use "keys" and "values" and
                // recurse through this same call.
                out = ObjectTypeUtils.getObjectByType( value, stype, skeys, (FREArray) values );
            }
            return out;
        }

        public static final String TAG = "ObjectTypeUtils";
    }
