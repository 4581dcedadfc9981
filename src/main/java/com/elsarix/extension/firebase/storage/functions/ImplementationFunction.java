/*
 * Answers the StorageContext.IMPLEMENTATION constant as a string once the context is initialised,
 * and an empty string before that.
 */
package com.elsarix.extension.firebase.storage.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.utils.Errors;

/**
 * Answers the platform this implementation is for.
 */
public class ImplementationFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            String implementation = "";
            if (ctx.initialised)
            {
                // The constant is only given out after initialisation, so an empty answer also
                // tells the caller that initialisation has not happened.
                implementation = StorageContext.IMPLEMENTATION;
            }
            result = FREObject.newObject( implementation );
        }
        catch (Exception e)
        {
            // A failed cast or object creation sends the exception to Errors and leaves the answer
            // null.
            Errors.handleException( context, e );
        }
        return result;
    }

}
