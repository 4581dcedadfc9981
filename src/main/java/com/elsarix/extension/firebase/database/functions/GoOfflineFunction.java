/*
 * Native entry that tells the database controller to go offline when the context is initialised.
 * It always returns null, whether it acted, skipped or threw; exceptions are passed to
 * Errors.handleException.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class GoOfflineFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			DatabaseContext ctx = (DatabaseContext)context;
			if (ctx.initialised)
			{
				ctx.controller().goOffline();
			}
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return result;
	}

}
