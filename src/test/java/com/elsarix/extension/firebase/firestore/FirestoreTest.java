/*
 * Exercises the Firestore extension through the AIR host: references, writes, reads by source,
 * listeners, queries, transactions and write batches. Functions answer ids or task ids at once and
 * report outcomes as events named by code, such as "set:success" or "get:error". The host keeps
 * every event, so the seen map counts how many of each code a test has consumed, and next hands
 * out each payload once, in arrival order. Writes go through set, which checks that the success
 * event belongs to the task just started.
 */
package com.elsarix.extension.firebase.firestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AirRuntime;

/** The jobs, through FirestoreExtension, FirestoreContext and its functions. Each test has its own paths. */
@RunWith(RobolectricTestRunner.class)
public class FirestoreTest
{
    private final AirRuntime air = new AirRuntime( null );
    /**
     * Per event code, how many payloads next has already returned. JUnit builds a new instance per
     * test, so each test starts with an empty map.
     */
    private final Map<String, Integer> seen = new HashMap<>();

    @Before
    public void create() throws Exception
    {
        air.create( "fs", FirestoreExtension.class.getName() );
    }

    @After
    public void close()
    {
        air.close();
    }

    private Object call( String function, Object... args ) throws Exception
    {
        return air.callValue( "fs", function, args );
    }

    private String id( String function, Object... args ) throws Exception
    {
        return (String)call( function, args );
    }

    private List<String> payloads( String code )
    {
        List<String> payloads = new ArrayList<>();
        // Each event is a code and payload pair. Every payload ever dispatched with this code is
        // collected, whether read or not.
        for (String[] event : air.events()) if (event[0].equals( code )) payloads.add( event[1] );
        return payloads;
    }

    /** The payload of the next event with this code that the test has not read yet. */
    private String next( String code )
    {
        // Waits only when no unread payload exists yet, so an event that arrived early is not
        // waited for again. For example, after two "set:success" reads, the third call returns the
        // third payload, waiting for it only if it has not come.
        int read = seen.getOrDefault( code, 0 );
        if (payloads( code ).size() <= read) air.waitFor( code );
        List<String> payloads = payloads( code );
        assertTrue( "no " + code + " event", payloads.size() > read );
        seen.put( code, read + 1 );
        return payloads.get( read );
    }

    private JSONObject json( String code ) throws Exception
    {
        return new JSONObject( next( code ) );
    }

    private void set( String doc, String data, String options ) throws Exception
    {
        // document_set answers a task id, and the matching set:success event carries it as
        // taskIdentifier.
        String task = id( "document_set", doc, data, options );
        assertEquals( task, json( "set:success" ).getString( "taskIdentifier" ) );
    }

    private String write( String path, String data ) throws Exception
    {
        String doc = id( "document", path );
        set( doc, data, null );
        return doc;
    }

    private JSONObject get( String doc, String source ) throws Exception
    {
        // A null source reads by default, while "server" and "cache" choose where the snapshot
        // comes from.
        call( "document_get", doc, source );
        return json( "get:success" ).getJSONObject( "snapshot" );
    }

    private int n( String doc ) throws Exception
    {
        // Reads field n from a default-source snapshot; used to see whether transaction or batch
        // writes have landed.
        return get( doc, null ).getJSONObject( "data" ).getInt( "n" );
    }

    private List<String> ids( JSONObject event ) throws Exception
    {
        List<String> ids = new ArrayList<>();
        JSONArray documents = event.getJSONArray( "documents" );
        for (int i = 0; i < documents.length(); i++) ids.add( documents.getJSONObject( i ).getString( "id" ) );
        return ids;
    }

    @Test
    public void supportAndVersion() throws Exception
    {
        assertEquals( true, call( "isSupported" ) );
        assertEquals( "24.0.1", call( "version" ) );
    }

