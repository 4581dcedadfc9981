/*
 * Looks up a stored reference by identifier and starts its metadata request. This function always
 * answers null, so the caller learns nothing here about whether the reference was found.
 */
package com.elsarix.extension.firebase.storage.functions.storagereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.controller.StorageReferenceController;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: the reference identifier. The metadata comes as a getMetadata event.
 */
public class GetMetadataFunction implements FREFunction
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
                    // Any return value of getMetadata is dropped; an unknown reference or an
                    // uninitialised context is skipped without a report.
                    ref.getMetadata();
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
