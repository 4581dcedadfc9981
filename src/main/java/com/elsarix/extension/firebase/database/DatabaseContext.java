/*
 * Acts as the AIR native-extension context for the Firebase Realtime Database bridge. It gives the
 * runtime a table that maps function names called from ActionScript to function objects. It owns
 * one lazily created DatabaseController, exposed through controller(). On construction it
 * registers with the Android activity wrapper, then forwards activity results and lifecycle
 * changes to the controller once one exists. Events go back to ActionScript through dispatchEvent,
 * with a delayed retry on the main thread if sending throws, and dispose unhooks the wrapper
 * listeners and disposes the controller.
 */
package com.elsarix.extension.firebase.database;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.controller.DatabaseController;
import com.elsarix.extension.firebase.database.functions.GetReferenceFromUrlFunction;
import com.elsarix.extension.firebase.database.functions.GetReferenceFunction;
import com.elsarix.extension.firebase.database.functions.GetSdkVersionFunction;
import com.elsarix.extension.firebase.database.functions.GoOfflineFunction;
import com.elsarix.extension.firebase.database.functions.GoOnlineFunction;
import com.elsarix.extension.firebase.database.functions.ImplementationFunction;
import com.elsarix.extension.firebase.database.functions.IsSupportedFunction;
import com.elsarix.extension.firebase.database.functions.PurgeOutstandingWritesFunction;
import com.elsarix.extension.firebase.database.functions.SetPersistenceEnabledFunction;
import com.elsarix.extension.firebase.database.functions.VersionFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.ChildFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.DisposeFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.GetKeyFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.GetParentFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.GetRootFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.KeepSyncedFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.OnceFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.PushFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.RemoveValueFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.ResultForTransactionFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.RunTransactionFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.SetValueFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.UpdateChildrenFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.disconnect.CancelFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.AddChildListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.AddValueListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.EndAtFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.EqualToFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.LimitToFirstFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.LimitToLastFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByChildFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByKeyFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByPriorityFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByValueFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.RemoveChildListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.RemoveValueListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.StartAtFunction;

import java.util.HashMap;
import java.util.Map;

public class DatabaseContext extends FREContext implements ActivityResultCallback, StateChangeCallback, IExtensionContext 
{
	public static final String	TAG						= "DatabaseContext";
	
	public static final String	VERSION					= "1.0";
	public static final String	IMPLEMENTATION			= "Android";
	
	/**
	 * Starts true and nothing in this class changes it, so isInitialised reports true for the
	 * whole life of the context.
	 */
	public boolean				initialised				= true;
	
	public boolean isInitialised()
	{
		return initialised;
	}


	/**
	 * Registering here means callbacks can arrive before any controller exists; the handlers below
	 * drop them in that case, and dispose must remove both listeners so the wrapper stops calling
	 * this context.
	 */
	public DatabaseContext()
	{
		_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		_aaw.addActivityResultListener(this);
		_aaw.addActivityStateChangeListner(this);
	}
	
	
	private DatabaseController _controller = null;
	/**
	 * Builds the controller on the first call and returns that same instance until dispose clears
	 * it; a call after dispose builds a fresh one. Lifecycle and activity-result forwarding only
	 * start after this has been called at least once.
	 */
	public DatabaseController controller()
	{
		if (_controller == null)
		{
			_controller = new DatabaseController( this );
		}
		return _controller;
	}
	
	
	/*
	 * IExtensionContext
	 */
	@Override
	public void dispatchEvent( final String code, final String data ) 
	{
		// Sends a status event with code as the event code and data as its level string. If the
		// send throws, the same code and data are posted to the main looper and retried 500 ms
		// later through the context held by DatabaseExtension, so a failed send is retried instead
		// of dropped at once.
		try
        {
			this.dispatchStatusEventAsync( code, data );
        }
        catch (Exception e)
        {
        	Handler handler = new Handler( Looper.getMainLooper() );
        	handler.postDelayed( new Runnable() {
				
				@Override
				public void run()
				{
					DatabaseExtension.context.dispatchEvent( code, data );
				}
			}, 500 );
        }
	}
	
	
	
	/**
	 * The null checks make a second dispose do nothing, and clearing _controller means lifecycle
	 * events that arrive afterwards are ignored.
	 */
	@Override
    public void dispose() 
    {
		if (_aaw != null)
        {
			_aaw.removeActivityResultListener(this);
			_aaw.removeActivityStateChangeListner(this);
            _aaw = null;
        }
		if (_controller != null)
		{
			_controller.dispose();
			_controller = null;
		}
    }
	
    private AndroidActivityWrapper _aaw;



	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		// Each call builds a new map with new function objects. The keys are the names the calling
		// side uses to reach each function, so renaming a key breaks that call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		functionMap.put( "isSupported", 				new IsSupportedFunction() );
		functionMap.put( "version", 					new VersionFunction() );
		functionMap.put( "implementation", 				new ImplementationFunction() );

