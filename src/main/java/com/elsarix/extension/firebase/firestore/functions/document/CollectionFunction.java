/*
 * Passes a document reference string and an optional path to the controller's document_collection
 * and returns the resulting id string. Any exception, such as missing arguments or a
 * non-FirestoreContext context, is handled and null is returned.
 */
package com.elsarix.extension.firebase.firestore.functions.document;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
CollectionFunction
    implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            String id   = "";
            FirestoreContext ctx = (FirestoreContext)context;
            // When ctx.initialised is false, no controller call is made and an empty id is returned.
            if ( ctx.initialised )
            {
                String doc = args[0].getAsString();
                // A null second argument is passed to the controller as a null path.
                String path = args[1] == null ? null : args[1].getAsString();
                id = ctx.controller().document_collection(doc, path);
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
