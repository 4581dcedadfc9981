// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), served only as an AAR
// whose activity-scoped listeners need AARs that Maven puts on no class path.
// The producer side of a Task: the Firebase stand-ins complete their tasks through it.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult>
{
    private final Task<TResult> _task = new Task<TResult>() {};

    public Task<TResult> getTask()
    {
        return _task;
    }

    public void setResult( TResult result )
    {
        if (!_task.complete( result, null )) throw new IllegalStateException( "Task is already complete" );
    }

    public void setException( Exception e )
    {
        if (!_task.complete( null, e )) throw new IllegalStateException( "Task is already complete" );
    }
}
