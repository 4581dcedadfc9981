/*
 * Reads string arrays from ActionScript and reports exceptions: it always logs them and sends an
 * "error" status event only when a context is given.
 */
package com.elsarix.core.utils;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;

public class FREUtils
{
    public static final String TAG = "FREUtils";

    /**
     * The strings of an ActionScript Array or Vector of Strings; null for a null array.
     */
    public static String[] GetObjectAsArrayOfStrings( FREArray array ) throws Exception
    {
        if (array == null)
        {
            return null;
        }
        // The length is cast to int, and every element must read as a String; any other element
        // makes getAsString throw out of this method.
        String[] strings = new String[(int)array.getLength()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = array.getObjectAt( i ).getAsString();
        }
        return strings;
    }

    /**
     * Logs the exception; with a context, the ActionScript side also gets an "error" event with
     * its message.
     */
    public static void handleException( FREContext context, Exception e )
    {
        // String.valueOf turns a null message into "null", so the log and the event always get
        // text.
        Log.e( TAG, String.valueOf( e.getMessage() ), e );
        if (context != null)
        {
            try
            {
                // Dispatch failures are swallowed, so reporting an error never throws from the
                // catch block that called it.
                context.dispatchStatusEventAsync( "error", String.valueOf( e.getMessage() ) );
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
