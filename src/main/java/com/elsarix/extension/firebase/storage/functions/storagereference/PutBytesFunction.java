/*
 * Starts an upload of raw bytes to a stored reference and answers the task identifier that the
 * upload-task functions take. call copies the ByteArray into a Java array, converts the metadata
 * argument with metadataFrom, and hands both to the reference controller's putBytes.
 * PutFileFunction reuses metadataFrom, so both uploads read metadata the same way. An
 * uninitialised context or an unknown reference answers an empty string, and exceptions go to
 * Errors.handleException with null returned.
 */
package com.elsarix.extension.firebase.storage.functions.storagereference;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.firebase.storage.StorageContext;
import com.elsarix.extension.firebase.storage.controller.StorageReferenceController;
import com.elsarix.extension.firebase.storage.utils.Errors;
import com.google.firebase.storage.StorageMetadata;

/**
 * args[0]: the reference identifier, args[1]: the bytes (a ByteArray), args[2]: metadata or null.
 * Answers the task identifier.
 */
public class PutBytesFunction implements FREFunction
{

    /**
     * The metadata argument in the layout StorageJSONUtils.metadataToObject writes, custom
     * metadata as "keys" and "values"; null for none.
     */
    public static StorageMetadata metadataFrom( FREObject object ) throws Exception
    {
        if (object == null) return null;
        StorageMetadata.Builder builder = new StorageMetadata.Builder()
                .setContentType( property( object, "contentType" ) )
                .setCacheControl( property( object, "cacheControl" ) )
                .setContentDisposition( property( object, "contentDisposition" ) )
                .setContentEncoding( property( object, "contentEncoding" ) )
                .setContentLanguage( property( object, "contentLanguage" ) );
        // Custom metadata is optional: with no keys array, nothing is added. Each key's value is
        // read from the property of the same name on the values object. For example, keys
        // ['a','b'] with values {a:'1', b:'2'} sets a=1 and b=2.
        String[] keys = FREUtils.GetObjectAsArrayOfStrings( (FREArray)object.getProperty( "keys" ) );
        if (keys != null)
        {
            for (String key : keys)
            {
                builder.setCustomMetadata( key, property( object.getProperty( "values" ), key ) );
            }
        }
        return builder.build();
    }


    /**
     * Null-tolerant read of one property as a string: a null property value yields null instead of
     * failing in getAsString.
     */
    private static String property( FREObject object, String name ) throws Exception
    {
        FREObject value = object.getProperty( name );
        return value == null ? null : value.getAsString();
    }


    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            StorageContext ctx = (StorageContext)context;
            String tid = "";
            if (ctx.initialised)
            {
                StorageReferenceController ref = ctx.controller().getReferenceByIdentifier( args[0].getAsString() );
                if (ref != null)
                {
                    FREByteArray data = (FREByteArray)args[1];
                    // The buffer from getBytes is only readable while the ByteArray is acquired,
                    // so the copy happens between acquire and release. Release also comes before
                    // metadataFrom reads args[2].
                    data.acquire();
                    byte[] bytes = new byte[(int)data.getLength()];
                    data.getBytes().get( bytes );
                    data.release();
                    tid = ref.putBytes( bytes, metadataFrom( args[2] ) );
                }
            }
            result = FREObject.newObject( tid );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }

}
