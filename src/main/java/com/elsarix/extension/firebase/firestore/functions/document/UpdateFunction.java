/*
 * Updates a document through the controller and returns the string that document_update answers.
 * The first argument identifies the document, and the second is a JSON object string of fields
 * whose serverTimestamp markers are replaced before the update.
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
UpdateFunction
implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject   result  = null;
        try
        {
            FirestoreContext ctx = (FirestoreContext)context;

            // This stays empty when the context is not initialised. A handled exception leaves
            // result null, so the caller then gets null rather than this string.
            String id   = "";
            if ( ctx.initialised )
            {
                Map<String,Object> data = FieldValueUtils.updateFieldValues( JSONUtils.toMap( new JSONObject( args[1].getAsString() ) ) );
                id = ctx.controller().document_update( args[0].getAsString(), data );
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
