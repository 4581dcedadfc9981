/*
 * Answers whether an upload task, located through its reference's identifier and then its own, is
 * still in progress. Every failed step answers false: an uninitialised context, an unknown
 * reference or an unknown task. That matches a task that has stopped running. Exceptions go to
 * Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.storage.functions.uploadtask;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.controller.StorageReferenceController;
import com.elsarix.extension.firebase.storage.controller.UploadTaskController;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: the reference identifier, args[1]: the upload task identifier.
 */
public class IsInProgressFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            boolean answer = false;
            if (ctx.initialised)
            {
                StorageReferenceController ref = ctx.controller().getReferenceByIdentifier( args[0].getAsString() );
                // The ternary avoids calling into a null reference; args[1] is read only when the
                // reference exists.
                UploadTaskController task = ref == null ? null : ref.getUploadTaskByIdentifier( args[1].getAsString() );
                if (task != null)
                {
                    answer = task.isInProgress();
                }
            }
            result = FREObject.newObject( answer );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
