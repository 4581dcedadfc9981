package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: a gs:// or download URL. Answers the reference identifier, empty when the URL is
 * refused.
 */
public class GetReferenceFromUrlFunction implements FREFunction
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
                // A null args[0] throws here and lands in the catch, so the caller gets null
                // rather than an empty string.
                id = ctx.controller().getReferenceFromUrl( args[0].getAsString() );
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
