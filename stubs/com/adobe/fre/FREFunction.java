// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served: a native function
// that ActionScript calls by name.
package com.adobe.fre;

public interface FREFunction
{
    FREObject call( FREContext context, FREObject[] args );
}
