/*
 * Copies the bytes a download task holds into a new ActionScript ByteArray. The reference and the
 * task are found by identifier, the task's byte array is read, and a ByteArray of the same length
 * is filled from it. Any missing step gives null, which is also the answer for an uninitialised
 * context.
 */
package com.elsarix.extension.firebase.storage.functions.downloadtask;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.controller.StorageReferenceController;
import com.elsarix.extension.firebase.storage.controller.TaskController;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * args[0]: the reference identifier, args[1]: the download task identifier. Answers the downloaded
 * bytes as a ByteArray, null before they arrive.
 */
public class GetBytesFunction implements FREFunction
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
                TaskController task = ref == null ? null : ref.getDownloadTaskByIdentifier( args[1].getAsString() );
                byte[] bytes = task == null ? null : task.getBytes();
                if (bytes != null)
                {
                    FREByteArray data = FREByteArray.newByteArray();
                    // The length is set before acquire because the ByteBuffer from getBytes spans
                    // only the current length; with a buffer too short, put would throw.
                    data.setProperty( "length", FREObject.newObject( bytes.length ) );
                    data.acquire();
                    data.getBytes().put( bytes );
                    // release must follow acquire before the object is returned, because other FRE
                    // calls are not allowed while it is held.
                    data.release();
                    result = data;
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
