/*
 * Native entry that builds a UserProfileChangeRequest from a display name and a photo URL and
 * applies it through the controller's user updateProfile. It returns that call's boolean, or false
 * before initialisation.
 */
package com.elsarix.extension.firebase.auth.functions.user;

import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.auth.AuthContext;
import com.elsarix.extension.firebase.auth.util.Errors;
import com.google.firebase.auth.UserProfileChangeRequest;

/**
 * Arguments: display name, photo URL; a null one is left unchanged.
 */
public class UpdateProfileFunction implements FREFunction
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
                // Each builder field is set only when its FREObject is non-null, so the request
                // holds just the parts the caller supplied.
                UserProfileChangeRequest.Builder request = new UserProfileChangeRequest.Builder();
                if (args[0] != null) request.setDisplayName( args[0].getAsString() );
                // The photo string is parsed with Uri.parse. For example, with args[0] null and
                // args[1] holding a URL, the request built carries only the photo URI.
                if (args[1] != null) request.setPhotoUri( Uri.parse( args[1].getAsString() ) );
                success = ctx.controller().user().updateProfile( request.build() );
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
