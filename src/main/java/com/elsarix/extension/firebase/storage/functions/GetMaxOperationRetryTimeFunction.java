/*
 * Reads the maximum operation retry time from the storage controller and returns it to the runtime
 * as an int.
 */
package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * Answers the time in milliseconds, -1 when it cannot be read.
 */
public class GetMaxOperationRetryTimeFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            // This stays -1 when the context is not initialised. If an exception is handled, the
            // caller gets null rather than -1.
            int time = -1;
            if (ctx.initialised)
            {
                time = ctx.controller().getMaxOperationRetryTime();
            }
            result = FREObject.newObject( time );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
