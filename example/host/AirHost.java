/*
 * Runs a call script against one shared AirRuntime. Each non-blank line that is not a "#" comment
 * is echoed, parsed as JSON, split into one or more commands and dispatched by run(AirRuntime,
 * JSONArray). The runtime then idles so that posted work and events settle before the next line.
 * Values kept by "$name" lines stay in _kept for the whole run and are pasted into later lines as
 * JSON strings. A failing line is printed and the script goes on, and close() at the end disposes
 * every context still open.
 */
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 *   ["$name", name, function, args...]      call, and keep the result as "$name"
 *   ["$name", "@event", code, field]        keep a field of the latest event with that code
 *   [[line], [line], ...]                   run several lines back to back, with no wait between
 * A later argument "$name" stands for what was kept. Between lines the main looper and worker
 * threads run until quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost
{
    @Test
    public void run() throws Exception
    {
        // The script path comes only from this property; without it the run stops at once.
        String calls = System.getProperty( "calls" );
        if (calls == null) throw new IllegalArgumentException( "give the script: -Dcalls=example/<part>.calls" );

        // Robolectric's captured Log output goes to stdout, so the extensions' log lines appear
        // between the echo and the results of the line that caused them.
        ShadowLog.stream = System.out;
        AirRuntime runtime = new AirRuntime( System.out );
        List<String> lines = Files.readAllLines( Paths.get( calls ), StandardCharsets.UTF_8 );
        for (String line : lines)
        {
            // Blank and "#" lines are skipped before the echo, so they neither print nor trigger
            // an idle round.
            if (line.trim().isEmpty() || line.trim().startsWith( "#" )) continue;
            System.out.println( "> " + line.trim() );
            try
            {
                JSONArray lineOrGroup = new JSONArray( line );
                // A line whose first element is itself an array is a group; any other line is
                // wrapped, so ["auth","isSupported"] runs as the one-member group
                // [["auth","isSupported"]].
                if (!(lineOrGroup.get( 0 ) instanceof JSONArray)) lineOrGroup = new JSONArray().put( lineOrGroup );
                // The members run with no idle between them; one that throws ends the group, and
                // the members after it are skipped.
                for (int i = 0; i < lineOrGroup.length(); i++) run( runtime, lineOrGroup.getJSONArray( i ) );
            }
            catch (Exception ex)
            {
                System.out.println( "  ! " + ex );
            }
            // Idling follows every line, failed ones included, so events caused before a failure
            // still arrive before the next line runs.
            runtime.idle();
        }
        runtime.close();
    }

    /**
     * Maps each "$name" to the text it kept; keeping the same name again overwrites it.
     */
    private final Map<String, String> _kept = new HashMap<String, String>();

    private void run( AirRuntime runtime, JSONArray line ) throws Exception
    {
        // The head is read before substitution, so re-keeping a name that is already kept still
        // stores under "$name" and not under its old value.
        String head = line.getString( 0 );
        String text = line.toString();
        // Only whole JSON strings are replaced: with "$u" kept as "abc", ["auth","f","$u"] becomes
        // ["auth","f","abc"], while "$user" and "x$u" stay as written. Kept values always come
        // back as strings, so a kept 3 returns as "3".
        for (Map.Entry<String, String> k : _kept.entrySet()) text = text.replace( JSONObject.quote( k.getKey() ), JSONObject.quote( k.getValue() ) );
        line = new JSONArray( text );
        if (head.startsWith( "$" ))
        {
            // For "@event", the latest payload with that code is parsed as a JSON object and the
            // field is kept as its text, so a missing field throws and the line fails. Otherwise
            // the call starts at index 1, after the "$name".
            String value = line.getString( 1 ).equals( "@event" )
                    ? new JSONObject( runtime.event( line.getString( 2 ) ) ).get( line.getString( 3 ) ).toString()
                    : String.valueOf( call( runtime, line, 1 ) );
            _kept.put( head, value );
            System.out.println( "  " + head + " = " + JSONObject.quote( value ) );
        }
        else if (head.equals( "@create" )) runtime.create( line.getString( 1 ), line.getString( 2 ) );
        else if (head.equals( "@state" )) runtime.state( AndroidActivityWrapper.ActivityState.valueOf( line.getString( 1 ) ) );
        else if (head.equals( "@intent" )) runtime.intent( line.isNull( 1 ) ? null : line.getString( 1 ) );
        else if (head.equals( "@dispose" )) runtime.dispose( line.getString( 1 ) );
        else if (head.equals( "@adunit" )) adUnit( e.valueOf( line.getString( 1 ) ), line.isNull( 2 ) ? null : new c( line.getString( 2 ) ), line.getString( 3 ) );
        else call( runtime, line, 0 );
    }

    /** Calls the function that the line names from index from on, and prints what it answers. */
    private static Object call( AirRuntime runtime, JSONArray line, int from ) throws Exception
    {
        // The context name and function sit at from and from + 1, and the rest are arguments. For
        // example, ["$u","auth","getCurrentUser"] with from 1 has 3 - 1 - 2 = 0 arguments.
        Object[] args = new Object[line.length() - from - 2];
        for (int i = 0; i < args.length; i++) args[i] = line.get( from + 2 + i );
        Object value = runtime.callValue( line.getString( from ), line.getString( from + 1 ), args );
        System.out.println( "  -> " + show( value ) );
        // Byte results are kept as their UTF-8 text, because String.valueOf on an array would give
        // only its identity.
        return value instanceof byte[] ? new String( (byte[])value, StandardCharsets.UTF_8 ) : value;
    }

    /** Runs InitFailedRunnable with the stand-in controller, whose listeners print what they get. */
    private static void adUnit( e unit, c product, String message ) throws Exception
    {
        // Every listener here only prints what it receives, so the output shows which callback
        // InitFailedRunnable reached and with what arguments.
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
        // Each listener captures u, so its printed label names the unit it was registered for,
        // which can differ from the adUnit it is given.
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
        // The class is looked up by name and its declared constructor is made accessible, so it
        // can be built even when it is not public. run() then executes on the calling thread
        // before adUnit returns.
        Constructor<?> constructor = Class.forName( "com.ironsource.sdk.controller.InitFailedRunnable" )
                .getDeclaredConstructor( w.class, e.class, c.class, String.class );
        constructor.setAccessible( true );
        ((Runnable)constructor.newInstance( controller, unit, product, message )).run();
    }

    /**
     * Formats a result for the "->" line: strings are quoted, byte arrays are shown as quoted
     * UTF-8 text, and a whole Double loses its fraction, so 3.0 prints as 3 and 2.5 as 2.5.
     */
    private static String show( Object value )
    {
        if (value instanceof String) return JSONObject.quote( (String)value );
        if (value instanceof byte[]) return "ByteArray " + JSONObject.quote( new String( (byte[])value, StandardCharsets.UTF_8 ) );
        if (value instanceof Double && (Double)value == Math.rint( (Double)value )) return String.valueOf( ((Double)value).longValue() );
        return String.valueOf( value );
    }
}
