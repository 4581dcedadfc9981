/*
 * Measures elapsed time from one shared start point: getTime gives whole milliseconds since the
 * last start call.
 */
package com.elsarix.extension.firebase.database.utils;

public class Timer
{
	
	private static long _startTime = 0;
	
	
	static public long getTime()
	{	 
		long now = System.nanoTime();
		return (now-_startTime)/1000000L;
	}
	
	
	static public void start()
	{	 
		_startTime = System.nanoTime();
	}
	

	
}
