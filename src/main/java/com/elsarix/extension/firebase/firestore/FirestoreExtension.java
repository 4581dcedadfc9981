/*
 * Creates a FirestoreContext on each createContext call, stores it in the static context field and
 * clears that field on dispose; initialize does nothing.
 */
package com.elsarix.extension.firebase.firestore;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer class the AIR runtime loads for the Firestore extension.
 */
public class FirestoreExtension implements FREExtension
{

    /**
     * The context last created; FirestoreContext's event retry dispatches through it.
     */
    public static FirestoreContext context;


    @Override
    public void initialize()
    {
    }


    @Override
    public FREContext createContext( String contextType )
    {
        // A previously created context stays registered with the activity wrapper until its own
        // dispose runs.
        context = new FirestoreContext();
        return context;
    }


    @Override
    public void dispose()
    {
        context = null;
    }

}
