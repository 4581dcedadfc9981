package com.elsarix.extension.firebase.database.controller;

import android.os.Handler;
import android.os.Looper;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceEvent;
import com.elsarix.extension.firebase.database.utils.JSONUtils;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Bridges a Firebase transaction to the AS3 side. Each doTransaction call blocks its thread until
 * setResultAndResume supplies an outcome.
 */
public class TransactionController implements Transaction.Handler
{
	public static final String TAG = "TransactionController";


	/**
	 * One field shared by every doTransaction run of this controller. It is written by
	 * setResultAndResume, which also sets _resumed, and read once _resumed is set.
	 */
	private TransactionResult _result = null;
	private boolean _resumed = false;

	private final String _databaseReferenceIdentifier;
	private final String _transactionIdentifier;
	private final IExtensionContext _extContext;
	private final Map<String, MutableData>	_data;		//	map of MutableData objects used in transactions

	
	public TransactionController( String databaseReferenceIdentifier, String transactionIdentifier, IExtensionContext extContext )
	{
		_databaseReferenceIdentifier = databaseReferenceIdentifier;
		_transactionIdentifier = transactionIdentifier;
		_extContext = extContext;
		_data = new HashMap<String, MutableData>();
	}
	

	
	/**
	 * Formats the transaction data as a JSON string for the event, or "{}" on failure
	 */
	public static String formatMutableDataForEvent( String databaseReferenceIdentifier, String transactionIdentifier, String dataidentifier, MutableData mutableData )
    {
    	try
    	{
	    	JSONObject data = new JSONObject();
	    	data.put("id",  databaseReferenceIdentifier );
	    	data.put("tid", transactionIdentifier );
	    	data.put("dataid", dataidentifier );
	    	// With null data, the "mutableData" key is left out rather than written as null.
	    	if (mutableData != null)
	    		data.put("mutableData", JSONUtils.mutableDataToJson( mutableData ) );
	    	Logger.d( TAG, "formatMutableDataForEvent(): %s", data.toString() );
			return data.toString();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return "{}";
    }
	
	    

    ////////////////////////////////////////////////////////////////////////
    //
    // MAIN FUNCTIONALITY
    //
    ////////////////////////////////////////////////////////////////////////
	
    private void updateMutableData( MutableData mutableData, TransactionResultData resultData )
    {
    	mutableData.setValue( resultData.value );
    	mutableData.setPriority( resultData.priority );
    }
    
    
	@Override
	public Transaction.Result doTransaction( MutableData mutableData )
	{
		Logger.d( TAG, "doTransaction( %s )", (mutableData==null?"null":mutableData.toString()) );
		
		try
		{
			// A fresh identifier is made for each run, since Firebase may run the handler again
			// with newer data.
			final String dataIdentifier = UUID.randomUUID().toString();
			_data.put( dataIdentifier, mutableData );
			synchronized (this)
			{
				_resumed = false;
			}
			
			//
			//	Dispatch an event to AS3 so that it can expect to receive
			//	a MutableData object that it can access/manipulate and return
			//	to the runtime
			//
			
			new Handler( Looper.getMainLooper() ).post( new Runnable()
			{
				@Override
				public void run()
				{
					_extContext.dispatchEvent(
							"doTransaction",
							formatMutableDataForEvent( _databaseReferenceIdentifier, _transactionIdentifier, dataIdentifier, _data.get( dataIdentifier ) ) );
				}
			} );
			
			//
			//	Wait for the continue with transaction result event
			//
			
			Logger.d( TAG, "resultForTransaction(): %s", Thread.currentThread().getName() );
			Logger.d( TAG, "resultForTransaction(): wait: %s", dataIdentifier );
			
			// Blocks until setResultAndResume has answered this run, even if it answered before the
			// wait began. The dispatch was posted to the main looper, so this thread must not be the
			// main thread.
			synchronized (this)
			{
				while (!_resumed)
					wait();
			}
			
			Logger.d( TAG, "resultForTransaction(): continue: %s", dataIdentifier );
			
			// A null result, an abort request, an interrupt or any exception all end in
			// Transaction.abort().
			if (_result != null && _result.shouldAbort == false)
			{
				updateMutableData( mutableData, _result.resultData );
				return Transaction.success( mutableData );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return Transaction.abort();
	}



	@Override
	public void onComplete( DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot )
	{
		// Not committed with no error means the handler aborted. That case is reported as code -1
		// with "aborted". In the last branch databaseError is non-null.
		if (committed && databaseError == null)
		{
			_extContext.dispatchEvent( 
					"dbref:transaction:complete", 
					DatabaseReferenceEvent.formatSnapshotForEvent( _databaseReferenceIdentifier, _transactionIdentifier, dataSnapshot ) );
		}
		else if (!committed && databaseError == null )
		{
			_extContext.dispatchEvent( 
					"dbref:transaction:error", 
					DatabaseReferenceEvent.formatForErrorEvent( _databaseReferenceIdentifier, _transactionIdentifier, -1, "aborted" ) );
		}
		else
		{
			_extContext.dispatchEvent( 
					"dbref:transaction:error", 
					DatabaseReferenceEvent.formatForErrorEvent( _databaseReferenceIdentifier, _transactionIdentifier, databaseError.getCode(), databaseError.getMessage() ) );

		}
	}
	
	
	/**
	 * Continue with the associated transaction
	 */
	public void setResultAndResume( String dataIdentifier, TransactionResult result )
	{
		Logger.d( TAG, "setResultAndResume( %s, %s )", dataIdentifier, result );
		
		// The result is stored before notifyAll, so the woken thread reads it.
		synchronized (this)
		{
			_result = result;
			_resumed = true;
			notifyAll();
		}
	}
	
	


}
