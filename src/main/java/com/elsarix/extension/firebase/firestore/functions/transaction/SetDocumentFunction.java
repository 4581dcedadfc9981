/*
 * Sets a document through the controller's transaction helper. The first argument identifies the
 * document, and the second is its data as a JSON object string. The third, which may be null,
 * holds set options as a JSON object string. Nothing is returned.
 */
package com.elsarix.extension.firebase.firestore.functions.transaction;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.elsarix.extension.firebase.firestore.utils.FieldValueUtils;
import com.elsarix.extension.firebase.firestore.utils.JSONUtils;
import com.google.firebase.firestore.DocumentReference;

import java.util.Map;

import org.json.JSONObject;

public class
SetDocumentFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;

            if ( ctx.initialised )
            {
                DocumentReference reference = ctx.controller().documentByIdentifier( args[0].getAsString() );
                // The data gets the same conversion as the batch set: JSON becomes nested maps and
                // lists, then serverTimestamp markers are replaced by
                // FieldValue.serverTimestamp(). Options are converted but not scanned for markers.
                Map<String,Object> data = FieldValueUtils.updateFieldValues( JSONUtils.toMap( new JSONObject( args[1].getAsString() ) ) );
                Map<String,Object> options = null;
                // Options are optional; a null argument leaves them null.
                if ( args[2] != null )
                {
                    options = JSONUtils.toMap( new JSONObject( args[2].getAsString() ) );
                }
                ctx.controller().transactions().setDocument( reference, data, options );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
