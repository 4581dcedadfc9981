/*
 * Owns the FirebaseDatabase instance and two registries that map string identifiers to wrapper
 * controllers: one for references and one for queries. A caller can hold a plain string and look
 * the wrapper up again later. References are keyed by their path, so one location maps to one
 * shared controller, while each stored query gets a random UUID. Failures from the database go to
 * Errors.handleException and come back as an empty identifier or false instead of being thrown.
 */
package com.elsarix.extension.firebase.database.controller;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.UUID;

public class DatabaseController extends ActivityStateListener
{
	public static final String TAG = "DatabaseController";
	
	private IExtensionContext	_extContext;
	private FirebaseDatabase	_database;
	private HashMap<String,DatabaseReferenceController> _references;
	private HashMap<String,QueryController> _queries;
	
	
	public DatabaseController( IExtensionContext extContext )
	{
		_extContext = extContext;
		_references 	= new HashMap<String, DatabaseReferenceController>();
		_queries 		= new HashMap<String, QueryController>();
		
		// getInstance returns the default app's database, so online state and persistence set here
		// apply to every user of that instance.
		_database = FirebaseDatabase.getInstance();
	}
	
	
	public void dispose()
	{
		if (_database != null)
		{
			_database = null;
		}
		for (DatabaseReferenceController r : _references.values()) r.dispose();
		for (QueryController q : _queries.values()) q.dispose();
		_references.clear();
		_queries.clear();
		_extContext = null;
	}
	
	
	/**
	 * Both maps are checked because an identifier may belong to either. Reference ids are paths
	 * shared by every caller of that path, so disposing one here disposes it for all holders.
	 */
	public void disposeByIdentifier( String identifier )
	{
		Logger.d( TAG, "disposeByIdentifier( %s )", identifier );
		DatabaseReferenceController i = _references.get( identifier );
		if (i != null)
		{
			i.dispose();
			_references.remove( identifier );
		}
		QueryController q = _queries.get( identifier );
		if (q != null)
		{
			q.dispose();
			_queries.remove( identifier );
		}
	}
	
	
	public QueryController getQueryByIdentifier( String identifier )
    {
        Logger.d( TAG, "getQueryByIdentifier( %s )", identifier );
        return _queries.get(identifier);
    }


	public String getReference( String path )
	{
		Logger.d( TAG, "getReference( %s )", path );
		String id = "";
		try
		{
			// A null or empty path gives the root reference.
			DatabaseReference ref = (path != null && path.length() > 0)
					? _database.getReference( path )
					: _database.getReference();
			
			id = this.storeReference( ref );
		}
		catch (Exception e) 
		{
			Errors.handleException( e );
		}
		return id;
	}


	public DatabaseReferenceController getReferenceByIdentifier( String identifier )
	{
		Logger.d( TAG, "getReferenceFromIdentifier( %s )", identifier );
		return _references.get( identifier );
	}
	
	
	public String getReferenceFromUrl( String url )
	{
		Logger.d( TAG, "getReferenceFromUrl( %s )", url );
		String id = "";
		try 
		{
			// A null or empty url returns "" without touching the database.
			if (url != null && url.length() > 0)
			{
				DatabaseReference reference = _database.getReferenceFromUrl( url );
				id = this.storeReference( reference );
			}
		}
		catch (Exception e) 
		{
			Errors.handleException( e );
		}
		return id;
	}
	
	
	
	public String getSdkVersion()
	{
		Logger.d( TAG, "getSdkVersion()" );
		String version = "";
		try
		{
			version = FirebaseDatabase.getSdkVersion();
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
		return version;
	}
	
	
	
	public void goOffline()
	{
		Logger.d( TAG, "goOffline()" );
		try
		{
			_database.goOffline();
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
	}
	
	
	public void goOnline()
	{
		Logger.d( TAG, "goOnline()" );
		try
		{
			_database.goOnline();
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
	}
	
	
	public void purgeOutstandingWrites()
	{
		Logger.d( TAG, "purgeOutstandingWrites()" );
		try
		{
			_database.purgeOutstandingWrites();
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
	}
	
	
	
	/**
	 * Returns false when the SDK rejects the call, for example when persistence is set after the
	 * database has already been used.
	 */
	public boolean setPersistenceEnabled( boolean enable )
	{
		Logger.d( TAG, "setPersistenceEnabled( %b )", enable );
		try
		{			
			_database.setPersistenceEnabled( enable );
			return true;
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
		return false;
	}
	
	
	
	public String storeQuery( final Query query )
	{
		if (query == null)
		{
			return "";
		}
		// A fresh UUID per call means the same query stored twice gets two independent
		// controllers.
		String 							id			= UUID.randomUUID().toString();
        QueryController					q		= new QueryController( id, _extContext, query );
        
        _queries.put( id, q );
		
		return id;
	}
	
	
	public String storeReference( final DatabaseReference ref )
	{
		if (ref == null)
		{
			return "";
		}
		
		// Because the id is the path, a second reference to a location already stored returns the
		// existing id, and the new DatabaseReference object is not kept.
		String 							id			= this.generateIdentifierForReference(ref);
        
        if (!_references.containsKey(id))
        {
        	DatabaseReferenceController	i	= new DatabaseReferenceController( id, _extContext, ref );
        	_references.put( id, i );
        }
        
		return id;
	}
	
	
	
	/*
	 * Builds the path of the reference from the root, e.g. "/parent/child/"
	 */
	private String generateIdentifierForReference( DatabaseReference ref )
	{
		// Recurses up the parent chain and prepends each ancestor. The root has a null key and
		// yields "/", so a reference at users/alice gives "/" + "users/" + "alice/" =
		// "/users/alice/".
		String n = ref.getKey();
		if (n == null)
		{
			n = "/";
		}
		else
		{
			n += "/";
		}
		
		if (ref.getParent() != null)
		{
			n = generateIdentifierForReference( ref.getParent() ) + n;
		}
		
		return n;
	}
	

}
