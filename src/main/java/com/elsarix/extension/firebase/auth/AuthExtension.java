/*
 * Creates an AuthContext on each createContext call and publishes it in a static field, which
 * dispose() clears.
 */
package com.elsarix.extension.firebase.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads. The context it creates stays in {@link #context}, where
 * the retry in AuthContext.dispatchEvent reads it, until dispose().
 */
public class AuthExtension implements FREExtension
{
    public static AuthContext context;

    @Override
    public void initialize()
    {
    }

    @Override
    public FREContext createContext( String contextType )
    {
        // Each call replaces the field, so only the most recently created context stays reachable
        // through it.
        context = new AuthContext();
        return context;
    }

    @Override
    public void dispose()
    {
        context = null;
    }
}
