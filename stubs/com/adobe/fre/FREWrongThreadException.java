// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served: one of the
// exceptions that the FREObject members declare.
package com.adobe.fre;

public class FREWrongThreadException extends Exception
{
    public FREWrongThreadException() { super(); }

    public FREWrongThreadException( String message ) { super( message ); }
}
