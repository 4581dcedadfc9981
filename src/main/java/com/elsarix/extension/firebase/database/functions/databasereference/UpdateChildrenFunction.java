/*
 * Applies a multi-path update to the stored reference named by args[0] through the reference
 * controller's updateChildren, returning its boolean result. The result is false when the context
 * is not initialised or the identifier is unknown, and null when an exception was handled.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

import java.util.Map;

public class UpdateChildrenFunction implements FREFunction
{

	@SuppressWarnings("unchecked")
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
				// Only the raw Map type is checked at runtime. If args[1] converts to something
				// other than a Map, a ClassCastException is thrown, handled below, and the result
				// stays null. The keys and values inside the map are not checked at all.
				Map<String, Object> value = (Map<String, Object>)ObjectTypeUtils.valueFromValueWithProperties( args[1] );
				DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
				if (ref != null)
				{
					success = ref.updateChildren( value );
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
