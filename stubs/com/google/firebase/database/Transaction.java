// Stand-in for the Firebase Realtime Database SDK (not served): a transaction's handler and the
// outcome it gives, new data or an abort.
package com.google.firebase.database;

public class Transaction
{
    public interface Handler
    {
        Result doTransaction( MutableData currentData );

        void onComplete( DatabaseError error, boolean committed, DataSnapshot currentData );
    }

    public static class Result
    {
        final MutableData data;

        private Result( MutableData data )
        {
            this.data = data;
        }
    }

    public static Result success( MutableData data )
    {
        return new Result( data );
    }

    public static Result abort()
    {
        return new Result( null );
    }
}
