package com.elsarix.extension.firebase.firestore.functions.document;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
GetFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;


            String id   = "";
            // When ctx.initialised is false, no controller call is made and an empty id is returned.
            if ( ctx.initialised )
            {
                String doc = args[0].getAsString();
                // The source argument is optional; null passes through as a null source.
                String source = args[1] == null ? null : args[1].getAsString();
                id = ctx.controller().document_get( doc, source );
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
