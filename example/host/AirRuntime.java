/*
 * Emulates the AIR host for extensions under Robolectric. create() instantiates an extension by
 * class name, binds its context to one shared activity and stores the context's function table.
 * call() converts JSON arguments with toFRE() and invokes a function, and value() turns results
 * back into Java values. Status events from every context go into one locked list, which event()
 * and waitFor() search. idle(), waitFor() and step() advance the main looper in 10 ms slices with
 * real sleeps, so work posted to it or done on other threads can finish between calls.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the AIR runtime's part for the extensions, inside Robolectric: it creates an extension by
 * its initializer class, calls its context's functions by name with FREObjects made from JSON
 * values, records the status events, and lets the main looper and worker threads run.
 *
 * JSON arguments: string, number, boolean, null, array (an Array), object (an Object with those
 * properties); {"@bytes": "text"} is a ByteArray of the text's UTF-8 bytes, and {"@value": v} is v
 * in the "valueWithProperties" form (type, value, keys, values) the ActionScript side sends.
 */
public class AirRuntime
{
    /**
     * One activity is built and taken through setup() when the runtime is constructed; it is
     * handed to every context and is the target of state() and intent().
     */
    private final ActivityController<Activity> _activity = Robolectric.buildActivity( Activity.class ).setup();
    /**
     * The three maps share the context name as key; create() fills them and dispose() empties them
     * together. LinkedHashMap keeps creation order, so close() disposes the oldest context first.
     */
    private final Map<String, FREExtension> _extensions = new LinkedHashMap<String, FREExtension>();
    private final Map<String, FREContext> _contexts = new LinkedHashMap<String, FREContext>();
    private final Map<String, Map<String, FREFunction>> _functions = new LinkedHashMap<String, Map<String, FREFunction>>();
    /**
     * Each entry is { code, level } in arrival order. All access locks this list, so a copy is
     * never taken while an entry is being added.
     */
    private final List<String[]> _events = new ArrayList<String[]>();
    private final PrintStream _out;

    /** out: where each status event is printed as it arrives, or null. */
    public AirRuntime( PrintStream out )
    {
        _out = out;
    }

    public Activity activity()
    {
        return _activity.get();
    }

    /** Loads the extension as the runtime does: initialize(), createContext(""), getFunctions(). */
    public void create( String name, String initializerClass ) throws Exception
    {
        // The initializer needs a no-argument constructor; a missing class or constructor throws
        // out of create() before anything is stored.
        FREExtension extension = (FREExtension)Class.forName( initializerClass ).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext( "" );
        context.setActivity( activity() );
        // The listener is set before getFunctions() and before any call, so events from the very
        // first call are recorded.
        context.setStatusEventListener( new FREContext.StatusEventListener()
        {
            @Override
            public void onStatusEvent( FREContext c, String code, String level )
            {
                synchronized (_events)
                {
                    _events.add( new String[]{ code, level } );
                }
                if (_out != null) _out.println( "  [event] " + code + "  " + level );
            }
        } );
        _extensions.put( name, extension );
        _contexts.put( name, context );
        _functions.put( name, context.getFunctions() );
    }

    public FREContext context( String name )
    {
        return _contexts.get( name );
    }

    /** Calls a function by name; a missing function throws. */
    public FREObject call( String name, String function, Object... jsonArgs ) throws Exception
    {
        // An unknown context name finds no table here, so the lookup throws before the function
        // check is reached.
        FREFunction f = _functions.get( name ).get( function );
        if (f == null) throw new IllegalArgumentException( "no function " + function + " in " + name );
        FREObject[] args = new FREObject[jsonArgs.length];
        // Arguments are converted in order, and a JSON null becomes a null FREObject.
        for (int i = 0; i < args.length; i++) args[i] = toFRE( jsonArgs[i] );
        return f.call( _contexts.get( name ), args );
    }

    /** Calls a function and answers its result as a Java value (see value()). */
    public Object callValue( String name, String function, Object... jsonArgs ) throws Exception
    {
        return value( call( name, function, jsonArgs ) );
    }

    public void dispose( String name )
    {
        _functions.remove( name );
        // Functions go first, then the context is disposed before its extension. An unknown name
        // throws at the context step.
        _contexts.remove( name ).dispose();
        _extensions.remove( name ).dispose();
    }

