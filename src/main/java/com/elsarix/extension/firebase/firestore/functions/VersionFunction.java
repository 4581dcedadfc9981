/*
 * Returns a fixed version string to the caller as an FREObject. If creating it throws
 * FREWrongThreadException, the error is handled and null is returned.
 */
package com.elsarix.extension.firebase.firestore.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.firebase.firestore.utils.Errors;

public class
VersionFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            result = FREObject.newObject( "24.0.1" );
        }
        catch (FREWrongThreadException e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
