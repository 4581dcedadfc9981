/*
 * Answers StorageContext.VERSION as a string once the context is initialised, and an empty string
 * before that, so the version also works as an initialisation check.
 */
package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * Answers the extension's version.
 */
public class VersionFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            String version = "";
            if (ctx.initialised)
            {
                version = StorageContext.VERSION;
            }
            result = FREObject.newObject( version );
        }
        catch (Exception e)
        {
            // A failed cast or conversion goes to Errors, and the caller gets null instead of a
            // string.
            Errors.handleException( context, e );
        }
        return result;
    }

}
