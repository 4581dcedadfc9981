/*
 * Wraps one DatabaseReference under the identifier DatabaseController stored it with, and turns
 * its asynchronous Firebase results into events tagged with that identifier. It reuses the query
 * base class by passing it no query, then overrides the four listener methods so the inherited
 * value and child listeners attach to the reference itself. Write methods return as soon as the
 * request is handed to Firebase, and success or failure arrives later as a dbref: event.
 * Transactions are tracked by their own UUIDs so a result sent back later can resume the matching
 * TransactionController.
 */
package com.elsarix.extension.firebase.database.controller;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceEvent;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DatabaseReferenceController extends QueryController 
{
	public static final String TAG = "DatabaseReferenceController";
	
	private DatabaseReference _reference;
	
	private Map<String,TransactionController> _transactions = null;
	
	
	public DatabaseReferenceController( String identifier, IExtensionContext extContext, DatabaseReference ref ) 
	{
		// The base class gets null as its query; listening goes through _reference in the
		// overrides below instead.
		super( identifier, extContext, null );
		_reference = ref;
		_transactions = new HashMap<String, TransactionController>();
	}
	
	
	
	public DatabaseReference getReference()
	{
		return _reference;
	}
	
	
	
	@Override
	public void dispose()
	{
		// Afterwards both _reference and _transactions are null, so this controller must not be
		// used again.
		super.dispose();
		_reference = null;
		
		_transactions.clear();
		_transactions = null;
	}
	
	
	
	/*
	 * 						REFERENCE 
	 */
	public String getKey()
	{
		// Firebase gives null as the root reference's key, so this can return null for the root;
		// "" comes back only when _reference is null.
		if (_reference != null)
		{
			return _reference.getKey();
		}
		else
		{
			return "";
		}
	}
	
	
	
	public boolean setValue( Object value, String priority )
	{
		Logger.d( TAG, "setValue( )" );
		
		// The true returned below only means the write was handed to Firebase. The outcome comes
		// later as dbref:setvalue:complete, or as dbref:setvalue:error with the SDK's error code
		// and message.
		_reference.setValue( value, priority, new DatabaseReference.CompletionListener() 
		{
			@Override
			public void onComplete(DatabaseError error, DatabaseReference ref) 
			{
                // The context may be null by the time the callback runs, and nothing is sent then.
                if ( _extContext == null ) return;
                
                if ( error == null )
                {
                	_extContext.dispatchEvent( "dbref:setvalue:complete", 
                			DatabaseReferenceEvent.formatForEvent(_identifier)  );
                }
                else
                {
                	_extContext.dispatchEvent( "dbref:setvalue:error", 
                			DatabaseReferenceEvent.formatForErrorEvent(_identifier, error.getCode(), error.getMessage()) );
                }
            }
		});
		
		return true;
	}
	
	
	public boolean removeValue()
	{
		Logger.d( TAG, "removeValue()" );
		
		// Follows the same complete/error event pattern as setValue, under dbref:removevalue.
		_reference.removeValue( new DatabaseReference.CompletionListener() 
		{
			@Override
			public void onComplete(DatabaseError error, DatabaseReference ref) 
			{
                if ( _extContext == null ) return;
                
                if ( error == null )
                {
                	_extContext.dispatchEvent( "dbref:removevalue:complete", 
                			DatabaseReferenceEvent.formatForEvent(_identifier)  );
                }
                else
                {
                	_extContext.dispatchEvent( "dbref:removevalue:error", 
                			DatabaseReferenceEvent.formatForErrorEvent(_identifier, error.getCode(), error.getMessage()) );
                }
            }
		});
		
		return true;
	}
	
	
	public boolean once()
	{
		Logger.d( TAG, "once()" );
		// A single-value listener fires once, so one call sends either dbref:once:complete with
		// the snapshot or dbref:once:error.
		_reference.addListenerForSingleValueEvent( new ValueEventListener() 
		{
			@Override
			public void onCancelled(DatabaseError error) 
			{
				Logger.d( TAG, "once():onCancelled: " );
				if ( _extContext == null ) return;
				_extContext.dispatchEvent( "dbref:once:error", DatabaseReferenceEvent.formatForErrorEvent( _identifier, error.getCode(), error.getMessage() ) );
			}

			@Override
			public void onDataChange( DataSnapshot data ) 
			{
				Logger.d( TAG, "once():onDataChange: " );
				if ( _extContext == null ) return;
				_extContext.dispatchEvent( "dbref:once:complete", DatabaseReferenceEvent.formatSnapshotForEvent( _identifier, data ) );
			}
		});
		
		return true;
	}
	
	
	
	public boolean updateChildren( Map<String, Object> value )
	{
		Logger.d( TAG, "updateChildren()" );
		 
		// A null map returns false with no event. A synchronous exception from Firebase instead
		// sends dbref:updatechildren:error with code 0 and also returns false.
		if (value != null)
		{
			try
			{
				_reference.updateChildren( value, new DatabaseReference.CompletionListener() 
		        {
		            @Override
		            public void onComplete(DatabaseError error, DatabaseReference ref) 
		            {
		                if ( _extContext == null ) return; 
		                
		                if ( error == null )
		                {
		                	_extContext.dispatchEvent( "dbref:updatechildren:complete", 
		                			DatabaseReferenceEvent.formatForEvent(_identifier)  );
		                }
		                else
		                {
		                	_extContext.dispatchEvent( "dbref:updatechildren:error", 
		                			DatabaseReferenceEvent.formatForErrorEvent(_identifier, error.getCode(), error.getMessage()) );
		                }
		            }
		        } );
				return true;
			}
			catch (Exception e)
			{				
				_extContext.dispatchEvent( "dbref:updatechildren:error", 
                		DatabaseReferenceEvent.formatForErrorEvent( _identifier, 0, e.getMessage() ) );
			}
		}
		return false;
	}
	
	
	public String runTransaction( boolean applyLocally )
	{
		Logger.d( TAG, "runTransaction( %b )", applyLocally );
		
		// The transaction is stored before runTransaction starts, so a later resultForTransaction
		// with the returned id can find it and resume it.
		String	id = UUID.randomUUID().toString();
		TransactionController t = new TransactionController( _identifier, id, _extContext );
		_transactions.put( id, t );
		
		_reference.runTransaction( t, applyLocally );
		
		return id;
	}
	
	
	public void resultForTransaction( String transactionId, String dataIdentifier, TransactionResult result )
	{
		Logger.d( TAG, "resultForTransaction( %s )", transactionId );
		TransactionController t = _transactions.get( transactionId );
		if (t != null)
		{
			t.setResultAndResume( dataIdentifier, result );
		}
		else
		{
			// An unknown transaction id is only logged, and nothing is resumed.
			Logger.d( TAG, "Could not find transaction: %s", transactionId );
		}
	}
	
	
	
	/*
	 * 								ON DISCONNECT
	 */
	public boolean onDisconnect_cancel()
	{
		Logger.d( TAG, "onDisconnect_cancel()" );
		// The onDisconnect methods register an operation the server runs when this client
		// disconnects. Their completion listeners do nothing, so no event reports whether
		// registration worked, and true only means the request was sent.
		_reference.onDisconnect().cancel( new DatabaseReference.CompletionListener() 
		{
			@Override
			public void onComplete(DatabaseError error, DatabaseReference ref) 
			{
			}
		} );
		return true;
	}
	
	
	public boolean onDisconnect_removeValue()
	{
		Logger.d( TAG, "onDisconnect_removeValue()" );
		_reference.onDisconnect().removeValue( new DatabaseReference.CompletionListener() 
		{
			@Override
			public void onComplete(DatabaseError error, DatabaseReference ref) 
			{
			}
		} );
		
		return true;
	}
	
	
	public boolean onDisconnect_updateChildren( Map<String, Object> value )
	{
		Logger.d( TAG, "onDisconnect_updateChildren()" );
		 
		// A null map returns false and registers nothing.
		if (value != null)
		{
			_reference.onDisconnect().updateChildren( value, new DatabaseReference.CompletionListener() 
	        {
	            @Override
	            public void onComplete(DatabaseError error, DatabaseReference ref) 
	            {
	                if ( _extContext == null ) return; 
	            }
	        } );
			return true;
		}
		return false;
	}
	
	
	public boolean onDisconnect_setValue( Object value, String priority )
	{
		Logger.d( TAG, "onDisconnect_setValue( )" );
		 
		_reference.onDisconnect().setValue( value, priority, new DatabaseReference.CompletionListener() 
        {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) 
            {
            }
        } );
		
		return true;
	} 
	
	
	/*
	 * 									QUERY
	 */
	@Override
	public boolean addValueEventListener() 
	{
		Logger.d( TAG, "addValueEventListener()" );
		
		// The inherited listener is attached straight to the reference. When _reference is null
		// the call does nothing, but it still returns true.
		if (_reference != null)
		{
			_reference.addValueEventListener( _eventListener );
		}
		
		return true;
	}
	@Override
	public boolean addChildEventListener() 
	{
		Logger.d( TAG, "addChildEventListener()" );
		
		if (_reference != null)
		{
			_reference.addChildEventListener( _childListener );
		}
		
		return true;
	}
	@Override
	public boolean removeValueEventListener() 
	{
		Logger.d( TAG, "removeValueEventListener()" );
		
		if (_reference != null)
		{
			// Removal must pass the same listener object that was added, which is why add and
			// remove both use the inherited _eventListener and _childListener.
			_reference.removeEventListener( _eventListener );
		}
		
		return true;
	}
	@Override
	public boolean removeChildEventListener() 
	{
		Logger.d( TAG, "removeChildEventListener()" );
		
		if (_reference != null)
		{
			_reference.removeEventListener( _childListener );
		}
		
		return true;
	}
	
}
