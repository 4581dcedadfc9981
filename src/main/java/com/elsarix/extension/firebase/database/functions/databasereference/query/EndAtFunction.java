/*
 * Narrows a database reference or a stored query with an endAt bound and returns the identifier of
 * the new stored query. args[0] names the source, args[1] holds a type name and a value, and
 * args[2] is an optional child key. The reference lookup runs first, then the stored-query lookup,
 * and the resulting query is stored through the controller. On any exception the error goes to
 * Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.query;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;
import com.google.firebase.database.Query;

public class EndAtFunction implements FREFunction
{
	
    ////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE
    //
    ////////////////////////////////////////////////////////////////////////
	
	/**
	 * Chain query object together
	 */
	private Query endAt( Object value, String type, String key, Query query )
	{
		// Type names are matched exactly: "String", "Boolean", or any of "Number", "int" and
		// "uint", which all share the Double overload.
		if (type.equals( "String" ))
        {
        	// A null key selects the one-argument overload; otherwise the key also bounds children
        	// among those with equal values.
        	if (key == null)
        		return query.endAt( (String)value );
            else
            	return query.endAt( (String)value, key );
        }
        else if (type.equals( "Boolean" ))
        {
        	if (key == null)
        		return query.endAt( (Boolean) value );
            else
            	return query.endAt( (Boolean) value, key );
        }
        else if ("Number".equals( type ) || "int".equals( type ) || "uint".equals( type ))
        {
        	// For the numeric type names the converted value must be a Double; any other type
        	// makes the cast throw, and call catches that exception.
        	if (key == null)
        		return query.endAt( (Double) value );
            else
            	return query.endAt( (Double) value, key );
        }
		// An unrecognised type name returns null, and call passes that null on to storeQuery.
		return null;
	}
	
	

    ////////////////////////////////////////////////////////////////////////
    //
    // FUNCTION
    //
    ////////////////////////////////////////////////////////////////////////
	
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Stays null when an exception is caught, so the caller then receives null rather than an
        // identifier.
        FREObject result = null;

        try
        {
        	DatabaseContext nativeContext = (DatabaseContext) context;
        	// Stays empty when initialised is false or the identifier matches neither a reference nor a
        	// query.
        	String queryidentifier = "";
        	
            if (nativeContext.initialised)
            {
                String identifier       = args[0].getAsString();
                String type             = args[1].getProperty( "type" ).getAsString();
            	Object value 			= ObjectTypeUtils.getObjectByType( args[1].getProperty( "value" ), type, null, null );
                // args[2] can be null, which means no key is given.
                String key              = (args[2] == null ? null : args[2].getAsString());

            	// References are checked before stored queries, so an identifier known to both
            	// resolves as a reference.
            	DatabaseReferenceController ref = nativeContext.controller().getReferenceByIdentifier( identifier );
            	if (ref != null)
            	{
            		Query q = endAt( value, type, key, ref.getReference() );
            		queryidentifier = nativeContext.controller().storeQuery( q );
            	}
                else
                {
                	QueryController query = nativeContext.controller().getQueryByIdentifier( identifier );
                	if (query != null)
                	{
                		// Chaining onto a stored query builds a new query and leaves the stored
                		// one unchanged.
                		Query q = endAt( value, type, key, query.getQuery() );
                		queryidentifier = nativeContext.controller().storeQuery( q );
                	}
                }
            }
            // The empty string is returned as-is when nothing matched.
            result = FREObject.newObject( queryidentifier );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
