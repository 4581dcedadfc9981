/*
 * Exercises a storage extension end to end through AirRuntime: each test calls the extension's
 * functions by name under the context "s", then waits for a status event code such as
 * "uploadtask:success" and checks its JSON payload. A reference identifier is the object path
 * itself. getReference returns it, and every storageReference_ function takes it back. The upload
 * and download calls answer a task id, which is paired with that reference for the uploadTask_ and
 * downloadTask_ controls. JUnit builds a new instance, and so a new AirRuntime, for every test,
 * and create and close bracket it, so no reference, task or event carries over between tests.
 */
package com.elsarix.extension.firebase.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.AirRuntime;

/**
 * Robolectric supplies Android classes such as Uri, which uploadAFile needs, on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    private final AirRuntime air = new AirRuntime( null );

    @Before
    public void create() throws Exception
    {
        // The context name "s" must match the one call() passes, or no function call would reach
        // this context.
        air.create( "s", StorageExtension.class.getName() );
    }

    @After
    public void close()
    {
        air.close();
    }

    /**
     * Answers come back as plain Java values: Booleans, Strings, null, a byte[] from
     * downloadTask_getBytes, and Doubles for numbers, so a retry time set as 1001 reads back as
     * 1001.0.
     */
    private Object call( String function, Object... args ) throws Exception
    {
        return air.callValue( "s", function, args );
    }

    /**
     * Fails the test, naming the code, when no event with that code arrives; otherwise parses the
     * payload as a JSON object.
     */
    private JSONObject waitFor( String code ) throws Exception
    {
        String payload = air.waitFor( code );
        assertNotNull( code, payload );
        return new JSONObject( payload );
    }

    private static JSONObject bytes( String text ) throws Exception
    {
        // The "@bytes" wrapper marks text that the extension receives as byte content; sizes
        // checked later equal the character count, so the 36-character text below stores 36 bytes.
        return new JSONObject().put( "@bytes", text );
    }

    /** Uploads the text to path; answers the reference identifier once the upload succeeded. */
    private String upload( String path, String text ) throws Exception
    {
        String ref = (String)call( "getReference", path );
        call( "storageReference_putBytes", ref, bytes( text ), null );
        // Waiting for success lets later downloads, metadata reads and deletes find the object
        // already stored.
        waitFor( "uploadtask:success" );
        return ref;
    }

    @Test
    public void supportVersionImplementation() throws Exception
    {
        assertEquals( true, call( "isSupported" ) );
        assertEquals( "1.0", call( "version" ) );
        assertEquals( "Android", call( "implementation" ) );
    }

    @Test
    public void retryTimesAreKeptApart() throws Exception
    {
        // Three different values make any setter and getter that share or swap a field show up as
        // a mismatch.
        call( "setMaxDownloadRetryTime", 1001 );
        call( "setMaxOperationRetryTime", 1002 );
        call( "setMaxUploadRetryTime", 1003 );
        assertEquals( 1001.0, call( "getMaxDownloadRetryTime" ) );
        assertEquals( 1002.0, call( "getMaxOperationRetryTime" ) );
        assertEquals( 1003.0, call( "getMaxUploadRetryTime" ) );
    }

    @Test
    public void references() throws Exception
    {
        String ref = (String)call( "getReference", "refs/a/b.txt" );
        // getReference adds the leading slash, so the identifier is the absolute path.
        assertEquals( "/refs/a/b.txt", ref );
        assertEquals( "b.txt", call( "storageReference_getName", ref ) );
        assertEquals( "/refs/a/b.txt", call( "storageReference_getPath", ref ) );
        assertEquals( "demo-project.appspot.com", call( "storageReference_getBucket", ref ) );
        assertEquals( "/refs/a", call( "storageReference_getParent", ref ) );
        // child accepts any path string as the parent, since identifiers are paths, and joins the
        // relative path under it.
        assertEquals( "/refs/a/c/d.txt", call( "storageReference_child", "/refs/a", "c/d.txt" ) );
        assertEquals( "/", call( "storageReference_getRoot", ref ) );
        // A null path gives the root; the root has no parent, which reads as the empty string, the
        // value these functions answer for no reference.
        assertEquals( "/", call( "getReference", (Object)null ) );
        assertEquals( "", call( "storageReference_getParent", "/" ) );
        assertEquals( ref, call( "getReferenceFromUrl", "gs://demo-project.appspot.com/refs/a/b.txt" ) );
        assertEquals( "", call( "getReferenceFromUrl", "gs://other-bucket/refs/a/b.txt" ) );
        // After dispose the identifier no longer resolves, so getName answers "" as well.
        call( "storageReference_dispose", ref );
        assertEquals( "", call( "storageReference_getName", ref ) );
    }

    @Test
    public void uploadBytesWithMetadata() throws Exception
    {
        String ref = (String)call( "getReference", "up/data.bin" );
        // Custom metadata travels as a list of keys plus a values object, and the stored metadata
        // echoes the values back.
        Object metadata = AirRuntime.json( "{contentType:'text/csv', cacheControl:'no-cache', keys:['owner'], values:{owner:'ann'}}" );
        String tid = (String)call( "storageReference_putBytes", ref, bytes( "0123456789abcdef0123456789abcdef0123" ), metadata );
        JSONObject success = waitFor( "uploadtask:success" );
        // The success event carries the task id that putBytes returned, which ties the event to
        // this upload.
        assertEquals( tid, success.getString( "tid" ) );
        JSONObject stored = success.getJSONObject( "snapshot" ).getJSONObject( "metadata" );
        assertEquals( 36, stored.getLong( "size" ) );
        assertEquals( "text/csv", stored.getString( "contentType" ) );
        assertEquals( "no-cache", stored.getString( "cacheControl" ) );
        assertEquals( "ann", stored.getJSONObject( "values" ).getString( "owner" ) );
        // Exactly three progress events are expected for this 36-byte upload, and a complete event
        // must follow.
        int progress = 0;
        for (String[] event : air.events()) if (event[0].equals( "uploadtask:progress" )) progress++;
        assertEquals( 3, progress );
        assertNotNull( air.event( "uploadtask:complete" ) );
    }

    @Test
    public void pauseResumeAndCancelAnUpload() throws Exception
    {
        String ref = (String)call( "getReference", "ctl/paused.bin" );
        String tid = (String)call( "storageReference_putBytes", ref, bytes( "some bytes to upload" ), null );
        // Pausing straight after putBytes, before any work has run, leaves 0 bytes transferred in
        // the paused snapshot.
        assertEquals( true, call( "uploadTask_pause", ref, tid ) );
        assertEquals( true, call( "uploadTask_isPaused", ref, tid ) );
        assertEquals( false, call( "uploadTask_isInProgress", ref, tid ) );
        assertEquals( 0, waitFor( "uploadtask:paused" ).getJSONObject( "snapshot" ).getLong( "bytesTransferred" ) );
        // Even after air.idle(), no success may appear while the task stays paused.
        air.idle();
        assertNull( air.event( "uploadtask:success" ) );
        assertEquals( true, call( "uploadTask_resume", ref, tid ) );
        assertEquals( true, call( "uploadTask_isInProgress", ref, tid ) );
        // All 20 bytes of "some bytes to upload" arrive after resume; a finished task can no
        // longer be paused, so pause answers false.
        assertEquals( 20, waitFor( "uploadtask:success" ).getJSONObject( "snapshot" ).getLong( "bytesTransferred" ) );
        assertEquals( false, call( "uploadTask_pause", ref, tid ) );

        String cancelled = (String)call( "getReference", "ctl/cancelled.bin" );
        tid = (String)call( "storageReference_putBytes", cancelled, bytes( "never stored" ), null );
        assertEquals( true, call( "uploadTask_cancel", cancelled, tid ) );
        assertEquals( true, call( "uploadTask_isCanceled", cancelled, tid ) );
        assertTrue( waitFor( "uploadtask:error" ).getString( "errorMessage" ).contains( "cancel" ) );
        // Reading metadata for the cancelled path fails, showing that nothing was stored.
        call( "storageReference_getMetadata", cancelled );
        assertNotNull( waitFor( "storagereference:getMetadata:error" ) );
        // After dispose the task id no longer resolves, so isCanceled answers false even for this
        // cancelled task.
        assertEquals( true, call( "uploadTask_dispose", cancelled, tid ) );
        assertEquals( false, call( "uploadTask_isCanceled", cancelled, tid ) );
    }

    @Test
    public void uploadAFile() throws Exception
    {
        File file = File.createTempFile( "upload", ".txt" );
        file.deleteOnExit();
        // Writes 13 bytes of UTF-8 text; no metadata is passed, yet the stored type must be
        // text/plain.
        Files.write( file.toPath(), "file contents".getBytes( StandardCharsets.UTF_8 ) );
        String ref = (String)call( "getReference", "files/upload.txt" );
        call( "storageReference_putFile", ref, Uri.fromFile( file ).toString(), null );
        JSONObject stored = waitFor( "uploadtask:success" ).getJSONObject( "snapshot" ).getJSONObject( "metadata" );
        assertEquals( 13, stored.getLong( "size" ) );
        assertEquals( "text/plain", stored.getString( "contentType" ) );

        // A URI to a file that does not exist must end in an upload error event, not in an
        // exception thrown from the call.
        call( "storageReference_putFile", ref, Uri.fromFile( new File( file + ".missing" ) ).toString(), null );
        assertNotNull( waitFor( "uploadtask:error" ) );
    }

    @Test
    public void downloadBytesAndReadThemBack() throws Exception
    {
        String ref = upload( "down/bytes.txt", "read me back" );
        // The second argument is the largest byte count accepted; 100 covers the 12 bytes of "read
        // me back".
        String tid = (String)call( "storageReference_getBytes", ref, 100 );
        assertEquals( 12, waitFor( "downloadtask:success" ).getJSONObject( "snapshot" ).getLong( "totalByteCount" ) );
        assertArrayEquals( "read me back".getBytes( StandardCharsets.UTF_8 ), (byte[])call( "downloadTask_getBytes", ref, tid ) );

        // A limit of 5 is below the 12 stored bytes, so the download fails and its task then holds
        // no bytes (null).
        tid = (String)call( "storageReference_getBytes", ref, 5 );
        assertEquals( tid, waitFor( "downloadtask:error" ).getString( "tid" ) );
        assertNull( call( "downloadTask_getBytes", ref, tid ) );
    }

    @Test
    public void aDisposedByteDownloadStaysSilent() throws Exception
    {
        String ref = upload( "down/disposed.txt", "disposed while it runs" );
        String tid = (String)call( "storageReference_getBytes", ref, 100 );
        // Disposing while the download runs must silence it: no later payload may mention this
        // task id.
        call( "downloadTask_dispose", ref, tid );
        air.idle();
        // event[0] is the code, which serves as the failure message, and event[1] the payload
        // searched for the id.
        for (String[] event : air.events()) assertFalse( event[0], event[1].contains( tid ) );
    }

    @Test
    public void downloadToAFileWithTaskControls() throws Exception
    {
        String ref = upload( "down/file.txt", "written to a local file" );
        File file = File.createTempFile( "download", ".txt" );
        file.deleteOnExit();
        // The task is paused at once and must report paused before it is resumed.
        String tid = (String)call( "storageReference_getFile", ref, file.getPath() );
        assertEquals( true, call( "downloadTask_pause", ref, tid ) );
        assertEquals( true, call( "downloadTask_isPaused", ref, tid ) );
        waitFor( "downloadtask:paused" );
        assertEquals( true, call( "downloadTask_resume", ref, tid ) );
        // 23 is the byte length of "written to a local file", which must also end up in the local
        // file.
        assertEquals( 23, waitFor( "downloadtask:success" ).getJSONObject( "snapshot" ).getLong( "bytesTransferred" ) );
        assertNotNull( air.event( "downloadtask:progress" ) );
        assertEquals( "written to a local file", new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
    }

    @Test
    public void metadata() throws Exception
    {
        String ref = upload( "meta/notes.txt", "notes" );
        call( "storageReference_getMetadata", ref );
        // The name is the last path segment, and the size is the 5 bytes of "notes".
        JSONObject metadata = waitFor( "storagereference:getMetadata:success" ).getJSONObject( "metadata" );
        assertEquals( "notes.txt", metadata.getString( "name" ) );
        assertEquals( 5, metadata.getLong( "size" ) );
        assertEquals( "text/plain", metadata.getString( "contentType" ) );
        // A getMetadata call followed at once by a dispose of its reference must deliver neither
        // success nor error, so the event count must not grow.
        int heard = air.events().size();
        call( "storageReference_getMetadata", ref );
        call( "storageReference_dispose", ref );
        air.idle();
        assertEquals( heard, air.events().size() );
    }

    @Test
    public void downloadUrlLeadsBackToTheReference() throws Exception
    {
        String ref = upload( "url/photo.png", "not really a png" );
        // getDownloadUrl answers true at once and delivers the URL later as an event.
        assertEquals( true, call( "storageReference_getDownloadUrl", ref ) );
        String url = waitFor( "storagereference:getDownloadUrl:success" ).getString( "url" );
        assertEquals( ref, call( "getReferenceFromUrl", url ) );
    }

    @Test
    public void deleteThenTheObjectIsMissing() throws Exception
    {
        String ref = upload( "del/gone.txt", "short-lived" );
        call( "storageReference_delete", ref );
        assertEquals( ref, waitFor( "storagereference:delete:success" ).getString( "id" ) );
        // A second delete fails because the object is gone, and asking for its URL fails too.
        call( "storageReference_delete", ref );
        assertTrue( waitFor( "storagereference:delete:error" ).getString( "errorMessage" ).contains( "does not exist" ) );
        call( "storageReference_getDownloadUrl", ref );
        assertNotNull( waitFor( "storagereference:getDownloadUrl:error" ) );
        // The same silence rule as for getMetadata: disposing the reference right after delete
        // suppresses its result.
        int heard = air.events().size();
        call( "storageReference_delete", ref );
        call( "storageReference_dispose", ref );
        air.idle();
        assertEquals( heard, air.events().size() );
    }
}
