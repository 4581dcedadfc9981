/*
 * Wraps one Firebase query with a value listener and a child listener and forwards each of their
 * callbacks to the extension context as a named event, tagged with this controller's identifier.
 * Callers attach or detach each listener with the add and remove methods. dispose detaches both
 * and then clears the identifier, context and query. After that, add and remove do nothing because
 * the query is null, and any callback that still arrives is logged and dropped because the context
 * is null.
 */
package com.elsarix.extension.firebase.database.controller;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceChildEvent;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceEvent;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class QueryController
{
	/**
	 * Tag passed to every Logger.d call in this class.
	 */
	public static final String TAG = "QueryController";


    ////////////////////////////////////////////////////////////////////////
    //
    // EVENT HANDLERS
    //
    ////////////////////////////////////////////////////////////////////////

    protected ValueEventListener _eventListener = new ValueEventListener()
    {
    	// Value listener: both callbacks build their payload from _identifier, so events can be
    	// routed back to this query.
    	@Override
    	public void onCancelled( DatabaseError databaseError )
    	{
    		Logger.d( TAG, "[%s]:onCancelled()", _identifier );
    		// dispose sets the context to null, so a late callback after disposal is logged but
    		// sends no event.
    		if (_extContext == null)
    			return;
    	
			// The error payload carries the identifier, the Firebase error code and the error
			// message.
			_extContext.dispatchEvent( 
					"dbref:value:changed:error", 
					DatabaseReferenceEvent.formatForErrorEvent( _identifier, databaseError.getCode(), databaseError.getMessage() ) );
    	}
    
    	@Override
    	public void onDataChange( DataSnapshot dataSnapshot )
    	{
    		Logger.d( TAG, "[%s]:onDataChange()", _identifier );
    		if (_extContext == null)
    			return;
    	
			// The whole snapshot under the query is sent on every change, including the first load
			// that Firebase delivers when the listener is attached.
			_extContext.dispatchEvent( 
					"dbref:value:changed", 
					DatabaseReferenceEvent.formatSnapshotForEvent( _identifier, dataSnapshot ) );
    	}
    };
    
    
    /**
     * One listener object per controller, so removeChildEventListener detaches exactly the
     * instance that addChildEventListener attached.
     */
    protected ChildEventListener _childListener = new ChildEventListener()
    {
		@Override
		public void onCancelled( DatabaseError databaseError )
		{
			Logger.d( TAG, "[%s]:onCancelled()", _identifier );
    		if (_extContext == null)
    			return;
    		
			_extContext.dispatchEvent( 
					"dbref:child:error", 
					DatabaseReferenceChildEvent.formatForErrorEvent( _identifier, databaseError.getCode(), databaseError.getMessage() ) );
		}
		
		// previousChildName is passed through unchanged and can be null when the child sorts
		// first.
		@Override
		public void onChildAdded( DataSnapshot dataSnapshot, String previousChildName )
		{
			Logger.d( TAG, "[%s]:onChildAdded()", _identifier );
    		if (_extContext == null)
    			return;
    		
			_extContext.dispatchEvent( 
					"dbref:child:added", 
					DatabaseReferenceChildEvent.formatSnapshotForEvent( _identifier, dataSnapshot, previousChildName ) );
		}
		
		@Override
		public void onChildChanged( DataSnapshot dataSnapshot, String previousChildName )
		{
			Logger.d( TAG, "[%s]:onChildChanged()", _identifier );
    		if (_extContext == null)
    			return;
    		
			_extContext.dispatchEvent( 
					"dbref:child:changed", 
					DatabaseReferenceChildEvent.formatSnapshotForEvent( _identifier, dataSnapshot, previousChildName ) );
		}
		
		@Override
		public void onChildMoved( DataSnapshot dataSnapshot, String previousChildName )
		{
			Logger.d( TAG, "[%s]:onChildMoved()", _identifier );
    		if (_extContext == null)
    			return;
    		
			_extContext.dispatchEvent( 
					"dbref:child:moved", 
					DatabaseReferenceChildEvent.formatSnapshotForEvent( _identifier, dataSnapshot, previousChildName ) );
		}
		
		// Firebase gives no previous sibling for a removal, so null is passed in that slot.
		@Override
		public void onChildRemoved( DataSnapshot dataSnapshot )
		{
			Logger.d( TAG, "[%s]:onChildRemoved()", _identifier );
    		if (_extContext == null)
    			return;
    		
			_extContext.dispatchEvent( 
					"dbref:child:removed", 
					DatabaseReferenceChildEvent.formatSnapshotForEvent( _identifier, dataSnapshot, null ) );
		}
    };


// Variables

	protected String _identifier;
	/**
	 * Cleared by dispose; every listener callback checks it before dispatching.
	 */
	protected IExtensionContext _extContext;

	/**
	 * Read through getQuery so query functions can chain new constraints onto it.
	 */
	private Query _query;




    ////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////////////////

	public QueryController( String identifier, IExtensionContext extensionContext, Query query )
	{
		_identifier = identifier;
		_extContext = extensionContext;
		_query = query;
	}
	
	
	/**
	 * The listeners are removed before _query is cleared; clearing it first would make both
	 * removes skip and leave the listeners attached to Firebase.
	 */
	public void dispose()
	{
		removeValueEventListener();
		removeChildEventListener();
		_identifier = null;
		_extContext = null;
		_query = null;
	}

	
	

    ////////////////////////////////////////////////////////////////////////
    //
    // MAIN FUNCTIONALITY
    //
    ////////////////////////////////////////////////////////////////////////
	
	public boolean addValueEventListener()
	{
		Logger.d( TAG, "addValueEventListener()" );

		// The query is null only after dispose or when null was passed in; in that case nothing is
		// attached, yet the method still returns true.
		if (_query != null)
			_query.addValueEventListener( _eventListener );
		
		return true;
	}
	
	
	public boolean removeValueEventListener()
	{
		Logger.d( TAG, "removeValueEventListener()" );

		// Removal matches by listener instance, so the same _eventListener field must be used here
		// as in add.
		if (_query != null)
			_query.removeEventListener( _eventListener );
		
		return true;
	}
	

	
	public boolean addChildEventListener()
	{
		Logger.d( TAG, "addChildEventListener()" );

		if (_query != null)
			_query.addChildEventListener( _childListener );
		
		return true;
	}
	
	
	public boolean removeChildEventListener()
	{
		Logger.d( TAG, "removeChildEventListener()" );

		if (_query != null)
			_query.removeEventListener( _childListener );
		
		return true;
	}
	
	
	
    ////////////////////////////////////////////////////////////////////////
    //
    // GETTERS  &  SETTERS
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * @return the _query
     */
    public Query getQuery()
    {
    	// Returns null after dispose.
    	return _query;
    }

}
