/*
 * Both overloads hand the exception straight to FREUtils.handleException. The one without a
 * context passes null, so the exception is only logged and no event is sent.
 */
package com.elsarix.core.utils;

import com.adobe.fre.FREContext;

/**
 * Exception handling shared by the extensions: each one's Errors extends this one.
 */
public class Errors
{
    public static void handleException( Exception e )
    {
        FREUtils.handleException( null, e );
    }

    public static void handleException( FREContext context, Exception e )
    {
        FREUtils.handleException( context, e );
    }
}
