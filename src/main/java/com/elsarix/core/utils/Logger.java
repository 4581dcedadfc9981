/*
 * Writes debug lines through Log.d and formats with String.format only when arguments are given.
 */
package com.elsarix.core.utils;

import android.util.Log;

/**
 * Debug logging shared by the extensions: each one's Logger extends this one.
 */
public class Logger
{
    public static void d( String tag, String message, Object... args )
    {
        // A lone Throwable argument is also passed to Log.d for its stack trace, and it still
        // takes part in formatting the message.
        Throwable thrown = args.length == 1 && args[0] instanceof Throwable ? (Throwable)args[0] : null;
        Log.d( tag, args.length == 0 ? message : String.format( message, args ), thrown );
    }
}
