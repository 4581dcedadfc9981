// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served: the initializer
// class that the runtime loads for an extension.
package com.adobe.fre;

public interface FREExtension
{
    void initialize();

    FREContext createContext( String contextType );

    void dispose();
}
