/*
 * Native entry that passes the new password from args[0] to the controller's user updatePassword
 * and returns its boolean. It returns false before initialisation.
 */
package com.elsarix.extension.firebase.auth.functions.user;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.auth.AuthContext;
import com.elsarix.extension.firebase.auth.util.Errors;

/**
 * Argument: the new password.
 */
public class UpdatePasswordFunction implements FREFunction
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
                // A missing or non-string argument throws at getAsString, so nothing reaches the
                // controller and the method returns null after Errors.handleException.
                success = ctx.controller().user().updatePassword( args[0].getAsString() );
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
