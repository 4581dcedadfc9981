// Stand-in for the Firebase Android SDK (not served): a point in time, as Firestore gives a
// timestamp field, to the millisecond.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp>
{
    /**
     * Keeps whole milliseconds only, unlike Firebase's Timestamp, which keeps seconds and
     * nanoseconds.
     */
    private final long _milliseconds;

    public Timestamp( Date date )
    {
        _milliseconds = date.getTime();
    }

    public Date toDate()
    {
        return new Date( _milliseconds );
    }

    @Override
    public int compareTo( Timestamp other )
    {
        return Long.compare( _milliseconds, other._milliseconds );
    }
}
