/*
 * Measures whole milliseconds elapsed since the last start() call, using one static start time
 * shared by all callers.
 */
package com.elsarix.extension.firebase.firestore.utils;

public class Timer
{

    private static long _startTime = 0;

    public static long getTime ()
    {
        final long now = System.nanoTime();
        return (now - _startTime) / 1000000;
    }

    public static void start ()
    {
        _startTime = System.nanoTime();
    }
}
