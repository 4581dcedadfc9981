/*
 * Answers the controller's isSignedIn as a boolean, or false before initialisation without
 * touching the controller. It reads no arguments, so only a failure inside the controller or the
 * wrapping leads to null.
 */
package com.elsarix.extension.firebase.auth.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.auth.AuthContext;
import com.elsarix.extension.firebase.auth.util.Errors;

public class IsSignedInFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            AuthContext ctx = (AuthContext)context;
            boolean success = false;
            if (ctx.initialised)
            {
                success = ctx.controller().isSignedIn();
            }
            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
