/*
 * Native entry that returns the controller's getSdkVersion string, or "" when the context is not
 * initialised, so an empty answer can also mean "not ready". It returns null if the call throws.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class GetSdkVersionFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			DatabaseContext ctx = (DatabaseContext)context;
			String version = "";
			if (ctx.initialised)
			{
				version = ctx.controller().getSdkVersion();
			}
			result = FREObject.newObject( version );
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return result;
	}

}
