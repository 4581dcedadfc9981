/*
 * Removes a document listener through the controller, passing the two string arguments in the
 * order received. Nothing is returned.
 */
package com.elsarix.extension.firebase.firestore.functions.document;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
RemoveEventListenerFunction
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
                // Only two arguments are read, unlike the three read by the add function, so the
                // int passed when adding is not part of this call.
                ctx.controller().document_removeEventListener( args[0].getAsString(), args[1].getAsString() );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
