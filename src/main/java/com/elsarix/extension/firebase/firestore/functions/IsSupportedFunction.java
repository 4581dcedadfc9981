/*
 * Reports to the runtime, as a Boolean, whether the controller says Firestore is supported.
 */
package com.elsarix.extension.firebase.firestore.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
IsSupportedFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        // Stays null when an exception reaches the catch, so the caller then gets null instead of
        // false.
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;

            // An uninitialised context answers false without touching the controller.
            boolean supported = false;
            if ( ctx.initialised )
            {
                supported = ctx.controller().isSupported();
            }
            result = FREObject.newObject( supported );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
