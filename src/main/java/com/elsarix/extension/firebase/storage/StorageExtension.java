/*
 * Creates a StorageContext on each createContext call and clears the static reference on dispose.
 * initialize does nothing.
 */
package com.elsarix.extension.firebase.storage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads for the storage extension. The context it creates is kept
 * in context, where StorageContext.dispatchEvent's retry finds it.
 */
public class StorageExtension implements FREExtension
{

    public static StorageContext context;


    @Override
    public void initialize()
    {
    }


    @Override
    public FREContext createContext( String contextType )
    {
        // Each call replaces the stored context, so only the most recent one stays reachable
        // through the field.
        context = new StorageContext();
        return context;
    }


    @Override
    public void dispose()
    {
        context = null;
    }

}
