/*
 * Reports whether storage works on this device by passing the context's activity to the static
 * StorageController.isSupported. A context that is not initialised answers false.
 */
package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.controller.StorageController;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * Answers whether storage is supported on this device.
 */
public class IsSupportedFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            // false also serves as the answer for an uninitialised context, so that case cannot be
            // told apart from a device that lacks support.
            boolean supported = false;
            if (ctx.initialised)
            {
                supported = StorageController.isSupported( ctx.getActivity() );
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
