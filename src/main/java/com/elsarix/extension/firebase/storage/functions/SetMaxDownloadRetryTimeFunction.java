/*
 * Passes an int millisecond value from ActionScript to the storage controller as the download
 * retry limit. It always answers null and does nothing when the context is not initialised.
 */
package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: the time in milliseconds.
 */
public class SetMaxDownloadRetryTimeFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            if (ctx.initialised)
            {
                // getAsInt throws if args[0] is null or not an int; the exception goes to Errors
                // and no setting is changed.
                ctx.controller().setMaxDownloadRetryTime( args[0].getAsInt() );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