    @Test
    public void settingsRefusedOnceUsedNetworkAndLogging() throws Exception
    {
        String doc = write( "settings/a", "{\"n\":1}" );
        // Settings sent after the database has been used do not take effect: the reported host
        // stays the default.
        call( "setFirestoreSettings", "{\"host\":\"localhost:8080\"}" );
        assertEquals( "firestore.googleapis.com", new JSONObject( id( "getFirestoreSettings" ) ).getString( "host" ) );

        call( "disableNetwork" );
        // With the network disabled, a server read fails with a message mentioning offline, while
        // a cache read still answers.
        call( "document_get", doc, "server" );
        assertTrue( json( "get:error" ).getString( "message" ).contains( "offline" ) );
        assertEquals( 1, get( doc, "cache" ).getJSONObject( "data" ).getInt( "n" ) );
        call( "enableNetwork" );
        assertEquals( 1, get( doc, "server" ).getJSONObject( "data" ).getInt( "n" ) );

        // Turning logging on makes the read log under the "Firestore" tag.
        call( "setLoggingEnabled", true );
        get( doc, null );
        call( "setLoggingEnabled", false );
        assertFalse( ShadowLog.getLogsForTag( "Firestore" ).isEmpty() );
    }

    @Test
    public void referencesParentsGeneratedIdsAndDispose() throws Exception
    {
        String users = id( "collection", "refs-users" );
        String alice = id( "collection_document", users, "alice" );
        // Ids follow from the path, so the same document reached two ways has the same id.
        assertEquals( alice, id( "document", "refs-users/alice" ) );
        String pets = id( "document_collection", alice, "pets" );
        assertEquals( alice, id( "collection_getParent", pets ) );
        // A top-level collection has no parent and answers "". Paths with the wrong number of
        // segments for a document or a collection also answer "".
        assertEquals( "", id( "collection_getParent", users ) );
        assertEquals( "", id( "document", "refs-users" ) );
        assertEquals( "", id( "collection", "refs-users/alice" ) );

        // A null document name generates an id 20 characters long, and the snapshot path joins
        // that id to the collection path.
        String generated = id( "collection_document", users, null );
        set( generated, "{}", null );
        JSONObject snapshot = get( generated, null );
        assertEquals( 20, snapshot.getString( "id" ).length() );
        assertEquals( "refs-users/" + snapshot.getString( "id" ), snapshot.getString( "path" ) );

        // Disposed ids are forgotten: getParent answers "", and a get reports that the reference
        // was not found.
        call( "collection_dispose", pets );
        assertEquals( "", id( "collection_getParent", pets ) );
        call( "document_dispose", alice );
        call( "document_get", alice, null );
        assertEquals( "Document reference not found", json( "get:error" ).getString( "message" ) );
    }

    @Test
    public void addToCollection() throws Exception
    {
        String items = id( "collection", "add-items" );
        // The add:success event names both the task and the new document's id, which works
        // directly as a reference id.
        String task = id( "collection_add", items, "{\"name\":\"pen\"}" );
        JSONObject added = json( "add:success" );
        assertEquals( task, added.getString( "taskIdentifier" ) );
        assertEquals( "pen", get( added.getString( "documentIdentifier" ), null ).getJSONObject( "data" ).getString( "name" ) );
    }

    @Test
    public void setMergeUpdateGetDelete() throws Exception
    {
        // Starts from {a:1, b:{c:2}, z:0}. A merge set adds b.d and keeps b.c. A mergeFields set
        // limited to a writes a as 5 and leaves z at 0.
        String doc = write( "rw/doc", "{\"a\":1,\"b\":{\"c\":2},\"z\":0}" );
        set( doc, "{\"b\":{\"d\":3}}", "{\"type\":\"merge\"}" );
        set( doc, "{\"a\":5,\"z\":9}", "{\"type\":\"mergeFields\",\"fields\":[\"a\"]}" );
        // The dotted key b.c updates a nested field. The serverTimestamp placeholder becomes a
        // Long in milliseconds, checked against the clock readings taken before and after the
        // update.
        long before = System.currentTimeMillis();
        call( "document_update", doc, "{\"b.c\":7,\"t\":{\"_dt_type\":\"FieldValue\",\"_dt_value\":\"serverTimestamp\"}}" );
        json( "update:success" );
        long after = System.currentTimeMillis();

        JSONObject data = get( doc, "server" ).getJSONObject( "data" );
        assertEquals( 5, data.getInt( "a" ) );
        assertEquals( 0, data.getInt( "z" ) );
        assertEquals( 7, data.getJSONObject( "b" ).getInt( "c" ) );
        assertEquals( 3, data.getJSONObject( "b" ).getInt( "d" ) );
        assertTrue( data.get( "t" ) instanceof Long && data.getLong( "t" ) >= before && data.getLong( "t" ) <= after );
        // After the server read, the cached copy matches the server copy in length.
        assertEquals( data.toString().length(), get( doc, "cache" ).getJSONObject( "data" ).toString().length() );

        // Updating a deleted document fails with a message that starts "No document to update".
        call( "document_delete", doc );
        assertFalse( get( doc, null ).getBoolean( "exists" ) );
        call( "document_update", doc, "{\"a\":1}" );
        assertTrue( json( "update:error" ).getString( "message" ).startsWith( "No document to update" ) );
    }

