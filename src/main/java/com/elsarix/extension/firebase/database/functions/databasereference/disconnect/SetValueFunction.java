/*
 * Passes a converted value and an optional priority to onDisconnect_setValue on the stored
 * reference named by args[0], returning its boolean result. args[1] is converted by
 * ObjectTypeUtils, and args[2] may be null. Returns false if the context is not initialised or the
 * identifier is unknown, and null after a handled exception.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.disconnect;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

public class SetValueFunction implements FREFunction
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
				Object value = ObjectTypeUtils.valueFromValueWithProperties( args[1] );
				// A null third argument is passed on as a null priority. The conversion of args[1]
				// happens before the lookup, so a failing conversion throws even for an unknown
				// identifier and yields a null result.
				String priority = (args[2] == null ? null : args[2].getAsString());
				DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
				if (ref != null)
				{
					success = ref.onDisconnect_setValue( value, priority );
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
