/*
 * Returns, as a string, what the controller's collection_getParent gives for the collection
 * identifier in the first argument.
 */
package com.elsarix.extension.firebase.firestore.functions.collection;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
GetParentFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;

            // An uninitialised context returns this empty string, while a handled exception
            // returns null instead.
            String id   = "";
            if ( ctx.initialised )
            {
                // The identifier is passed on without any parsing or checking here.
                id = ctx.controller().collection_getParent( args[0].getAsString() );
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
