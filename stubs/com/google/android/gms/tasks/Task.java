// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), served only as an AAR
// whose activity-scoped listeners need AARs that Maven puts on no class path.
// A Task completes once, with a result or an exception. Its listeners run on the main looper, each
// once, whether added before or after completion; an activity-scoped listener is skipped once its
// activity is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult>
{
    private boolean _complete;
    private TResult _result;
    private Exception _exception;
    private final List<Runnable> _waiting = new ArrayList<Runnable>();

    public synchronized boolean isComplete()
    {
        return _complete;
    }

    public synchronized boolean isSuccessful()
    {
        return _complete && _exception == null && !isCanceled();
    }

    public boolean isCanceled()
    {
        // Always false here; in Play services this method is abstract, and a cancelled task
        // answers true.
        return false;
    }

    public synchronized TResult getResult()
    {
        if (!_complete) throw new IllegalStateException( "Task is not yet complete" );
        // A failed task throws IllegalStateException here, where Play services' Task throws
        // RuntimeExecutionException.
        if (_exception != null) throw new IllegalStateException( _exception );
        return _result;
    }

    public synchronized Exception getException()
    {
        return _exception;
    }

    public Task<TResult> addOnCompleteListener( OnCompleteListener<TResult> listener )
    {
        return addOnCompleteListener( null, listener );
    }

    public Task<TResult> addOnCompleteListener( Activity activity, final OnCompleteListener<TResult> listener )
    {
        return whenComplete( activity, new Runnable()
        {
            @Override
            public void run()
            {
                listener.onComplete( Task.this );
            }
        } );
    }

    public Task<TResult> addOnSuccessListener( OnSuccessListener<? super TResult> listener )
    {
        return addOnSuccessListener( null, listener );
    }

    public Task<TResult> addOnSuccessListener( Activity activity, final OnSuccessListener<? super TResult> listener )
    {
        return whenComplete( activity, new Runnable()
        {
            @Override
            public void run()
            {
                if (isSuccessful()) listener.onSuccess( getResult() );
            }
        } );
    }

    public Task<TResult> addOnFailureListener( OnFailureListener listener )
    {
        return addOnFailureListener( null, listener );
    }

    public Task<TResult> addOnFailureListener( Activity activity, final OnFailureListener listener )
    {
        return whenComplete( activity, new Runnable()
        {
            @Override
            public void run()
            {
                if (!isSuccessful() && getException() != null) listener.onFailure( getException() );
            }
        } );
    }

    /**
     * Completes the task once: false when it was already complete. The waiting listeners are
     * posted to the main looper.
     */
    protected boolean complete( TResult result, Exception exception )
    {
        List<Runnable> waiting;
        synchronized (this)
        {
            if (_complete) return false;
            _complete = true;
            _result = result;
            _exception = exception;
            waiting = new ArrayList<Runnable>( _waiting );
            _waiting.clear();
        }
        for (Runnable r : waiting) post( r );
        return true;
    }

    private Task<TResult> whenComplete( final Activity activity, final Runnable call )
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // An activity-scoped listener is skipped only once its activity is destroyed; Play
                // services removes it already during Activity.onStop().
                if (activity == null || !activity.isDestroyed()) call.run();
            }
        };
        synchronized (this)
        {
            if (!_complete)
            {
                _waiting.add( r );
                return this;
            }
        }
        post( r );
        return this;
    }

    private static void post( Runnable r )
    {
        new Handler( Looper.getMainLooper() ).post( r );
    }
}
