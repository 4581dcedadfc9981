/*
 * Registers a query listener through the controller. It reads the collection name, the event name,
 * optional filters as a JSON object string in the third argument, and an int metadataChanges
 * value. It returns the id from query_addEventListener. Any exception, including too few arguments
 * or malformed filter JSON, is handled and null is returned.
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
AddEventListenerFunction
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
            // When ctx.initialised is false, no listener is added and an empty id is returned.
            if ( ctx.initialised )
            {
                // Neither string argument is null-checked, so a null collection or event name
                // throws and the call returns null.
                String collection = args[0].getAsString();
                String eventName = args[1].getAsString();
                // metadataChanges comes from the fourth argument, after the filters in the third.
                int metadataChanges = args[3].getAsInt();

                Map<String, Object> filters = null;
                // Filters are parsed only when given; otherwise null reaches the controller.
                if (args[2] != null)
                {
                    filters = JSONUtils.toMap(new JSONObject(args[2].getAsString()));
                }

                // Nothing is parsed or added until every argument has been read, so a bad argument
                // stops the call before the controller is reached.
                id = ctx.controller().query_addEventListener( collection, eventName, filters, metadataChanges );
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
