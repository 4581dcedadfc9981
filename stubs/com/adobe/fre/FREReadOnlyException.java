// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served: one of the
// exceptions that the FREObject members declare.
package com.adobe.fre;

public class FREReadOnlyException extends Exception
{
    public FREReadOnlyException() { super(); }

    public FREReadOnlyException( String message ) { super( message ); }
}
