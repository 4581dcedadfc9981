/*
 * Turns keepSynced on or off, using the flag in args[1], for the stored reference or query named
 * by args[0]. It returns true only when a match was found and keepSynced was called. It returns
 * false when the context is not initialised or nothing matches, and null if an exception was
 * passed to Errors.handleException.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.google.firebase.database.Query;

public class KeepSyncedFunction implements FREFunction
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
				boolean keepSynced = args[1].getAsBool();
				Query base = null;
				// References are looked up before queries, so a name present in both stores
				// resolves to the reference. A DatabaseReference is itself a Query, which lets
				// both branches share one variable.
				DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
				if (ref != null)
				{
					base = ref.getReference();
				}
				else
				{
					QueryController query = ctx.controller().getQueryByIdentifier( identifier );
					if (query != null)
						base = query.getQuery();
				}
				if (base != null)
				{
					base.keepSynced( keepSynced );
					success = true;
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