    /** Disposes every context, so none stays registered with the activity wrapper. */
    public void close()
    {
        // The keys are copied because dispose() removes entries from _contexts while the loop
        // runs.
        for (String name : new ArrayList<String>( _contexts.keySet() )) dispose( name );
    }

    /** Reports a state change of the activity to every listener; DESTROYED also destroys it. */
    public void state( AndroidActivityWrapper.ActivityState state )
    {
        // The activity is destroyed before listeners are told, so they see an activity that is
        // already gone.
        if (state == AndroidActivityWrapper.ActivityState.DESTROYED) _activity.destroy();
        AndroidActivityWrapper.GetAndroidActivityWrapper().reportStateChange( state );
    }

    /** Sets the data of the intent the activity was launched with. */
    public void intent( String uri )
    {
        // The launch intent is replaced by a new ACTION_VIEW intent; a null uri gives it no data.
        activity().setIntent( new Intent( Intent.ACTION_VIEW, uri == null ? null : Uri.parse( uri ) ) );
    }

    /** Every event so far, as { code, payload }. */
    public List<String[]> events()
    {
        synchronized (_events)
        {
            // Callers get a copy, so they can iterate it while new events keep arriving.
            return new ArrayList<String[]>( _events );
        }
    }

    /** The payload of the latest event with this code, or null. */
    public String event( String code )
    {
        List<String[]> events = events();
        // The search runs newest first. For example, with events a:1, b:2, a:3, event("a") answers
        // "3".
        for (int i = events.size() - 1; i >= 0; i--)
        {
            if (events.get( i )[0].equals( code )) return events.get( i )[1];
        }
        return null;
    }

    /** Runs the loopers until an event with this code arrives (its payload) or ten seconds pass (null). */
    public String waitFor( String code )
    {
        // Only events arriving after this call count; an earlier event with the same code is
        // ignored.
        int seen = events().size();
        // 1000 rounds of step() add up to about ten seconds of real sleep before giving up with
        // null.
        for (int round = 0; round < 1000; round++)
        {
            List<String[]> events = events();
            for (int i = seen; i < events.size(); i++)
            {
                if (events.get( i )[0].equals( code )) return events.get( i )[1];
            }
            step();
        }
        return null;
    }

    /**
     * Lets the main looper and worker threads run until quiet: 30 rounds in a row with nothing due
     * on the main looper and no new event (ten seconds at most).
     */
    public void idle()
    {
        ShadowLooper main = shadowOf( Looper.getMainLooper() );
        int quiet = 0;
        // A round is quiet only when nothing was due on the main looper and no event arrived.
        // Thirty quiet rounds in a row, about 300 ms, end the wait, and any activity resets the
        // count to zero.
        for (int round = 0; round < 1000 && quiet < 30; round++)
        {
            int before = events().size();
            // "Due" is sampled before step() runs, so a task that runs in this round still counts
            // as activity.
            boolean due = !main.isIdle();
            step();
            quiet = (due || events().size() != before) ? 0 : quiet + 1;
        }
    }

