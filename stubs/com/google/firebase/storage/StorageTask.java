// Stand-in for the Firebase Cloud Storage Android SDK (not served): a transfer task that moves its
// bytes in chunks on a worker thread and can be paused, resumed and cancelled between chunks. Every
// listener runs on the main looper, and a removed listener is not called.
// The worker starts from the main looper and, after each chunk, waits until the main looper has
// delivered that chunk's progress, so it is never more than one chunk ahead of the host. A pause or
// cancel made on a new task before the host runs the main looper takes effect before any byte
// moves, which lets a test see it without timing luck.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Unlike the SDK's StorageTask, this stub has no getSnapshot and no progress or pause listener
 * overloads that take an Executor or an Activity.
 */
public abstract class StorageTask<ResultT> extends Task<ResultT>
{
    /**
     * Sixteen-byte chunks, far smaller than the SDK's, give many progress events even for short
     * data.
     */
    static final int CHUNK = 16;

    long _transferred, _total;
    private boolean _paused, _canceled;
    private final Map<Class<?>, Set<Object>> _listeners = new HashMap<Class<?>, Set<Object>>();

    /** The bytes to move, read on the worker. */
    abstract byte[] source() throws Exception;

    /** Takes the bytes moved and answers the result. */
    abstract ResultT finish( byte[] bytes ) throws Exception;

    /** What the progress and paused listeners get. */
    abstract ResultT snapshot();

    StorageTask<ResultT> start()
    {
        new Handler( Looper.getMainLooper() ).post( () -> {
            Thread worker = new Thread( this::run, "storage-task" );
            worker.setDaemon( true );
            worker.start();
        } );
        return this;
    }

    private void run()
    {
        try
        {
            byte[] from = source();
            ByteArrayOutputStream to = new ByteArrayOutputStream();
            _total = from.length;
            while (true)
            {
                synchronized (this)
                {
                    go();
                    if (_transferred == _total)
                    {
                        complete( finish( to.toByteArray() ), null );
                        return;
                    }
                    int n = (int)Math.min( CHUNK, _total - _transferred );
                    to.write( from, (int)_transferred, n );
                    _transferred += n;
                }
                CountDownLatch delivered = new CountDownLatch( 1 );
                tell( OnProgressListener.class, delivered );
                delivered.await();
            }
        }
        catch (Exception e)
        {
            complete( null, e instanceof StorageException ? e : new StorageException( e.getMessage(), e ) );
        }
    }

    /** Holds the worker while paused; throws once cancelled. */
    private void go() throws InterruptedException, StorageException
    {
        if (_paused && !_canceled) tell( OnPausedListener.class, null );
        while (_paused && !_canceled) wait();
        if (_canceled) throw new StorageException( "The task was cancelled" );
    }

    @SuppressWarnings("unchecked")
    private void tell( final Class<?> kind, final CountDownLatch delivered )
    {
        final ResultT snapshot = snapshot();
        new Handler( Looper.getMainLooper() ).post( () -> {
            try
            {
                for (Object l : listeners( kind ))
                {
                    if (kind == OnProgressListener.class) ((OnProgressListener<ResultT>)l).onProgress( snapshot );
                    else ((OnPausedListener<ResultT>)l).onPaused( snapshot );
                }
            }
            finally
            {
                if (delivered != null) delivered.countDown();
            }
        } );
    }

    private synchronized StorageTask<ResultT> listen( Class<?> kind, Object listener, boolean add )
    {
        if (!_listeners.containsKey( kind )) _listeners.put( kind, new LinkedHashSet<Object>() );
        if (add) _listeners.get( kind ).add( listener );
        else _listeners.get( kind ).remove( listener );
        return this;
    }

    private synchronized List<Object> listeners( Class<?> kind )
    {
        return _listeners.containsKey( kind ) ? new ArrayList<Object>( _listeners.get( kind ) ) : new ArrayList<Object>();
    }

    public synchronized boolean pause()
    {
        if (isComplete() || _paused || _canceled) return false;
        _paused = true;
        return true;
    }

    public synchronized boolean resume()
    {
        if (isComplete() || !_paused) return false;
        _paused = false;
        notifyAll();
        return true;
    }

    public synchronized boolean cancel()
    {
        if (isComplete() || _canceled) return false;
        _canceled = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCanceled()
    {
        return _canceled;
    }

    public synchronized boolean isPaused()
    {
        return _paused && !isComplete();
    }

    public synchronized boolean isInProgress()
    {
        return !isComplete() && !_paused && !_canceled;
    }

    public StorageTask<ResultT> addOnProgressListener( OnProgressListener<? super ResultT> listener )
    {
        return listen( OnProgressListener.class, listener, true );
    }

    public StorageTask<ResultT> addOnPausedListener( OnPausedListener<? super ResultT> listener )
    {
        return listen( OnPausedListener.class, listener, true );
    }

    @Override
    public Task<ResultT> addOnCompleteListener( Activity activity, final OnCompleteListener<ResultT> listener )
    {
        listen( OnCompleteListener.class, listener, true );
        return super.addOnCompleteListener( activity, t -> { if (listeners( OnCompleteListener.class ).contains( listener )) listener.onComplete( t ); } );
    }

    @Override
    public Task<ResultT> addOnSuccessListener( Activity activity, final OnSuccessListener<? super ResultT> listener )
    {
        listen( OnSuccessListener.class, listener, true );
        return super.addOnSuccessListener( activity, r -> { if (listeners( OnSuccessListener.class ).contains( listener )) listener.onSuccess( r ); } );
    }

    @Override
    public Task<ResultT> addOnFailureListener( Activity activity, final OnFailureListener listener )
    {
        listen( OnFailureListener.class, listener, true );
        return super.addOnFailureListener( activity, e -> { if (listeners( OnFailureListener.class ).contains( listener )) listener.onFailure( e ); } );
    }

    public StorageTask<ResultT> removeOnProgressListener( OnProgressListener<? super ResultT> listener )
    {
        return listen( OnProgressListener.class, listener, false );
    }

    public StorageTask<ResultT> removeOnPausedListener( OnPausedListener<? super ResultT> listener )
    {
        return listen( OnPausedListener.class, listener, false );
    }

    public StorageTask<ResultT> removeOnCompleteListener( OnCompleteListener<ResultT> listener )
    {
        return listen( OnCompleteListener.class, listener, false );
    }

    public StorageTask<ResultT> removeOnSuccessListener( OnSuccessListener<? super ResultT> listener )
    {
        return listen( OnSuccessListener.class, listener, false );
    }

    public StorageTask<ResultT> removeOnFailureListener( OnFailureListener listener )
    {
        return listen( OnFailureListener.class, listener, false );
    }
}
