/*
 * Native function that converts args[0] into a parameter map, has the controller build a long
 * dynamic link and returns that link's URI as a string.
 */
package com.elsarix.extension.firebase.dynamiclinks.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.Errors;
import com.elsarix.extension.firebase.dynamiclinks.DynamicLinksContext;
import com.elsarix.extension.firebase.dynamiclinks.util.ObjectTypeUtils;

import java.util.Map;

/**
 * args[0] holds the link's parameters in the "valueWithProperties" form. Returns the long link's URI.
 */
public class CreateDynamicLinkFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            DynamicLinksContext ctx = (DynamicLinksContext)context;
            // An uninitialised context returns the empty string, so the caller receives a string
            // in that case too.
            String uri = "";
            if (ctx.initialised)
            {
                // The unchecked cast assumes the converted value is a map. Any other type throws
                // ClassCastException, which the catch below handles.
                Map<String, Object> params = (Map<String, Object>)ObjectTypeUtils.valueFromValueWithProperties( args[0] );
                uri = ctx.controller().createDynamicLink( params ).getUri().toString();
            }
            result = FREObject.newObject( uri );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        // result stays null when anything threw, so ActionScript receives null only on failure.
        return result;
    }

}
