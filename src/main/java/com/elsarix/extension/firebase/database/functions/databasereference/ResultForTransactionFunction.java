/*
 * Native function that takes a transaction result from the AIR side and hands it to the database
 * reference controller that owns the transaction. It reads four arguments, builds a
 * TransactionResult from the fourth when it is present, and looks up the controller by the first.
 * It then calls resultForTransaction with the transaction and data identifiers. It always returns
 * null, and failures go to Errors.handleException rather than being thrown.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.TransactionResult;
import com.elsarix.extension.firebase.database.controller.TransactionResultData;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

public class ResultForTransactionFunction implements FREFunction 
{

	public ResultForTransactionFunction()
	{
	}


	/**
	 * Arguments: reference identifier, transaction id, data identifier, transaction result (may be null).
	 * Passes the result on to the matching reference controller.
	 */
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			DatabaseContext dtContext = (DatabaseContext)context;
			// Before the context is initialised the call does nothing, and no argument is read.
			if (!dtContext.isInitialised())
				return null;
			
			String identifier = args[0].getAsString();
			String tid = args[1].getAsString();
			String dataIdentifier = args[2].getAsString();
			TransactionResult result = null;
			// A null fourth argument is forwarded as a null result, not as an empty
			// TransactionResult.
			if (args[3] != null)
			{
				result = new TransactionResult();
				result.shouldAbort = args[3].getProperty( "shouldAbort" ).getAsBool();
				// If the nested conversion fails, resultData is null while shouldAbort is still
				// set from the argument.
				result.resultData = resultDataFromFREObject( args[3].getProperty( "resultData" ) );
			}
			
			DatabaseReferenceController controller = dtContext.controller().getReferenceByIdentifier( identifier );
			// An unknown reference identifier drops the result without any error.
			if (controller != null)
			{
				controller.resultForTransaction( tid, dataIdentifier, result );
			}
			
		}
		catch (Exception e)
		{
			Errors.handleException(context, e);
		}

		return null;
	}
	
	
	
	
	/**
	 * Expects an object with an optional "priority" and a "valueWithProperties" wrapper. Any
	 * exception is printed and null is returned, so a bad value never aborts the caller.
	 */
	private TransactionResultData resultDataFromFREObject( FREObject obj )
	{
		try
		{
			TransactionResultData resultData = new TransactionResultData();
			resultData.priority = (obj.getProperty( "priority" ) == null) ? null : obj.getProperty( "priority" ).getAsString();
			resultData.value = ObjectTypeUtils.valueFromValueWithProperties( obj.getProperty( "valueWithProperties" ) );
			return resultData;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


}
