/*
 * Registers a document listener through the controller by passing on the three arguments
 * unchanged: two strings and an int. Nothing is returned.
 */
package com.elsarix.extension.firebase.firestore.functions.document;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
AddEventListenerFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;

            if ( ctx.initialised )
            {
                // All three arguments must be present and of these types. A missing one or a type
                // mismatch throws before the controller is called.
                ctx.controller().document_addEventListener( args[0].getAsString(), args[1].getAsString(), args[2].getAsInt() );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