    private static void step()
    {
        // The main looper's clock moves 10 ms and everything falling due runs, including delayed
        // posts.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
        try
        {
            // The real sleep gives worker threads time to progress and to post back to the main
            // looper.
            Thread.sleep( 10 );
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** A JSON text as a value for call(). */
    public static Object json( String text ) throws Exception
    {
        // Reads one JSON value: "5" gives an Integer, "\"a\"" gives a String, and "[1]" gives a
        // JSONArray.
        return new JSONTokener( text ).nextValue();
    }

    public static FREObject toFRE( Object json ) throws Exception
    {
        if (json == null || json == JSONObject.NULL) return null;
        // Ready-made FREObjects pass through unchanged, so callers can mix them with JSON values.
        if (json instanceof FREObject) return (FREObject)json;
        if (json instanceof String) return FREObject.newObject( (String)json );
        if (json instanceof Boolean) return FREObject.newObject( (Boolean)json );
        // Integral JSON numbers become an ActionScript int, and every other number becomes a
        // double, for example 2.5.
        if (json instanceof Integer || json instanceof Long) return FREObject.newObject( ((Number)json).intValue() );
        if (json instanceof Number) return FREObject.newObject( ((Number)json).doubleValue() );
        if (json instanceof JSONArray)
        {
            JSONArray a = (JSONArray)json;
            FREArray array = FREArray.newArray( a.length() );
            for (int i = 0; i < a.length(); i++) array.setObjectAt( i, toFRE( a.get( i ) ) );
            return array;
        }
        // Anything not matched above must be a JSONObject; any other type fails this cast.
        JSONObject o = (JSONObject)json;
        // The special forms apply only when the key is the object's only key. For example,
        // {"@bytes":"hi"} is a 2-byte ByteArray, while {"@bytes":"hi","a":1} is a plain Object
        // with an "@bytes" property.
        if (o.length() == 1 && o.has( "@bytes" )) return byteArray( o.getString( "@bytes" ).getBytes( StandardCharsets.UTF_8 ) );
        if (o.length() == 1 && o.has( "@value" )) return valueWithProperties( o.get( "@value" ) );
        FREObject object = FREObject.newObject( "Object", null );
        for (Iterator<String> keys = o.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            object.setProperty( key, toFRE( o.get( key ) ) );
        }
        return object;
    }

    public static FREByteArray byteArray( byte[] bytes ) throws Exception
    {
        FREByteArray array = FREByteArray.newByteArray();
        // The length is set first so that the buffer has room for the bytes.
        array.setProperty( "length", FREObject.newObject( bytes.length ) );
        // The buffer is reachable only between acquire() and release(), so the copy happens
        // strictly inside them.
        array.acquire();
        array.getBytes().put( bytes );
        array.release();
        return array;
    }

    /** A plain JSON value in the "valueWithProperties" form; null stays null. */
    public static FREObject valueWithProperties( Object json ) throws Exception
    {
        if (json == null || json == JSONObject.NULL) return null;
        FREObject object = FREObject.newObject( "Object", null );
        // The type name follows the same number split as toFRE, so 7 is "int" and 7.5 is "Number".
        String type = json instanceof String ? "String"
                : json instanceof Boolean ? "Boolean"
                : json instanceof Integer || json instanceof Long ? "int"
                : json instanceof Number ? "Number"
                : json instanceof JSONArray ? "Array" : "Object";
        object.setProperty( "type", FREObject.newObject( type ) );
        object.setProperty( "value", toFRE( json ) );
        FREArray keys = FREArray.newArray( 0 );
        FREArray values = FREArray.newArray( 0 );
        // For [1,"a"], keys stays empty and values holds two wrapped elements of types "int" and
        // "String". For an object, keys and values are parallel lists in iteration order.
        if (json instanceof JSONArray)
        {
            JSONArray a = (JSONArray)json;
            for (int i = 0; i < a.length(); i++) values.setObjectAt( i, valueWithProperties( a.get( i ) ) );
        }
        else if (json instanceof JSONObject)
        {
            JSONObject o = (JSONObject)json;
            int i = 0;
            // i advances with the iterator, so every key and its value land at the same index.
            for (Iterator<String> it = o.keys(); it.hasNext(); i++)
            {
                String key = it.next();
                keys.setObjectAt( i, FREObject.newObject( key ) );
                values.setObjectAt( i, valueWithProperties( o.get( key ) ) );
            }
        }
        object.setProperty( "keys", keys );
        object.setProperty( "values", values );
        return object;
    }

    /**
     * A result as a Java value: null, a String, Boolean or Double, the bytes of a ByteArray, a List
     * for an Array, or the FREObject itself for an Object.
     */
    public static Object value( FREObject o ) throws Exception
    {
        if (o == null) return null;
        // ByteArray is checked before Array, and its length is read only after acquire().
        if (o instanceof FREByteArray)
        {
            FREByteArray array = (FREByteArray)o;
            array.acquire();
            byte[] bytes = new byte[(int)array.getLength()];
            array.getBytes().get( bytes );
            array.release();
            return bytes;
        }
        if (o instanceof FREArray)
        {
            List<Object> list = new ArrayList<Object>();
            // Elements are converted recursively, so nested arrays become nested Lists.
            for (long i = 0; i < ((FREArray)o).getLength(); i++) list.add( value( ((FREArray)o).getObjectAt( i ) ) );
            return list;
        }
        // The order decides the result. A string comes back as a String, a boolean as a Boolean,
        // and an int only through getAsDouble, so 3 comes back as 3.0.
        try { return o.getAsString(); } catch (FRETypeMismatchException e) { }
        try { return o.getAsBool(); } catch (FRETypeMismatchException e) { }
        try { return o.getAsDouble(); } catch (FRETypeMismatchException e) { }
        // A value that none of the getters accepts, such as an Object, is returned as the
        // FREObject itself.
        return o;
    }
}
