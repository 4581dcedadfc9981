package com.elsarix.extension.firebase.firestore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import host.AirHost;
import host.AirRuntime;

/**
 * host.AirHost, with a way to use what a line answers in later lines, since Firestore's functions
 * answer identifiers made at run time. Two more line forms:
 *   ["$name", context, function, args...]   call, and keep the result as "$name"
 *   ["$name", "@event", code, field]        keep a field of the latest event with that code
 * A later argument "$name" stands for what was kept. Every other line goes to AirHost as it is.
 * Run it with: mvn test -Dtest=FirestoreHost -Dcalls=example/firestore.calls
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreHost
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        AirRuntime runtime = new AirRuntime( System.out );
        Method hostLine = AirHost.class.getDeclaredMethod( "run", AirRuntime.class, JSONArray.class );
        hostLine.setAccessible( true );
        Map<String, String> kept = new HashMap<>();
        for (String line : Files.readAllLines( Paths.get( System.getProperty( "calls" ) ), StandardCharsets.UTF_8 ))
        {
            if (line.trim().isEmpty() || line.trim().startsWith( "#" )) continue;
            System.out.println( "> " + line.trim() );
            for (Map.Entry<String, String> k : kept.entrySet()) line = line.replace( JSONObject.quote( k.getKey() ), JSONObject.quote( k.getValue() ) );
            try
            {
                JSONArray call = new JSONArray( line );
                String head = call.getString( 0 );
                if (!head.startsWith( "$" )) hostLine.invoke( null, runtime, call );
                else if (call.getString( 1 ).equals( "@event" )) keep( kept, head, new JSONObject( runtime.event( call.getString( 2 ) ) ).getString( call.getString( 3 ) ) );
                else
                {
                    Object[] args = new Object[call.length() - 3];
                    for (int i = 0; i < args.length; i++) args[i] = call.get( i + 3 );
                    keep( kept, head, String.valueOf( runtime.callValue( call.getString( 1 ), call.getString( 2 ), args ) ) );
                }
            }
            catch (Exception ex)
            {
                System.out.println( "  ! " + (ex instanceof InvocationTargetException ? ex.getCause() : ex) );
            }
            runtime.idle();
        }
        runtime.close();
    }

    private static void keep( Map<String, String> kept, String name, String value )
    {
        kept.put( name, value );
        System.out.println( "  " + name + " = " + JSONObject.quote( value ) );
    }
}
