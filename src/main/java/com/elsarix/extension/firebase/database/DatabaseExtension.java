/*
 * AIR extension entry that creates a fresh DatabaseContext on each createContext call. It keeps
 * the latest one in a static field until dispose clears it.
 */
package com.elsarix.extension.firebase.database;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads: it makes the DatabaseContext and keeps it for the
 * context's dispatch retry.
 */
public class DatabaseExtension implements FREExtension
{
	/**
	 * Null before createContext and after dispose; each createContext call replaces the previous
	 * value.
	 */
	public static DatabaseContext context;


	@Override
	public FREContext createContext( String type )
	{
		context = new DatabaseContext();
		return context;
	}


	@Override
	public void dispose()
	{
		context = null;
	}


	@Override
	public void initialize()
	{
	}

}