    @Test
    public void documentListenerAddedAndRemoved() throws Exception
    {
        String doc = id( "document", "listen/doc" );
        // The listener's events carry the code given here. The first one reports that the document
        // does not exist yet.
        call( "document_addEventListener", doc, "snapshot:event", 0 );
        assertFalse( json( "snapshot:event" ).getJSONObject( "snapshot" ).getBoolean( "exists" ) );
        set( doc, "{\"n\":1}", null );
        assertEquals( 1, json( "snapshot:event" ).getJSONObject( "snapshot" ).getJSONObject( "data" ).getInt( "n" ) );

        // The listener is removed by the same code, so the next write yields no event and the
        // count stays at two.
        call( "document_removeEventListener", doc, "snapshot:event" );
        set( doc, "{\"n\":2}", null );
        air.idle();
        assertEquals( 2, payloads( "snapshot:event" ).size() );
    }

    @Test
    public void queryWithWhereOrderLimitCursorAndBySource() throws Exception
    {
        String scores = id( "collection", "q-scores" );
        // p1 to p5 get scores 1 to 5, and p6 has no score field.
        for (int i = 1; i <= 5; i++) set( id( "collection_document", scores, "p" + i ), "{\"score\":" + i + "}", null );
        set( id( "collection_document", scores, "p6" ), "{\"name\":\"no score\"}", null );

        // Scores of at least 2, ordered with direction 1, starting after 5 and limited to two give
        // p4 then p3, so direction 1 sorts descending here.
        call( "query_query", scores, "default", "{\"options\":[{\"type\":\"whereGreaterThanOrEqualTo\",\"field\":\"score\",\"value\":2},"
                + "{\"type\":\"orderBy\",\"field\":\"score\",\"direction\":1},{\"type\":\"startAfter\",\"fieldValues\":[5]},{\"type\":\"limit\",\"limit\":2}]}" );
        assertEquals( List.of( "p4", "p3" ), ids( json( "query:success" ) ) );

        // collection_query reads the whole collection, including p6, which has no score.
        call( "collection_query", scores, "server" );
        assertEquals( 6, ids( json( "query:success" ) ).size() );

        // An inequality on score while the first orderBy is name is rejected with a query:error
        // message about the first orderBy.
        call( "query_query", scores, "default", "{\"options\":[{\"type\":\"orderBy\",\"field\":\"name\",\"direction\":0},"
                + "{\"type\":\"whereLessThan\",\"field\":\"score\",\"value\":3}]}" );
        assertTrue( json( "query:error" ).getString( "message" ).contains( "first orderBy" ) );

        // A non-integer limit also fails, and the error names the query id the call returned.
        String wrongType = id( "query_query", scores, "default", "{\"options\":[{\"type\":\"limit\",\"limit\":2.5}]}" );
        assertEquals( wrongType, json( "query:error" ).getString( "queryIdentifier" ) );
    }

