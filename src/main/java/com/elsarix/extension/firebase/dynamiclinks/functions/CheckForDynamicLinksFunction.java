/*
 * Native function that asks the context's controller to look for a dynamic link and always returns
 * null to ActionScript.
 */
package com.elsarix.extension.firebase.dynamiclinks.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.Errors;
import com.elsarix.extension.firebase.dynamiclinks.DynamicLinksContext;

/**
 * Checks the activity's launch intent; a dynamic link arrives as "dynamiclink:received".
 */
public class CheckForDynamicLinksFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            DynamicLinksContext ctx = (DynamicLinksContext)context;
            // An uninitialised context skips the check with no event and no error.
            if (ctx.initialised)
            {
                ctx.controller().checkForDynamicLinks();
            }
        }
        catch (Exception e)
        {
            // Any exception, including a failed cast of context, is passed to
            // Errors.handleException. The function still returns null afterwards.
            Errors.handleException( context, e );
        }
        return null;
    }

}