		functionMap.put( "setPersistenceEnabled", 		new SetPersistenceEnabledFunction() );
		functionMap.put( "getSdkVersion", 				new GetSdkVersionFunction() );
		functionMap.put( "goOnline", 					new GoOnlineFunction() );
		functionMap.put( "goOffline", 					new GoOfflineFunction() );
		functionMap.put( "purgeOutstandingWrites", 		new PurgeOutstandingWritesFunction() );
		functionMap.put( "getReference", 				new GetReferenceFunction() );
		functionMap.put( "getReferenceFromUrl", 		new GetReferenceFromUrlFunction() );
		
		// The databaseReference_ prefix keeps these keys apart from the top-level ones, so the
		// same verb can appear at several levels without clashing.
		functionMap.put( "databaseReference_dispose", 				new DisposeFunction() );
		functionMap.put( "databaseReference_getParent", 			new GetParentFunction() );
		functionMap.put( "databaseReference_getRoot", 				new GetRootFunction() );
		functionMap.put( "databaseReference_getKey", 				new GetKeyFunction() );
		functionMap.put( "databaseReference_child", 				new ChildFunction() );
		functionMap.put( "databaseReference_push", 					new PushFunction() );
		functionMap.put( "databaseReference_setValue", 				new SetValueFunction() );
		functionMap.put( "databaseReference_once", 					new OnceFunction() );
		functionMap.put( "databaseReference_updateChildren", 		new UpdateChildrenFunction() );
		functionMap.put( "databaseReference_removeValue", 			new RemoveValueFunction() );
		functionMap.put( "databaseReference_runTransaction", 		new RunTransactionFunction() );
		functionMap.put( "databaseReference_resultForTransaction", 	new ResultForTransactionFunction() );
		
		
		//	DISCONNECT
		functionMap.put( "databaseReference_onDisconnect_cancel", 				new CancelFunction() );
		// These three use full package names because the simple names RemoveValueFunction,
		// SetValueFunction and UpdateChildrenFunction already belong to the imported
		// reference-level classes. Importing both sets would not compile.
		functionMap.put( "databaseReference_onDisconnect_removeValue",
				new com.elsarix.extension.firebase.database.functions.databasereference.disconnect.RemoveValueFunction() );
		functionMap.put( "databaseReference_onDisconnect_setValue",
				new com.elsarix.extension.firebase.database.functions.databasereference.disconnect.SetValueFunction() );
		functionMap.put( "databaseReference_onDisconnect_updateChildren",
				new com.elsarix.extension.firebase.database.functions.databasereference.disconnect.UpdateChildrenFunction() );

		
		//	QUERIES
		functionMap.put( "query_addValueListener", 			new AddValueListenerFunction() );
		functionMap.put( "query_removeValueListener", 		new RemoveValueListenerFunction() );
		functionMap.put( "query_addChildListener", 			new AddChildListenerFunction() );
		functionMap.put( "query_removeChildListener", 		new RemoveChildListenerFunction() );
		// KeepSyncedFunction comes from the reference package but is exposed under a query_ key.
		functionMap.put( "query_keepSynced", 				new KeepSyncedFunction() );
		functionMap.put( "query_orderByChild", 				new OrderByChildFunction() );
		functionMap.put( "query_orderByKey", 				new OrderByKeyFunction() );
		functionMap.put( "query_orderByPriority", 			new OrderByPriorityFunction() );
		functionMap.put( "query_orderByValue", 				new OrderByValueFunction() );
		functionMap.put( "query_startAt", 					new StartAtFunction() );
		functionMap.put( "query_endAt", 					new EndAtFunction() );
		functionMap.put( "query_equalTo", 					new EqualToFunction() );
		functionMap.put( "query_limitToFirst", 				new LimitToFirstFunction() );
		functionMap.put( "query_limitToLast", 				new LimitToLastFunction() );
		
		return functionMap;
	}


	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// Results that arrive before controller() has ever been called, or after dispose, are
		// dropped.
		if (_controller != null)
		{
			_controller.onActivityResult( requestCode, resultCode, data );
		}
	}


	@Override
	public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state ) 
	{
		if (_controller != null)
		{
			// Each wrapper state maps one to one onto the matching controller hook, and any other
			// state falls to default and is ignored.
			switch (state)
			{
				case STARTED:
					_controller.onStart();
					break;
				case STOPPED:
					_controller.onStop();
					break;
				case PAUSED:
					_controller.onPause();
					break;
				case RESTARTED:
					_controller.onRestart();
					break;
				case DESTROYED:
					_controller.onDestroy();
					break;
				case RESUMED:
					_controller.onResume();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Required by one of the implemented callback interfaces; configuration changes are not passed
	 * on to the controller.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
    }
	
}
