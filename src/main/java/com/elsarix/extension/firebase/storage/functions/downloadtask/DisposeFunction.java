/*
 * Removes a download task from its reference by identifier, looking the reference up through the
 * storage controller first. It always answers null and quietly ignores an unknown reference or an
 * uninitialised context.
 */
package com.elsarix.extension.firebase.storage.functions.downloadtask;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.controller.StorageReferenceController;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: the reference identifier, args[1]: the download task identifier.
 */
public class DisposeFunction implements FREFunction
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
                StorageReferenceController ref = ctx.controller().getReferenceByIdentifier( args[0].getAsString() );
                if (ref != null)
                {
                    // The task identifier is only read once the reference is found, so a bad
                    // second argument cannot throw when the first one is unknown.
                    ref.disposeDownloadTaskByIdentifier( args[1].getAsString() );
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
