/*
 * Adds a push() child under the stored reference named by args[0], stores that new
 * DatabaseReference through the controller and returns its identifier. Later native calls can then
 * address the child by that string. An empty string means the context is not initialised or the
 * identifier is unknown; null means an exception was handled.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class PushFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			DatabaseContext ctx = (DatabaseContext)context;
			String id = "";
			if (ctx.initialised)
			{
				String identifier = args[0].getAsString();
				DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
				if (ref != null)
				{
					id = ctx.controller().storeReference( ref.getReference().push() );
				}
			}
			result = FREObject.newObject( id );
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return result;
	}

}