    @Test
    public void queryListenerAddedAndRemoved() throws Exception
    {
        String items = id( "collection", "ql-items" );
        // query_addEventListener answers a query id, which is needed together with the collection
        // and code to remove the listener. The first event lists no matching documents.
        String query = id( "query_addEventListener", items, "query:snapshot:event",
                "{\"options\":[{\"type\":\"whereEqualTo\",\"field\":\"color\",\"value\":\"red\"}]}", 0 );
        assertEquals( List.of(), ids( json( "query:snapshot:event" ) ) );
        set( id( "collection_document", items, "a" ), "{\"color\":\"red\"}", null );
        assertEquals( List.of( "a" ), ids( json( "query:snapshot:event" ) ) );

        // After removal, adding b, which matches the filter, yields no event, leaving only the
        // initial event and a's event.
        call( "query_removeEventListener", items, "query:snapshot:event", query );
        set( id( "collection_document", items, "b" ), "{\"color\":\"red\"}", null );
        air.idle();
        assertEquals( 2, payloads( "query:snapshot:event" ).size() );

        String invalid = id( "query_addEventListener", items, "query:snapshot:event", "{\"options\":[{\"type\":\"orderBy\",\"field\":\"name\","
                + "\"direction\":0},{\"type\":\"whereLessThan\",\"field\":\"score\",\"value\":3}]}", 0 );
        // Invalid options fail with a query:error that names the id the call returned.
        assertEquals( invalid, json( "query:error" ).getString( "queryIdentifier" ) );
    }

    @Test
    public void transactionFinishedThenAborted() throws Exception
    {
        String a = write( "tx/a", "{\"n\":1}" );
        String b = write( "tx/b", "{\"n\":2}" );
        String c = id( "document", "tx/c" );
        // A transaction starts with transaction:apply. The gets and writes after it belong to it
        // until transaction_finish or transaction_abort.
        call( "transaction_runTransaction" );
        next( "transaction:apply" );
        call( "transaction_getDocument", a );
        assertEquals( 1, json( "transaction:get:complete" ).getJSONObject( "snapshot" ).getJSONObject( "data" ).getInt( "n" ) );
        call( "transaction_setDocument", c, "{\"n\":3}", null );
        call( "transaction_update", a, "{\"n\":10}" );
        call( "transaction_deleteDocument", b );
        // Each write step answers with its own complete event, and the absence of a message key
        // means no error.
        assertFalse( json( "transaction:set:complete" ).has( "message" ) );
        assertFalse( json( "transaction:update:complete" ).has( "message" ) );
        assertFalse( json( "transaction:delete:complete" ).has( "message" ) );
        // Acknowledged steps are not yet stored: a still reads 1 until transaction_finish commits
        // all three.
        assertEquals( 1, n( a ) );
        call( "transaction_finish" );
        assertNotNull( next( "transaction:success" ) );
        assertEquals( 10, n( a ) );
        assertFalse( get( b, null ).getBoolean( "exists" ) );
        assertEquals( 3, n( c ) );

        call( "transaction_runTransaction" );
        // This next reads the second apply event, because seen already counts the first.
        next( "transaction:apply" );
        call( "transaction_update", a, "{\"n\":99}" );
        json( "transaction:update:complete" );
        // Aborting reports transaction:failed and discards the pending update, so a stays 10.
        call( "transaction_abort" );
        assertEquals( "Transaction was aborted", json( "transaction:failed" ).getString( "message" ) );
        assertEquals( 10, n( a ) );
    }

    @Test
    public void writeBatchCommittedAllOrNothing() throws Exception
    {
        String a = write( "batch/a", "{\"n\":1}" );
        String b = write( "batch/b", "{\"n\":2}" );
        String c = id( "document", "batch/c" );
        // Batch calls take no batch id. Writes collect until batch_commit, so a still reads 1
        // before the commit.
        call( "batch_set", c, "{\"n\":3}", null );
        call( "batch_update", a, "{\"n\":10}" );
        call( "batch_delete", b );
        assertEquals( 1, n( a ) );
        call( "batch_commit" );
        json( "writebatch:success" );
        assertEquals( 10, n( a ) );
        assertFalse( get( b, null ).getBoolean( "exists" ) );
        assertEquals( 3, n( c ) );

        // The update of b, which the first batch deleted, fails the whole commit, so the set of a
        // to 20 is not applied either.
        call( "batch_set", a, "{\"n\":20}", null );
        call( "batch_update", b, "{\"n\":1}" );
        call( "batch_commit" );
        assertTrue( json( "writebatch:failed" ).getString( "message" ).startsWith( "No document to update" ) );
        assertEquals( 10, n( a ) );
    }
}
