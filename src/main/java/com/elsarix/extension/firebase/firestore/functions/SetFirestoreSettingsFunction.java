/*
 * Parses a JSON string from the first argument into a FirebaseFirestoreSettings object and passes
 * it to the controller. Only the keys host, isSslEnabled, isPersistenceEnabled and cacheSizeBytes
 * are read, and any other key is ignored. Nothing is returned.
 */
package com.elsarix.extension.firebase.firestore.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import org.json.JSONObject;

public class
SetFirestoreSettingsFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;

            // When the context is not initialised the argument is never parsed, so malformed JSON
            // causes no error.
            if ( ctx.initialised )
            {
                // Settings left out of the JSON object keep their defaults.
                JSONObject json = new JSONObject( args[0].getAsString() );
                FirebaseFirestoreSettings.Builder builder = new FirebaseFirestoreSettings.Builder();
                // If a key is present but its value cannot be read as the needed type, the getter
                // throws. In that case build() is never reached and no settings are applied at
                // all.
                if ( json.has( "host" ) ) builder.setHost( json.getString( "host" ) );
                if ( json.has( "isSslEnabled" ) ) builder.setSslEnabled( json.getBoolean( "isSslEnabled" ) );
                if ( json.has( "isPersistenceEnabled" ) ) builder.setPersistenceEnabled( json.getBoolean( "isPersistenceEnabled" ) );
                if ( json.has( "cacheSizeBytes" ) ) builder.setCacheSizeBytes( json.getLong( "cacheSizeBytes" ) );
                ctx.controller().setFirestoreSettings( builder.build() );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
