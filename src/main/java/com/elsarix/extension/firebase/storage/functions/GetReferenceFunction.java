/*
 * Asks the storage controller for a reference at a path and answers its identifier as a string. A
 * context that is not initialised answers an empty string.
 */
package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: the path, or null for the root. Answers the reference identifier.
 */
public class GetReferenceFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            String id = "";
            if (ctx.initialised)
            {
                // A null argument is passed on as a null path instead of being dereferenced, so
                // asking for the root does not throw in getAsString.
                String path = args[0] == null ? null : args[0].getAsString();
                id = ctx.controller().getReference( path );
            }
            result = FREObject.newObject( id );
        }
        catch (Exception e)
        {
            // A failed cast or conversion sends the exception to Errors, and the caller gets null.
            Errors.handleException( context, e );
        }
        return result;
    }

}
