/*
 * Drives the realtime database extension through the AIR runtime host, one function call at a
 * time, and checks both what each call returns and the events it dispatches later. Every call goes
 * to the context registered as "db" before each test. Asynchronous outcomes are read back by event
 * code with waitFor, event or events. Writes, one-time reads and value listeners are wrapped in
 * helpers so each test can chain them on its own paths. A reference must be made with getReference
 * or databaseReference_child before other functions accept its id.
 */
package com.elsarix.extension.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.AirRuntime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Every job through DatabaseExtension, its context and function map; each test has its own paths. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseExtensionTest
{
    /**
     * JUnit builds a new instance for every test, so each test starts with a fresh host.
     */
    private final AirRuntime air = new AirRuntime( null );

    @Before
    public void create() throws Exception
    {
        // Registers the extension under the context name "db", which call uses for every function.
        air.create( "db", DatabaseExtension.class.getName() );
    }

    @After
    public void close()
    {
        air.close();
    }

    private Object call( String function, Object... args ) throws Exception
    {
        // Returns only the function's direct answer; results that arrive later come back as
        // events.
        return air.callValue( "db", function, args );
    }

    private static Object value( String json ) throws Exception
    {
        // Wraps the JSON in an object under "@value", the form the extension's value arguments
        // take here; for example "1" becomes {"@value":1}.
        return AirRuntime.json( "{\"@value\":" + json + "}" );
    }

    private JSONObject waitFor( String code ) throws Exception
    {
        String payload = air.waitFor( code );
        // Fails with the code as the message when no event with that code arrives; otherwise the
        // payload is parsed.
        assertNotNull( code, payload );
        return new JSONObject( payload );
    }

    private JSONObject set( String ref, String json, String priority ) throws Exception
    {
        // setValue answers true once the write is accepted. Its outcome comes later as a
        // completion event, and waiting for it means the next step sees the written value.
        assertEquals( true, call( "databaseReference_setValue", ref, value( json ), priority ) );
        return waitFor( "dbref:setvalue:complete" );
    }

    private JSONObject once( String ref ) throws Exception
    {
        call( "databaseReference_once", ref );
        // The snapshot sits under "snapshot" in the completion payload.
        return waitFor( "dbref:once:complete" ).getJSONObject( "snapshot" );
    }

    /** The children a reference or query holds, in order, read through a value listener. */
    private String children( String id ) throws Exception
    {
        // A value listener fires with the current value right after it is added, and that first
        // snapshot is what gets read. The listener is removed afterwards so repeated calls on the
        // same id do not pile up listeners. A missing children array yields an empty string.
        assertEquals( true, call( "query_addValueListener", id ) );
        JSONArray children = waitFor( "dbref:value:changed" ).getJSONObject( "snapshot" ).optJSONArray( "children" );
        call( "query_removeValueListener", id );
        List<String> keys = new ArrayList<>();
        for (int i = 0; children != null && i < children.length(); i++) keys.add( children.getJSONObject( i ).getString( "key" ) );
        return String.join( ",", keys );
    }

    @Test
    public void answersSupportAndVersions() throws Exception
    {
        assertEquals( true, call( "isSupported" ) );
        assertEquals( "1.0", call( "version" ) );
        assertEquals( "Android", call( "implementation" ) );
        assertEquals( "21.0.0", call( "getSdkVersion" ) );
    }

    @Test
    public void makesReferences() throws Exception
    {
        // Reference ids are the path with a leading and a trailing slash, so "refs/a" becomes
        // "/refs/a/" and a null path gives the root "/".
        assertEquals( "/refs/a/", call( "getReference", "refs/a" ) );
        assertEquals( "/", call( "getReference", (Object)null ) );
        // A URL on the database's own host maps to the same id form; a URL for another host
        // answers empty.
        assertEquals( "/refs/a/b/", call( "getReferenceFromUrl", "https://demo-default-rtdb.firebaseio.com/refs/a/b" ) );
        assertEquals( "/refs/a/b/c/d/", call( "databaseReference_child", "/refs/a/b/", "c/d" ) );
        assertEquals( "/refs/a/b/c/", call( "databaseReference_getParent", "/refs/a/b/c/d/" ) );
        assertEquals( "/", call( "databaseReference_getRoot", "/refs/a/b/c/d/" ) );
        assertEquals( "d", call( "databaseReference_getKey", "/refs/a/b/c/d/" ) );
        // Push ids are 20 characters of letters, digits, '-' or '_' and sort in creation order, so
        // the later push compares greater.
        String first = (String)call( "databaseReference_push", "/refs/a/" ), second = (String)call( "databaseReference_push", "/refs/a/" );
        assertTrue( first.matches( "/refs/a/[-\\w]{20}/" ) );
        assertTrue( first + " < " + second, first.compareTo( second ) < 0 );
        // Once disposed, the id is unknown, and getKey on an unknown id answers an empty string.
        call( "databaseReference_dispose", "/refs/a/b/" );
        assertEquals( "", call( "databaseReference_getKey", "/refs/a/b/" ) );
    }

    @Test
    public void unknownOrInvalidInputAnswersEmpty() throws Exception
    {
        // Unknown ids and unusable input answer with the empty value of each function's type: ""
        // for ids and false for actions.
        assertEquals( "", call( "getReferenceFromUrl", "" ) );
        assertEquals( "", call( "getReferenceFromUrl", "https://other.firebaseio.com/x" ) );
        assertEquals( "", call( "databaseReference_child", "/nowhere/", "x" ) );
        assertEquals( false, call( "databaseReference_setValue", "/nowhere/", value( "1" ), null ) );
        assertEquals( false, call( "query_addValueListener", "/nowhere/" ) );
        assertEquals( "", call( "query_orderByKey", "/nowhere/" ) );
        // "a.b" is not a valid child key, so that call answers null and dispatches an "error"
        // event instead of answering an empty id.
        call( "getReference", "bad" );
        assertNull( call( "databaseReference_child", "/bad/", "a.b" ) );
        assertNotNull( air.event( "error" ) );
    }

    @Test
    public void setsUpdatesAndRemovesValues() throws Exception
    {
        call( "getReference", "write/user" );
        // The listener is attached before the write, so every later change leaves a value event
        // that air.event can read without waiting.
        call( "query_addValueListener", "/write/user/" );
        set( "/write/user/", "{\"name\":\"Ann\",\"at\":{\"_dt_type\":\"ServerValue\",\"_dt_value\":\"TIMESTAMP\"}}", "p" );
        // The server TIMESTAMP placeholder is resolved to a positive number in the stored value.
        // The priority given to set comes back on the snapshot.
        JSONObject snapshot = new JSONObject( air.event( "dbref:value:changed" ) ).getJSONObject( "snapshot" );
        assertEquals( "p", snapshot.getString( "priority" ) );
        assertTrue( snapshot.getJSONObject( "value" ).getLong( "at" ) > 0 );
        // A key that contains a slash writes a nested path, so "home/city" lands under home. The
        // name is still present afterwards, which shows that updateChildren merges rather than
        // replaces.
        assertEquals( true, call( "databaseReference_updateChildren", "/write/user/", value( "{\"age\":3,\"home/city\":\"Oslo\"}" ) ) );
        assertEquals( "/write/user/", waitFor( "dbref:updatechildren:complete" ).getString( "id" ) );
        snapshot = new JSONObject( air.event( "dbref:value:changed" ) ).getJSONObject( "snapshot" );
        assertEquals( "Ann", snapshot.getJSONObject( "value" ).getString( "name" ) );
        assertEquals( 3, snapshot.getJSONObject( "value" ).getInt( "age" ) );
        assertEquals( "Oslo", snapshot.getJSONObject( "value" ).getJSONObject( "home" ).getString( "city" ) );
        assertEquals( true, call( "databaseReference_removeValue", "/write/user/" ) );
        waitFor( "dbref:removevalue:complete" );
        // After removal, the listener reports a snapshot that no longer exists.
        assertFalse( new JSONObject( air.event( "dbref:value:changed" ) ).getJSONObject( "snapshot" ).getBoolean( "exists" ) );
    }

    @Test
    public void readsOnce() throws Exception
    {
        call( "getReference", "once/x" );
        // Reading a path that was never written still completes, with exists false.
        assertFalse( once( "/once/x/" ).getBoolean( "exists" ) );
        set( "/once/x/", "\"hello\"", null );
        assertEquals( "hello", once( "/once/x/" ).getString( "value" ) );
        set( "/once/x/", "{\"crew\":[\"ann\",\"bo\",\"cy\"],\"sparse\":{\"0\":\"a\",\"9\":\"b\"}}", null );
        // Children keyed 0, 1 and 2 come back as a JSON array, while the sparse keys 0 and 9 stay
        // an object keyed by strings.
        JSONObject value = once( "/once/x/" ).getJSONObject( "value" );
        assertEquals( "[\"ann\",\"bo\",\"cy\"]", value.getJSONArray( "crew" ).toString() );
        assertEquals( "b", value.getJSONObject( "sparse" ).getString( "9" ) );
        // Disposing the reference before its read answers means no further event appears once the
        // host is idle.
        int heard = air.events().size();
        call( "databaseReference_once", "/once/x/" );
        call( "databaseReference_dispose", "/once/x/" );
        air.idle();
        assertEquals( heard, air.events().size() );
    }

    @Test
    public void valueListenerHearsUntilRemoved() throws Exception
    {
        call( "getReference", "listen/v" );
        call( "query_addValueListener", "/listen/v/" );
        // The first event after adding the listener reports the current state, here a path with no
        // value.
        assertFalse( waitFor( "dbref:value:changed" ).getJSONObject( "snapshot" ).getBoolean( "exists" ) );
        set( "/listen/v/", "1", null );
        assertEquals( 1, new JSONObject( air.event( "dbref:value:changed" ) ).getJSONObject( "snapshot" ).getInt( "value" ) );
        assertEquals( true, call( "query_removeValueListener", "/listen/v/" ) );
        // After removal, the next write adds exactly one event, its own setvalue completion, and
        // no value event.
        int heard = air.events().size();
        set( "/listen/v/", "2", null );
        assertEquals( heard + 1, air.events().size() );
    }

    @Test
    public void childListenerHearsAddedChangedMovedRemoved() throws Exception
    {
        call( "getReference", "listen/c" );
        set( "/listen/c/", "{\"a\":1,\"b\":2}", null );
        // The listener is attached after both children exist, so it first reports a and b as
        // added, with a given as the previous child of b.
        call( "query_addChildListener", "/listen/c/" );
        // Child references must be created before setValue or removeValue accept their ids.
        call( "databaseReference_child", "/listen/c/", "a" );
        set( "/listen/c/a/", "5", "z" );
        call( "databaseReference_child", "/listen/c/", "b" );
        call( "databaseReference_removeValue", "/listen/c/b/" );
        call( "databaseReference_updateChildren", "/listen/c/", value( "{\"c\":3}" ) );
        waitFor( "dbref:updatechildren:complete" );
        call( "query_removeChildListener", "/listen/c/" );
        set( "/listen/c/a/", "6", null );
        List<String> heard = new ArrayList<>();
        for (String[] e : air.events())
        {
            if (!e[0].startsWith( "dbref:child:" )) continue;
            JSONObject o = new JSONObject( e[1] );
            // substring(12) drops the "dbref:child:" prefix and leaves the event kind; optString
            // gives "" when previousChildName is absent.
            heard.add( e[0].substring( 12 ) + " " + o.getJSONObject( "snapshot" ).getString( "key" ) + " " + o.optString( "previousChildName" ) );
        }
        // Setting a to 5 with priority "z" reports a as changed and then moved after b, because
        // children with a priority sort after those without. Removing b reports no previous child.
        // c is added first because it has no priority. The write made after the listener was
        // removed adds nothing.
        assertEquals( List.of( "added a ", "added b a", "changed a b", "moved a b", "removed b ", "added c " ), heard );
    }

    @Test
    public void queriesOrderRangeAndLimit() throws Exception
    {
        call( "getReference", "query/s" );
        set( "/query/s/", "{\"ann\":{\"age\":30},\"bob\":{\"age\":20},\"cy\":{\"age\":40},\"dee\":{\"age\":25}}", null );
        // Ages are bob 20, dee 25, ann 30 and cy 40, so ordering by the age child gives bob, dee,
        // ann, cy. Each query function answers a new query id that further query functions accept,
        // so queries chain.
        String byAge = (String)call( "query_orderByChild", "/query/s/", "age" );
        assertEquals( "bob,dee,ann,cy", children( byAge ) );
        // Bounds take a typed value object, and both "Number" and "int" are accepted. startAt 25
        // followed by endAt 30 keeps dee and ann, and limitToLast 2 of the age order keeps the two
        // oldest.
        String from25 = (String)call( "query_startAt", byAge, AirRuntime.json( "{\"type\":\"Number\",\"value\":25}" ), null );
        assertEquals( "dee,ann", children( (String)call( "query_endAt", from25, AirRuntime.json( "{\"type\":\"int\",\"value\":30}" ), null ) ) );
        assertEquals( "ann,cy", children( (String)call( "query_limitToLast", byAge, 2 ) ) );
        String byKey = (String)call( "query_orderByKey", "/query/s/" );
        assertEquals( "ann,bob", children( (String)call( "query_limitToFirst", byKey, 2 ) ) );
        assertEquals( "cy", children( (String)call( "query_equalTo", byKey, AirRuntime.json( "{\"type\":\"String\",\"value\":\"cy\"}" ), null ) ) );
        // keepSynced answers true for a query id as well as for a reference.
        assertEquals( true, call( "query_keepSynced", byKey, true ) );

        call( "getReference", "query/v" );
        set( "/query/v/", "{\"y\":1}", null );
        call( "databaseReference_child", "/query/v/", "x" );
        set( "/query/v/x/", "3", "a" );
        call( "databaseReference_child", "/query/v/", "z" );
        set( "/query/v/z/", "2", "b" );
        String byValue = (String)call( "query_orderByValue", "/query/v/" );
        // Values are y 1, z 2 and x 3, giving y, z, x by value. endAt 2 with key "y" keeps only y,
        // because a child equal to 2 must also have a key no greater than "y", and z does not.
        assertEquals( "y,z,x", children( byValue ) );
        assertEquals( "y", children( (String)call( "query_endAt", byValue, AirRuntime.json( "{\"type\":\"Number\",\"value\":2}" ), "y" ) ) );
        // By priority, y comes first because it has none, then x with "a", then z with "b".
        assertEquals( "y,x,z", children( (String)call( "query_orderByPriority", "/query/v/" ) ) );
    }

    @Test
    public void transactionCommitsTheAnsweredValue() throws Exception
    {
        call( "getReference", "tx/n" );
        set( "/tx/n/", "1", null );
        // runTransaction answers a transaction id at once. The current value is then sent in a
        // doTransaction event, and the transaction waits until resultForTransaction answers with
        // the same tid and dataid.
        String tid = (String)call( "databaseReference_runTransaction", "/tx/n/", true );
        JSONObject asked = waitFor( "doTransaction" );
        assertEquals( tid, asked.getString( "tid" ) );
        assertEquals( 1, asked.getJSONObject( "mutableData" ).getInt( "value" ) );
        // The answer carries the new value under valueWithProperties, in the "@value" wrapper,
        // plus an optional priority; both are committed.
        call( "databaseReference_resultForTransaction", "/tx/n/", tid, asked.getString( "dataid" ),
              AirRuntime.json( "{\"shouldAbort\":false,\"resultData\":{\"priority\":\"hi\",\"valueWithProperties\":{\"@value\":2}}}" ) );
        JSONObject done = waitFor( "dbref:transaction:complete" );
        assertEquals( tid, done.getString( "tid" ) );
        assertEquals( 2, done.getJSONObject( "snapshot" ).getInt( "value" ) );
        assertEquals( "hi", once( "/tx/n/" ).getString( "priority" ) );

        // answered before the transaction thread waits: the log line just before its wait holds it
        CountDownLatch answered = new CountDownLatch( 1 );
        // Replaces Robolectric's log output with a stream that discards every line. On the line
        // containing "(): wait: " it blocks, for up to ten seconds, until the answer has been
        // given.
        ShadowLog.stream = new PrintStream( OutputStream.nullOutputStream() )
        {
            @Override
            public void println( String line )
            {
                if (line.contains( "(): wait: " )) try { answered.await( 10, TimeUnit.SECONDS ); } catch (InterruptedException e) { }
            }
        };
        tid = (String)call( "databaseReference_runTransaction", "/tx/n/", true );
        call( "databaseReference_resultForTransaction", "/tx/n/", tid, waitFor( "doTransaction" ).getString( "dataid" ),
              AirRuntime.json( "{\"shouldAbort\":false,\"resultData\":{\"valueWithProperties\":{\"@value\":3}}}" ) );
        // Releases the held thread once the answer is in. Resetting the stream to null keeps later
        // log lines from passing through the blocking stream.
        answered.countDown();
        ShadowLog.stream = null;
        assertEquals( 3, waitFor( "dbref:transaction:complete" ).getJSONObject( "snapshot" ).getInt( "value" ) );
    }

    @Test
    public void transactionAbortsOnRequestOrWithoutResult() throws Exception
    {
        call( "getReference", "tx/abort" );
        set( "/tx/abort/", "1", null );
        // An explicit shouldAbort and a missing result (null) both end the transaction with an
        // "aborted" error.
        for (Object result : new Object[]{ AirRuntime.json( "{\"shouldAbort\":true}" ), null })
        {
            String tid = (String)call( "databaseReference_runTransaction", "/tx/abort/", false );
            call( "databaseReference_resultForTransaction", "/tx/abort/", tid, waitFor( "doTransaction" ).getString( "dataid" ), result );
            JSONObject error = waitFor( "dbref:transaction:error" );
            assertEquals( tid, error.getString( "tid" ) );
            assertEquals( "aborted", error.getString( "errorDescription" ) );
        }
        // Neither attempt changed the stored value.
        assertEquals( 1, once( "/tx/abort/" ).getInt( "value" ) );
    }

    @Test
    public void onDisconnectWritesApplyWhenOffline() throws Exception
    {
        call( "getReference", "od" );
        set( "/od/", "{\"a\":1,\"b\":2}", null );
        // Child ids are registered first, since unknown ids are refused.
        for (String child : new String[]{ "a", "b", "status" }) call( "databaseReference_child", "/od/", child );
        // Queues writes to run when the connection drops: set status, update seen with a server
        // timestamp, remove a, and set b, whose queued write is then cancelled.
        assertEquals( true, call( "databaseReference_onDisconnect_setValue", "/od/status/", value( "\"offline\"" ), null ) );
        assertEquals( true, call( "databaseReference_onDisconnect_updateChildren", "/od/", value( "{\"seen\":{\"_dt_type\":\"ServerValue\",\"_dt_value\":\"TIMESTAMP\"}}" ) ) );
        assertEquals( true, call( "databaseReference_onDisconnect_removeValue", "/od/a/" ) );
        assertEquals( true, call( "databaseReference_onDisconnect_setValue", "/od/b/", value( "9" ), null ) );
        assertEquals( true, call( "databaseReference_onDisconnect_cancel", "/od/b/" ) );
        air.idle();
        // While the database is still online none of the queued writes apply, so /od/ keeps just a
        // and b.
        assertEquals( 2, once( "/od/" ).getJSONObject( "value" ).length() );
        // Going offline fires the queued writes locally, and the next read sees them.
        call( "goOffline" );
        JSONObject after = once( "/od/" ).getJSONObject( "value" );
        call( "goOnline" );
        air.idle();
        assertEquals( "offline", after.getString( "status" ) );
        assertTrue( after.getLong( "seen" ) > 0 );
        assertFalse( after.has( "a" ) );
        assertEquals( 2, after.getInt( "b" ) );
    }

    @Test
    public void offlineWritesWaitAndPurgeCancelsThem() throws Exception
    {
        call( "getReference", "net/a" );
        // Enabling persistence answers false here.
        assertEquals( false, call( "setPersistenceEnabled", true ) );
        call( "goOffline" );
        call( "databaseReference_setValue", "/net/a/", value( "1" ), null );
        air.idle();
        // While offline the write is accepted, but no completion event arrives until the
        // connection returns.
        assertNull( air.event( "dbref:setvalue:complete" ) );
        call( "goOnline" );
        waitFor( "dbref:setvalue:complete" );
        call( "goOffline" );
        call( "databaseReference_setValue", "/net/a/", value( "2" ), null );
        // Purging fails the pending write with a setvalue error carrying errorCode -25, and the
        // stored value stays at 1.
        call( "purgeOutstandingWrites" );
        JSONObject error = waitFor( "dbref:setvalue:error" );
        call( "goOnline" );
        assertEquals( -25, error.getInt( "errorCode" ) );
        assertEquals( 1, once( "/net/a/" ).getInt( "value" ) );
    }
}
