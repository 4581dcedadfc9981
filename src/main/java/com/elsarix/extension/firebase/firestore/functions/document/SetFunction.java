/*
 * Sets a document through the controller. The data argument is parsed from a JSON string into a
 * map and run through FieldValueUtils.updateFieldValues, and an optional options JSON string is
 * parsed into a second map. Both go to document_set, and its returned id is passed back to the
 * caller. Malformed JSON throws JSONException, which is handled with null returned.
 */
package com.elsarix.extension.firebase.firestore.functions.document;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.firestore.FirestoreContext;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.elsarix.extension.firebase.firestore.utils.FieldValueUtils;
import com.elsarix.extension.firebase.firestore.utils.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

public class
SetFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext    ctx    = (FirestoreContext)context;

            String id   = "";
            // When ctx.initialised is false, nothing is written and an empty id is returned.
            if ( ctx.initialised )
            {
                String doc = args[0].getAsString();
                String data = args[1].getAsString();

                // The data string must be a JSON object; a JSON array or plain value makes the
                // JSONObject constructor throw.
                Map<String,Object> docData = FieldValueUtils.updateFieldValues( JSONUtils.toMap( new JSONObject( data ) ) );

                Map<String,Object> options = null;
                // Options stay null when the third argument is absent; a present one must also be
                // a JSON object string.
                if ( args[2] != null )
                {
                    options = JSONUtils.toMap( new JSONObject( args[2].getAsString() ) );
                }

                id = ctx.controller().document_set( doc, docData, options );
            }
            result = FREObject.newObject( id );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
