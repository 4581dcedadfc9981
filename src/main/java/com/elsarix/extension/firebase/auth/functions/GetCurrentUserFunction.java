/*
 * Answers null in three cases that look the same to the caller: the context is not initialised, no
 * user is signed in, or something threw. Only a throw also goes to Errors.handleException.
 * Otherwise the user is converted by FirebaseUtils.userToJSONObject and answered as that object's
 * string.
 */
package com.elsarix.extension.firebase.auth.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.auth.AuthContext;
import com.elsarix.extension.firebase.auth.FirebaseUtils;
import com.elsarix.extension.firebase.auth.util.Errors;
import com.google.firebase.auth.FirebaseUser;

/**
 * Answers the signed-in user as a JSON string, or null when no user is signed in.
 */
public class GetCurrentUserFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            AuthContext ctx = (AuthContext)context;
            if (ctx.initialised)
            {
                FirebaseUser user = ctx.controller().getCurrentUser();
                if (user != null)
                {
                    result = FREObject.newObject( FirebaseUtils.userToJSONObject( user ).toString() );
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
