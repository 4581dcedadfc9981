/*
 * Forwards to onDisconnect_removeValue on the stored reference named by args[0] and returns
 * whatever boolean it gives. Only stored references are searched, not queries. False covers both
 * an uninitialised context and an unknown identifier; null means an exception was handled by
 * Errors.handleException.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.disconnect;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class RemoveValueFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			DatabaseContext ctx = (DatabaseContext)context;
			boolean success = false;
			if (ctx.initialised)
			{
				String identifier = args[0].getAsString();
				DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
				if (ref != null)
				{
					success = ref.onDisconnect_removeValue();
				}
			}
			result = FREObject.newObject( success );
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return result;
	}

}
