/*
 * Creates a DynamicLinksContext on each createContext call, keeps the newest one in a static field
 * and clears that field on dispose; initialize does nothing.
 */
package com.elsarix.extension.firebase.dynamiclinks;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads: it keeps the context it creates in context, which the
 * context's dispatch retry uses.
 */
public class DynamicLinksExtension implements FREExtension
{
    public static DynamicLinksContext context;

    @Override
    public void initialize()
    {
    }

    @Override
    public FREContext createContext( String contextType )
    {
        // Each call overwrites the field, so only the most recently created context can be reached
        // through it.
        context = new DynamicLinksContext();
        return context;
    }

    @Override
    public void dispose()
    {
        context = null;
    }
}
