/*
 * Builds a filtered query. It reads a collection name, a source string and optional filters as a
 * JSON object string, then passes them to the controller's query_query and returns the id it
 * produces. Any exception is handled and null is returned.
 */
package com.elsarix.extension.firebase.firestore.functions.query;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.elsarix.extension.firebase.firestore.utils.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

public class
QueryFunction
        implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext) context;

            String id = "";
            // When ctx.initialised is false, no query is built and an empty id is returned.
            if ( ctx.initialised )
            {
                String collection = args[0].getAsString();
                // The source argument is not null-checked, so a null second argument throws and
                // the call returns null.
                String source = args[1].getAsString();
                Map<String, Object> filters = null;
                // Filters are parsed only when a third argument is present; otherwise the
                // controller receives null filters.
                if ( args[2] != null )
                {
                    filters = JSONUtils.toMap( new JSONObject( args[2].getAsString() ) );
                }

                // The filter map is passed on unchanged after JSON parsing, so its keys and
                // structure must match what query_query reads.
                id = ctx.controller().query_query( collection, source, filters );
            }
            result = FREObject.newObject( id );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
