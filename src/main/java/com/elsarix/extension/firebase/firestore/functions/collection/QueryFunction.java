/*
 * Builds a query over a collection with no filters, passing collection name and source to the
 * controller's query_query and returning the id it gives back. Any exception is handled and null
 * is returned instead of an id.
 */
package com.elsarix.extension.firebase.firestore.functions.collection;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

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
            // When ctx.initialised is false, no controller call is made and an empty id is returned.
            if ( ctx.initialised )
            {
                String collection = args[0].getAsString();
                // The source argument is not null-checked, so a null second argument throws here
                // and the call returns null.
                String source = args[1].getAsString();
                id = ctx.controller().query_query(collection, source, null);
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
