/*
 * Registers a value event listener on the stored reference or query named by args[0] and returns
 * the boolean from addValueEventListener. It returns false when the context is not initialised or
 * no stored item matches, and null when an exception was handled.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.query;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class AddValueListenerFunction implements FREFunction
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
				// A reference controller is usable as a QueryController, so references and queries
				// share this path. A reference with the same identifier is preferred over a query.
				QueryController query = ctx.controller().getReferenceByIdentifier( identifier );
				if (query == null)
					query = ctx.controller().getQueryByIdentifier( identifier );
				if (query != null)
				{
					success = query.addValueEventListener();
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
