/*
 * Asks the controller's transaction helper to get the document named by the identifier in the
 * first argument. result is never assigned, so the function always answers null whatever the
 * helper does.
 */
package com.elsarix.extension.firebase.firestore.functions.transaction;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.google.firebase.firestore.DocumentReference;

public class
GetDocumentFunction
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
                DocumentReference reference = ctx.controller().documentByIdentifier( args[0].getAsString() );
                // The identifier is resolved with documentByIdentifier before the helper sees it.
                ctx.controller().transactions().getDocument( reference );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
