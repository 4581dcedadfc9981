package host;


import com.adobe.air.AndroidActivityWrapper;
import com.ironsource.sdk.controller.w;
import com.ironsource.sdk.g.c;
import com.ironsource.sdk.g.d.e;
import com.ironsource.sdk.j.a.a;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The host example: runs a call script, one JSON array per line, through the extensions as the AIR
 * runtime would, printing each return value, every status event and the log as they come.
 * Run it with: mvn test -Dtest=AirHost -Dcalls=example/auth.calls
 *
 * Lines ("#" starts a comment):
 *   ["@create", name, initializer class]    load an extension and create its context as name
 *   [name, function, args...]               call a function of that context (args as in AirRuntime)
 *   ["@state", "STARTED"]                   report an activity state change (DESTROYED destroys it)
 *   ["@intent", uri]                        set the data of the activity's launch intent
 *   ["@dispose", name]                      dispose the context and its extension
 *   ["@adunit", unit, product or null, message]   report a failed ad unit initialization
 * Between lines the main looper and worker threads run until quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost
{
    @Test
    public void run() throws Exception
    {
        String calls = System.getProperty( "calls" );
        if (calls == null) throw new IllegalArgumentException( "give the script: -Dcalls=example/<part>.calls" );

        ShadowLog.stream = System.out;
        AirRuntime runtime = new AirRuntime( System.out );
        List<String> lines = Files.readAllLines( Paths.get( calls ), StandardCharsets.UTF_8 );
        for (String line : lines)
        {
            if (line.trim().isEmpty() || line.trim().startsWith( "#" )) continue;
            System.out.println( "> " + line.trim() );
            try
            {
                run( runtime, new JSONArray( line ) );
            }
            catch (Exception ex)
            {
                System.out.println( "  ! " + ex );
            }
            runtime.idle();
        }
        runtime.close();
    }

    private static void run( AirRuntime runtime, JSONArray line ) throws Exception
    {
        String head = line.getString( 0 );
        if (head.equals( "@create" )) runtime.create( line.getString( 1 ), line.getString( 2 ) );
        else if (head.equals( "@state" )) runtime.state( AndroidActivityWrapper.ActivityState.valueOf( line.getString( 1 ) ) );
        else if (head.equals( "@intent" )) runtime.intent( line.isNull( 1 ) ? null : line.getString( 1 ) );
        else if (head.equals( "@dispose" )) runtime.dispose( line.getString( 1 ) );
        else if (head.equals( "@adunit" )) adUnit( e.valueOf( line.getString( 1 ) ), line.isNull( 2 ) ? null : new c( line.getString( 2 ) ), line.getString( 3 ) );
        else
        {
            Object[] args = new Object[line.length() - 2];
            for (int i = 0; i < args.length; i++) args[i] = line.get( i + 2 );
            System.out.println( "  -> " + show( runtime.callValue( head, line.getString( 1 ), args ) ) );
        }
    }

    /** Runs InitFailedRunnable with the stand-in controller, whose listeners print what they get. */
    private static void adUnit( e unit, c product, String message ) throws Exception
    {
        w controller = new w( new w.OfferwallListener()
        {
            @Override
            public void onOfferwallInitFail( String m )
            {
                System.out.println( "  [offerwall] onOfferwallInitFail(" + m + ")" );
            }

            @Override
            public void onGetOWCreditsFailed( String m )
            {
                System.out.println( "  [offerwall] onGetOWCreditsFailed(" + m + ")" );
            }
        } );
        for (final e u : Arrays.asList( e.RewardedVideo, e.Interstitial, e.Banner ))
        {
            controller.setAdUnitListener( u, new a()
            {
                @Override
                public void a( e adUnit, String productName, String m )
                {
                    System.out.println( "  [" + u + " listener] " + adUnit + ", " + productName + ", " + m );
                }
            } );
        }
        Constructor<?> constructor = Class.forName( "com.ironsource.sdk.controller.InitFailedRunnable" )
                .getDeclaredConstructor( w.class, e.class, c.class, String.class );
        constructor.setAccessible( true );
        ((Runnable)constructor.newInstance( controller, unit, product, message )).run();
    }

    private static String show( Object value )
    {
        if (value instanceof String) return JSONObject.quote( (String)value );
        if (value instanceof byte[]) return "ByteArray " + JSONObject.quote( new String( (byte[])value, StandardCharsets.UTF_8 ) );
        if (value instanceof Double && (Double)value == Math.rint( (Double)value )) return String.valueOf( ((Double)value).longValue() );
        return String.valueOf( value );
    }
}
