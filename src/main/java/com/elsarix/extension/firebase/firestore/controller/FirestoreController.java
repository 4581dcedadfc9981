/*
 * Lets an extension context drive Cloud Firestore through string identifiers instead of Firestore
 * objects. Collection references, document references and listener registrations are kept in three
 * maps keyed by those identifiers. Callers first get an identifier from collection, document or a
 * navigation method, then pass it to the read, write, query and listener methods, which look the
 * reference up again each time. Reads, writes and queries are posted to a Handler and return a
 * fresh task or query identifier at once; the outcome arrives later as a dispatched event carrying
 * that identifier. Snapshot listeners stay registered until removed or disposed, and batch and
 * transaction work goes to lazily created helper controllers.
 */
package com.elsarix.extension.firebase.firestore.controller;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.firestore.controller.batches.WriteBatchController;
import com.elsarix.extension.firebase.firestore.controller.transactions.TransactionController;
import com.elsarix.extension.firebase.firestore.events.CollectionReferenceEvent;
import com.elsarix.extension.firebase.firestore.events.DocumentReferenceEvent;
import com.elsarix.extension.firebase.firestore.events.QueryEvent;
import com.elsarix.extension.firebase.firestore.utils.Errors;
import com.elsarix.extension.firebase.firestore.utils.JSONUtils;
import com.elsarix.extension.firebase.firestore.utils.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * All identifier maps belong to the instance, so an identifier handed out by one controller means
 * nothing to another. Every public method catches its own exceptions and routes them to
 * Errors.handleException instead of throwing to the caller.
 */
public class FirestoreController
        extends ActivityStateListener
{
    public static final String TAG = "FirestoreController";


    ////////////////////////////////////////////////////////
    //
    // VARIABLES
    //
    ////////////////////////////////////////////////////////

    private IExtensionContext _extContext;

    /**
     * Stays null until transactions() is first called, which creates it with the same extension
     * context.
     */
    private TransactionController _transactions;
    /**
     * Stays null until batches() is first called; the same instance is returned on every later
     * call.
     */
    private WriteBatchController _batches;

    /**
     * Queues the deferred work of the add, get, set, update and query methods, so those methods
     * return their identifiers before any lookup or Firestore call runs.
     */
    private Handler _handler;
    /**
     * Maps a random UUID string to a collection reference. Lookups by identifier are direct, but
     * identifierForCollection finds existing entries by scanning every value and comparing paths.
     */
    private Map<String, CollectionReference> _collectionReferences;
    /**
     * Maps a random UUID string to a document reference. identifierForDocument and the success
     * path of collection_add both add to it, and document_dispose removes from it.
     */
    private Map<String, DocumentReference> _documentReferences;
    /**
     * Shared by two kinds of key: document listeners are stored under their document identifier,
     * and query listeners under the query identifier returned by query_addSnapshotListener.
     * Removing a key here also calls remove() on the registration, which stops its events.
     */
    private Map<String, ListenerRegistration> _listenerRegistrations;


    /**
     * The no-argument Handler binds to the Looper of the thread running this constructor, so the
     * controller must be built on a thread that has one, and all posted work later runs on that
     * same thread.
     */
    public FirestoreController( IExtensionContext extensionContext )
    {
        super();

        _extContext = extensionContext;

        _collectionReferences = new HashMap<>();
        _documentReferences = new HashMap<>();
        _listenerRegistrations = new HashMap<>();
        _handler = new Handler();
    }


    //////////////////////////////////////
    //
    //  Context
    //
    //////////////////////////////////////

    public boolean isSupported()
    {
        // Always true; no platform or configuration check is made.
        return true;
    }


    //////////////////////////////////////
    //
    //  Query
    //
    //////////////////////////////////////

    private Query generateQueryFromCollection( CollectionReference reference, Map<String, Object> options )
    {
        // A CollectionReference is itself a Query, so with null options, or no "options" key, the
        // unfiltered collection is returned unchanged.
        Query query = reference;

        // Expected shape: the map holds a List under "options", and each element is a map with a
        // "type" key plus type-specific keys such as "field", "value", "limit", "direction" or
        // "fieldValues".
        if (options != null && options.containsKey("options"))
        {
            // A value that is not a List throws ClassCastException here; that exception is not
            // caught in this method and reaches the query caller's catch block.
            List opt = (List)options.get( "options" );
            Logger.d( TAG, "generateQueryFromCollection: has %d options",  opt.size() );

            // Options are applied in list order, each wrapping the previous query. For example,
            // [{type:"orderBy", field:"age", direction:1}, {type:"limit", limit:10}] yields
            // reference.orderBy("age", DESCENDING).limit(10).
            for( Object v : opt )
            {
                // Only HashMap instances are treated as options; any other element type, including
                // other Map implementations, is logged and skipped without an error.
                if (v instanceof HashMap)
                {
                    HashMap option = (HashMap)v;
                    // A missing or unknown "type" matches none of the branches below, so that
                    // option is silently ignored.
                    String type = (String)option.get("type");
                    Logger.d( TAG, "generateQueryFromCollection: option: %s :: %s", type, JSONUtils.toJsonValue( v ).toString() );
                    if ("limit".equals( type ))
                    {
                        // Unboxing requires an Integer: a Long or Double value throws
                        // ClassCastException, and a missing "limit" key throws
                        // NullPointerException. Both reach the caller's generic catch block.
                        int value = (Integer)option.get( "limit" );
                        Logger.d( TAG, "generateQueryFromCollection: option: %s( %d )", type, value );
                        query = query.limit( value );
                    }
                    else if ("orderBy".equals( type ))
                    {
                        String field = (String)option.get( "field" );
                        int direction = (Integer)option.get( "direction" );
                        Logger.d( TAG, "generateQueryFromCollection: option: %s( %s, %d )", type, field, direction );
                        // Direction 0 means ascending and every other integer means descending, so
                        // both 1 and -1 sort descending.
                        query = query.orderBy( field, ((direction == 0) ? Query.Direction.ASCENDING : Query.Direction.DESCENDING) );
                    }
                    else if ("whereEqualTo".equals( type ))
                    {
                        // The comparison value is passed to Firestore unchanged, so its type must
                        // be one Firestore can compare; the field path is taken as a plain string.
                        String fieldPath = (String)option.get( "field" );
                        Object value = option.get( "value" );
                        query = query.whereEqualTo( fieldPath, value );
                    }
                    else if ("whereGreaterThan".equals( type ))
                    {
                        String fieldPath = (String)option.get( "field" );
                        Object value = option.get( "value" );
                        query = query.whereGreaterThan( fieldPath, value );
                    }
                    else if ("whereGreaterThanOrEqualTo".equals( type ))
                    {
                        String fieldPath = (String)option.get( "field" );
                        Object value = option.get( "value" );
                        query = query.whereGreaterThanOrEqualTo( fieldPath, value );
                    }
                    else if ("whereLessThan".equals( type ))
                    {
                        String fieldPath = (String)option.get( "field" );
                        Object value = option.get( "value" );
                        query = query.whereLessThan( fieldPath, value );
                    }
                    else if ("whereLessThanOrEqualTo".equals( type ))
                    {
                        String fieldPath = (String)option.get( "field" );
                        Object value = option.get( "value" );
                        query = query.whereLessThanOrEqualTo( fieldPath, value );
                    }
                    else if ("endAt".equals( type ))
                    {
                        // The cursor values become an array in list order, and each position lines
                        // up with the corresponding orderBy field added earlier in the same
                        // options list.
                        List list = (List)option.get( "fieldValues" );
                        Object[] values = list.toArray( new Object[list.size()] );
                        Logger.d( TAG, "generateQueryFromCollection: option: %s [%d] [%d]", type, list.size(), values.length );
                        query = query.endAt( values );
                    }
                    else if ("endBefore".equals( type ))
                    {
                        List list = (List)option.get( "fieldValues" );
                        // Same conversion as endAt but without the size log; a missing
                        // "fieldValues" key throws NullPointerException here.
                        query = query.endBefore( list.toArray( new Object[list.size()] ) );
                    }
                    else if ("startAt".equals( type ))
                    {
                        List list = (List)option.get( "fieldValues" );
                        query = query.startAt( list.toArray( new Object[list.size()] ) );
                    }
                    else if ("startAfter".equals( type ))
                    {
                        List list = (List)option.get( "fieldValues" );
                        query = query.startAfter( list.toArray( new Object[list.size()] ) );
                    }
                }
                else
                {
                    // Logged only; the rest of the list is still processed.
                    Logger.d( TAG, "generateQueryFromCollection: NOT AN OPTION OBJECT?" );
                }
            }
        }
        // Returned without running; callers either call get or attach a snapshot listener.
        return query;
    }


    //////////////////////////////////////
    //
    //  Batches
    //
    //////////////////////////////////////

    public WriteBatchController batches()
    {
        // Lazy creation without synchronization, so the first call creates the single instance
        // that every later call returns.
        if (_batches == null)
        {
            _batches = new WriteBatchController( _extContext );
        }
        return _batches;
    }


    //////////////////////////////////////
    //
    //  Settings etc.
    //
    //////////////////////////////////////

    public JSONObject getFirestoreSettings()
    {
        Logger.d( TAG, "getFirestoreSettings()" );
        // An empty object is returned when settings are null or any call fails, so callers can't
        // tell failure from missing settings.
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Reads the settings of the default Firestore instance, the same instance used by
            // every other method here.
            FirebaseFirestoreSettings settings = FirebaseFirestore.getInstance().getFirestoreSettings();
            if (settings != null)
            {
                jsonObject.put( "isPersistenceEnabled", settings.isPersistenceEnabled() );
                jsonObject.put( "isSslEnabled", settings.isSslEnabled() );
                jsonObject.put( "host", settings.getHost() );
                // Cache size is written in bytes as reported by the settings object.
                jsonObject.put( "cacheSizeBytes", settings.getCacheSizeBytes() );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return jsonObject;
    }

    public void setFirestoreSettings( FirebaseFirestoreSettings settings )
    {
        Logger.d( TAG, "setFirestoreSettings()" );
        try
        {
            // Any exception is passed to Errors.handleException and not rethrown, so the caller
            // gets no indication that the settings were refused.
            FirebaseFirestore.getInstance().setFirestoreSettings( settings );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }

    public void disableNetwork()
    {
        Logger.d( TAG, "disableNetwork()" );
        try
        {
            // The returned Task is not observed, so this method returns before the network is
            // actually disabled and no completion event is sent.
            FirebaseFirestore.getInstance().disableNetwork();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }

    public void enableNetwork()
    {
        Logger.d( TAG, "enableNetwork()" );
        try
        {
            // Like disableNetwork, the returned Task is ignored and no event reports completion.
            FirebaseFirestore.getInstance().enableNetwork();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }

    public void setLoggingEnabled( boolean enabled )
    {
        Logger.d( TAG, "setLoggingEnabled( %b )", enabled );
        try
        {
            // Static call, so it affects Firestore logging for the whole process rather than for
            // this controller.
            FirebaseFirestore.setLoggingEnabled( enabled );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }

    //////////////////////////////////////
    //
    //  Creating Refs
    //
    //////////////////////////////////////

    public String collection( String path )
    {
        Logger.d( TAG, "collection( %s )", path );
        try
        {
            // The reference is registered through identifierForCollection, so calling
            // collection("users") twice returns the same identifier.
            CollectionReference collection = FirebaseFirestore.getInstance().collection( path );
            return identifierForCollection( collection );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        // The empty string signals failure; callers should check for it before using the
        // identifier.
        return "";
    }


    public String document( String path )
    {
        Logger.d( TAG, "document( %s )", path );
        try
        {
            DocumentReference document = FirebaseFirestore.getInstance().document( path );
            // A non-null reference is registered and deduplicated by path, exactly as for
            // collections.
            if (document != null)
            {
                return identifierForDocument( document );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return "";
    }


    //////////////////////////////////////
    //
    //  CollectionReference
    //
    //////////////////////////////////////


    private String identifierForCollection( CollectionReference collectionReference )
    {
        // A null reference yields the empty string, the same value the public methods return on
        // failure.
        if (collectionReference != null)
        {
            String identifier = null;
            // The scan visits every entry and keeps the last key whose path matches, so cost grows
            // with the number of registered collections.
            for (Map.Entry<String, CollectionReference> entry : _collectionReferences.entrySet())
            {
                if (entry.getValue().getPath().equals( collectionReference.getPath() ))
                {
                    identifier = entry.getKey();
                }
            }
            // A new UUID is stored only when no entry with the same path exists, which keeps one
            // identifier per collection path.
            if (identifier == null)
            {
                identifier = UUID.randomUUID().toString();
                Logger.d( TAG, "identifierForCollection: new reference: %s", identifier );
                _collectionReferences.put( identifier, collectionReference );
            }
            else
            {
                Logger.d( TAG, "identifierForCollection: existing reference: %s", identifier );
            }
            return identifier;
        }
        return "";
    }

    public CollectionReference collectionByIdentifier( String identifier )
    {
        Logger.d( TAG, "collectionByIdentifier( %s )", identifier );
        try
        {
            // Returns null for an unknown, already disposed or null identifier; callers check for
            // null before using the reference.
            return _collectionReferences.get( identifier );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return null;
    }


    /**
     * Returns a task identifier at once; the result arrives later as "add:success" with the new
     * document's identifier, or as "add:error" with a message.
     */
    public String collection_add( final String identifier, final Map<String, Object> data )
    {
        Logger.d( TAG, "collection_add( %s )", identifier );

        // Created before posting so it can be returned synchronously and also embedded in
        // whichever event the deferred work dispatches.
        final String taskIdentifier = UUID.randomUUID().toString();

        _handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Lookup happens when the runnable runs, not when collection_add is called, so
                    // a collection disposed in between produces "add:error".
                    CollectionReference collection = collectionByIdentifier( identifier );
                    if (collection != null)
                    {
                        collection.add( data )
                                .addOnSuccessListener( new OnSuccessListener<DocumentReference>()
                                {
                                    @Override
                                    public void onSuccess( DocumentReference documentReference )
                                    {
                                        Logger.d( TAG, "collection_add: document added with ID: %s", documentReference.getId() );

                                        // The new document is stored under a fresh UUID without
                                        // the path scan used by identifierForDocument, so a later
                                        // identifierForDocument for the same path may find and
                                        // return this key.
                                        String documentReferenceIdentifier = UUID.randomUUID().toString();
                                        _documentReferences.put( documentReferenceIdentifier, documentReference );

                                        // The event carries the collection identifier, the new
                                        // document identifier and the task identifier so the
                                        // caller can match it to its request.
                                        _extContext.dispatchEvent(
                                                "add:success",
                                                CollectionReferenceEvent.formatDocumentReferenceForEvent( identifier, documentReferenceIdentifier, taskIdentifier )
                                        );
                                    }
                                } )
                                .addOnFailureListener( new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure( @NonNull Exception e )
                                    {
                                        Logger.d( TAG, "collection_add: ERROR: %s", e.getLocalizedMessage() );
                                        _extContext.dispatchEvent(
                                                "add:error",
                                                CollectionReferenceEvent.formatErrorForEvent( identifier, e.getLocalizedMessage(), taskIdentifier )
                                        );
                                    }
                                } );
                    }
                    else
                    {
                        // A missing collection is reported through the same event name as a
                        // Firestore failure, with a fixed message.
                        _extContext.dispatchEvent(
                                "add:error",
                                CollectionReferenceEvent.formatErrorForEvent( identifier, "Error getting reference", taskIdentifier )
                        );
                    }
                }
                catch (Exception e)
                {
                    // Exceptions thrown while starting the add are only passed to the error
                    // handler; no event is dispatched, so the caller never hears back for this
                    // task identifier.
                    Errors.handleException( e );
                }
            }
        } );

        return taskIdentifier;
    }

    public void collection_dispose( String identifier )
    {
        Logger.d( TAG, "collection_dispose( %s )", identifier );
        try
        {
            // Only the reference is forgotten; snapshot listeners created from queries on this
            // collection are keyed by query identifier and keep firing until removed.
            _collectionReferences.remove( identifier );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }

    public String collection_getParent( String identifier )
    {
        Logger.d( TAG, "collection_getParent( %s )", identifier );
        try
        {
            CollectionReference ref = collectionByIdentifier( identifier );
            if (ref != null)
            {
                // getParent can return null, in which case the empty string is returned; otherwise
                // the parent document is registered and deduplicated by path.
                DocumentReference document = ref.getParent();
                if (document != null)
                {
                    return identifierForDocument( document );
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return "";
    }

    public String collection_document( String identifier, String path )
    {
        Logger.d( TAG, "collection_document( %s, %s )", identifier, (path == null ? "null" : path) );
        try
        {
            CollectionReference ref = collectionByIdentifier( identifier );
            if (ref != null)
            {
                // A null path asks Firestore for a document with a generated ID, so each such call
                // yields a new path and a new identifier.
                DocumentReference document = (path == null ? ref.document() : ref.document( path ));
                return identifierForDocument( document );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return "";
    }


    //////////////////////////////////////
    //
    //  DocumentReference
    //
    //////////////////////////////////////

    public String identifierForDocument( DocumentReference documentReference )
    {
        // Public counterpart to identifierForCollection with the same rules: null gives the empty
        // string, an existing path reuses its key, and a new path gets a fresh UUID.
        if (documentReference != null)
        {
            String identifier = null;
            for (Map.Entry<String, DocumentReference> entry : _documentReferences.entrySet())
            {
                if (entry.getValue().getPath().equals( documentReference.getPath() ))
                {
                    identifier = entry.getKey();
                }
            }
            if (identifier == null)
            {
                identifier = UUID.randomUUID().toString();
                Logger.d( TAG, "identifierForDocument: new reference: %s", identifier );
                _documentReferences.put( identifier, documentReference );
            }
            else
            {
                Logger.d( TAG, "identifierForDocument: existing reference: %s", identifier );
            }
            return identifier;
        }
        return "";
    }

    public DocumentReference documentByIdentifier( String identifier )
    {
        Logger.d( TAG, "documentByIdentifier( %s )", identifier );
        try
        {
            // Returns null for an unknown or disposed identifier; every caller checks before use.
            return _documentReferences.get( identifier );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return null;
    }

    /**
     * Attaches a live snapshot listener to a document; each change is dispatched as a
     * "snapshot:event" tagged with the document identifier.
     */
    public void document_addEventListener( final String identifier, final String eventName, final int includeMetadataChanges )
    {
        Logger.d( TAG, "document_addEventListener( %s, %s )", identifier, eventName );
        try
        {
            DocumentReference document = documentByIdentifier( identifier );
            if (document != null)
            {
                // Only "snapshot:event" is handled; any other event name is ignored without an
                // error, and a null name throws and is routed to the error handler.
                if (eventName.equals( "snapshot:event" ))
                {
                    // At most one listener per document identifier: a second call is a no-op, and
                    // its includeMetadataChanges value is ignored.
                    if (! _listenerRegistrations.containsKey( identifier ))
                    {
                        // 0 excludes metadata-only changes and any other value includes them.
                        ListenerRegistration registration = document.addSnapshotListener(
                                (includeMetadataChanges == 0) ? MetadataChanges.EXCLUDE : MetadataChanges.INCLUDE,
                                new EventListener<DocumentSnapshot>()
                                {
                                    @Override
                                    public void onEvent( @Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e )
                                    {
                                        // Successful snapshots and errors arrive through the same
                                        // event; the task field is empty because listener events
                                        // belong to no single request, and the snapshot may be
                                        // null when an error is reported.
                                        _extContext.dispatchEvent(
                                                "snapshot:event",
                                                DocumentReferenceEvent.formatDocumentSnapshotForEvent(
                                                        identifier,
                                                        documentSnapshot,
                                                        "",
                                                        (e == null) ? null : e.getMessage())
                                        );
                                    }
                                }
                        );
                        // Stored under the document identifier, which is the key that
                        // document_removeEventListener and document_dispose use to stop it.
                        _listenerRegistrations.put( identifier, registration );
                    }
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }


    public void document_removeEventListener( String identifier, String eventName )
    {
        Logger.d( TAG, "document_removeEventListener( %s, %s )", identifier, eventName );
        try
        {
            if (eventName.equals( "snapshot:event" ))
            {
                // Removing from the map first means a repeated call finds nothing and does
                // nothing.
                ListenerRegistration registration = _listenerRegistrations.remove( identifier );
                if (registration != null)
                {
                    registration.remove();
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }


    public String document_collection( String identifier, String path )
    {
        Logger.d( TAG, "document_collection( %s, %s )", identifier, (path == null ? "null" : path) );
        try
        {
            DocumentReference ref = documentByIdentifier( identifier );
            if (ref != null)
            {
                // The new subcollection is registered and deduplicated by path, so repeated calls
                // with the same path return the same identifier.
                return identifierForCollection( ref.collection( path ) );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return "";
    }

    public void document_delete( String identifier )
    {
        Logger.d( TAG, "document_delete( %s )", identifier );
        try
        {
            DocumentReference documentReference = documentByIdentifier( identifier );
            if (documentReference != null)
            {
                // The delete Task is not observed; no success or error event is dispatched, and
                // the document identifier stays registered.
                documentReference.delete();
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }

    public void document_dispose( String identifier )
    {
        Logger.d( TAG, "document_dispose( %s )", identifier );
        try
        {
            // Disposing also stops and forgets any document snapshot listener stored under the
            // same identifier, so no further "snapshot:event" arrives for it.
            _documentReferences.remove( identifier );
            ListenerRegistration registration = _listenerRegistrations.remove( identifier );
            if (registration != null)
            {
                registration.remove();
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }


    /**
     * Maps "server" to SERVER and "cache" to CACHE; null or any other string, including different
     * case, falls back to DEFAULT.
     */
    public static Source sourceFromString( String source )
    {
        Source s = Source.DEFAULT;
        if (source != null)
        {
            if (source.equals( "server" ))
            {
                s = Source.SERVER;
            }
            if (source.equals( "cache" ))
            {
                s = Source.CACHE;
            }
        }
        return s;
    }


    public String document_get( final String identifier, final String source )
    {
        Logger.d( TAG, "document_get( %s, %s )", identifier, (source == null ? "null" : source) );

        // Returned synchronously and echoed in the "get:success" or "get:error" event so the
        // caller can pair the result with its request.
        final String taskId = UUID.randomUUID().toString();

        _handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DocumentReference document = documentByIdentifier( identifier );
                    if (document != null)
                    {
                        // The source is resolved inside the runnable, and the snapshot is
                        // dispatched whether or not the document exists.
                        document.get( sourceFromString( source ) )
                                .addOnSuccessListener( new OnSuccessListener<DocumentSnapshot>()
                                {
                                    @Override
                                    public void onSuccess( DocumentSnapshot documentSnapshot )
                                    {
                                        Logger.d( TAG, "document_get::onSuccess" );
                                        _extContext.dispatchEvent(
                                                "get:success",
                                                DocumentReferenceEvent.formatDocumentSnapshotForEvent( identifier, documentSnapshot, taskId )
                                        );
                                    }
                                } )
                                .addOnFailureListener( new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure( @NonNull Exception e )
                                    {
                                        Logger.d( TAG, "document_get::onFailure: %s", e.getLocalizedMessage() );
                                        _extContext.dispatchEvent(
                                                "get:error",
                                                DocumentReferenceEvent.formatErrorForEvent( identifier, e.getLocalizedMessage(), taskId )
                                        );
                                    }
                                } );
                    }
                    else
                    {
                        _extContext.dispatchEvent(
                                "get:error",
                                DocumentReferenceEvent.formatErrorForEvent( identifier, "Document reference not found", taskId )
                        );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                }
            }
        } );

        return taskId;
    }

    /**
     * A null optionsPacket overwrites the document with data; otherwise the packet chooses between
     * merging all fields and merging only the listed fields.
     */
    public String document_set( final String identifier, final Map<String, Object> data, final Map<String, Object> optionsPacket )
    {
        Logger.d( TAG, "document_set( %s )", identifier );

        final String taskId = UUID.randomUUID().toString();

        _handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DocumentReference documentReference = documentByIdentifier( identifier );
                    if (documentReference != null)
                    {
                        // Both listeners are built once and shared by the two set calls below so
                        // the events are identical whichever branch runs.
                        OnSuccessListener<Void> successListener = new OnSuccessListener<Void>()
                        {
                            @Override
                            public void onSuccess( Void aVoid )
                            {
                                Logger.d( TAG, "document_set::onSuccess" );
                                _extContext.dispatchEvent(
                                        "set:success",
                                        DocumentReferenceEvent.formatForEvent( identifier, taskId )
                                );
                            }
                        };
                        OnFailureListener failureListener = new OnFailureListener()
                        {
                            @Override
                            public void onFailure( @NonNull Exception e )
                            {
                                Logger.d( TAG, "document_set::onFailure: %s", e.getLocalizedMessage() );
                                _extContext.dispatchEvent(
                                        "set:error",
                                        DocumentReferenceEvent.formatErrorForEvent( identifier, e.getLocalizedMessage(), taskId )
                                );
                            }
                        };

                        if (optionsPacket == null)
                        {
                            documentReference.set( data )
                                    .addOnSuccessListener( successListener )
                                    .addOnFailureListener( failureListener );
                        }
                        else
                        {
                            // A "mergeFields" type merges only the paths listed under "fields",
                            // and any other non-null type merges every field in data. A null type
                            // throws NullPointerException, which the outer catch handles without
                            // dispatching an event.
                            String type = (String) optionsPacket.get( "type" );
                            SetOptions options = (type.equals( "mergeFields" ))
                                    ? SetOptions.mergeFields( (List) optionsPacket.get( "fields" ) )
                                    : SetOptions.merge();
                            documentReference.set( data, options )
                                    .addOnSuccessListener( successListener )
                                    .addOnFailureListener( failureListener );
                        }

                    }
                    else
                    {
                        _extContext.dispatchEvent(
                                "set:error",
                                DocumentReferenceEvent.formatErrorForEvent( identifier, "Document reference not found", taskId )
                        );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                }
            }
        } );

        return taskId;
    }


    public String document_update( final String identifier, final Map<String, Object> data )
    {
        Logger.d( TAG, "document_update( %s )", identifier );

        final String taskId = UUID.randomUUID().toString();

        _handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DocumentReference documentReference = documentByIdentifier( identifier );
                    if (documentReference != null)
                    {
                        // Unlike set, update changes only the given fields of the document.
                        documentReference.update( data )
                                .addOnSuccessListener( new OnSuccessListener<Void>()
                                {
                                    @Override
                                    public void onSuccess( Void aVoid )
                                    {
                                        Logger.d( TAG, "document_update::onSuccess" );
                                        _extContext.dispatchEvent(
                                                "update:success",
                                                DocumentReferenceEvent.formatForEvent( identifier, taskId )
                                        );
                                    }
                                } )
                                .addOnFailureListener( new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure( @NonNull Exception e )
                                    {
                                        Logger.d( TAG, "document_update::onFailure: %s", e.getLocalizedMessage() );
                                        _extContext.dispatchEvent(
                                                "update:error",
                                                DocumentReferenceEvent.formatErrorForEvent( identifier, e.getLocalizedMessage(), taskId )
                                        );
                                    }
                                } );

                    }
                    else
                    {
                        // A missing reference gives the same event name as a Firestore failure,
                        // with a fixed message.
                        _extContext.dispatchEvent(
                                "update:error",
                                DocumentReferenceEvent.formatErrorForEvent( identifier, "Document reference not found", taskId )
                        );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                }
            }
        } );

        return taskId;
    }


    //////////////////////////////////////
    //
    //  Queries
    //
    //////////////////////////////////////

    public String query_query( final String identifier, final String sourceString, final Map<String, Object> options )
    {
        Logger.d( TAG, "query_query( %s, %s )", identifier, sourceString );

        final String queryIdentifier = UUID.randomUUID().toString();

        _handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CollectionReference ref = collectionByIdentifier( identifier );
                    if (ref != null)
                    {
                        try
                        {
                            // Building the query can throw from malformed options; the inner catch
                            // blocks turn those into "query:error" events instead of silent
                            // failures.
                            Query query = generateQueryFromCollection( ref, options );

                            // The source string is mapped by sourceFromString, so an unrecognized
                            // value uses the default source.
                            query.get( sourceFromString( sourceString ) )
                                    .addOnSuccessListener( new OnSuccessListener<QuerySnapshot>()
                                    {
                                        @Override
                                        public void onSuccess( QuerySnapshot querySnapshot )
                                        {
                                            Logger.d( TAG, "query_query:onSuccess" );
                                            _extContext.dispatchEvent(
                                                    "query:success",
                                                    QueryEvent.formatQuerySnapshotForEvent( identifier, queryIdentifier, querySnapshot )
                                            );
                                        }
                                    } )
                                    .addOnFailureListener( new OnFailureListener()
                                    {
                                        @Override
                                        public void onFailure( @NonNull Exception e )
                                        {
                                            Logger.d( TAG, "query_query:onFailure: %s", e.getLocalizedMessage() );
                                            _extContext.dispatchEvent(
                                                    "query:error",
                                                    QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getLocalizedMessage() )
                                            );
                                        }
                                    } );
                        }
                        catch (IllegalArgumentException e)
                        {
                            _extContext.dispatchEvent(
                                    "query:error",
                                    QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getMessage() )
                            );
                        }
                        catch (Exception e)
                        {
                            // Any other option failure, such as a cast, is logged and reported
                            // as "query:error" too.
                            Logger.d( TAG, "query_query: option ERROR" );
                            e.printStackTrace();
                            _extContext.dispatchEvent(
                                    "query:error",
                                    QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getMessage() )
                            );
                        }
                    }
                    else
                    {
                        // A missing collection identifier is reported with a fixed message rather
                        // than being dropped.
                        _extContext.dispatchEvent(
                                "query:error",
                                QueryEvent.formatErrorForEvent( identifier, queryIdentifier, "Error getting reference" )
                        );
                    }
                }
                catch (Exception e)
                {
                    // Unlike the document methods, the outer catch also dispatches "query:error",
                    // so the caller always receives an event for this query identifier.
                    Errors.handleException( e );
                    _extContext.dispatchEvent(
                            "query:error",
                            QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getMessage() )
                    );
                }
            }
        } );

        return queryIdentifier;
    }


    public String query_addEventListener( String identifier, String inType, Map<String, Object> options, int metadataChanges )
    {
        Logger.d( TAG, "query_addEventListener( %s, %s )", identifier, inType );
        try
        {
            // Only "query:snapshot:event" is accepted; any other type returns the empty string and
            // attaches nothing.
            if (inType.equals( "query:snapshot:event" ))
            {
                return query_addSnapshotListener( identifier, options, metadataChanges );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return "";
    }

    /**
     * Attaches a live listener to a query built from the options and returns the query identifier
     * that both tags its events and is needed to remove it.
     */
    public String query_addSnapshotListener( final String identifier, final Map<String, Object> options, final int metadataChanges )
    {
        Logger.d( TAG, "query_addSnapshotListener( %s )", identifier );

        final String queryIdentifier = UUID.randomUUID().toString();

        _handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CollectionReference ref = collectionByIdentifier( identifier );
                    // When the collection identifier is not found, nothing is dispatched, unlike
                    // query_query, so the caller gets no event for this query identifier.
                    if (ref != null)
                    {
                        try
                        {
                            Query query = generateQueryFromCollection( ref, options );

                            // metadataChanges 0 excludes metadata-only changes, and any other
                            // value includes them.
                            ListenerRegistration registration = query.addSnapshotListener(
                                    (metadataChanges == 0 ? MetadataChanges.EXCLUDE : MetadataChanges.INCLUDE),
                                    new EventListener<QuerySnapshot>()
                                    {
                                        @Override
                                        public void onEvent( @Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e )
                                        {
                                            Logger.d( TAG, "query_addSnapshotListener:onEvent" );
                                            // Data and errors share one event name; the snapshot
                                            // can be null when an error message is present.
                                            _extContext.dispatchEvent(
                                                    "query:snapshot:event",
                                                    QueryEvent.formatQuerySnapshotForEvent( identifier, queryIdentifier, querySnapshot, (e == null ? null : e.getMessage()) )
                                            );
                                        }
                                    }
                            );
                            // Keyed by the query identifier rather than the collection identifier,
                            // so several listeners on one collection can coexist and each must be
                            // removed separately.
                            _listenerRegistrations.put( queryIdentifier, registration );
                        }
                        catch (IllegalArgumentException e)
                        {
                            // invalid query options are reported as "query:error"
                            _extContext.dispatchEvent(
                                    "query:error",
                                    QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getMessage() )
                            );
                        }
                        catch (Exception e)
                        {
                            Logger.d( TAG, "query_addSnapshotListener: option ERROR" );
                            e.printStackTrace();
                            _extContext.dispatchEvent(
                                    "query:error",
                                    QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getMessage() )
                            );
                        }
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                    _extContext.dispatchEvent(
                            "query:error",
                            QueryEvent.formatErrorForEvent( identifier, queryIdentifier, e.getMessage() )
                    );
                }
            }
        } );


        return queryIdentifier;
    }

    /**
     * Removes the listener stored under queryIdentifier; the collection identifier is used only
     * for logging.
     */
    public String query_removeEventListener( String identifier, String eventName, String queryIdentifier )
    {
        Logger.d( TAG, "query_removeEventListener( %s, %s )", identifier, eventName );
        try
        {
            if (eventName.equals( "query:snapshot:event" ))
            {
                // Removing first makes repeated calls harmless, and an unknown query identifier
                // does nothing.
                ListenerRegistration registration = _listenerRegistrations.remove( queryIdentifier );
                if (registration != null)
                {
                    registration.remove();
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        // Always returns the empty string, whether or not a listener was removed.
        return "";
    }


    //////////////////////////////////////
    //
    //  Transactions
    //
    //////////////////////////////////////


    public TransactionController transactions()
    {
        // Created on first call with the shared extension context, and the same instance is
        // returned afterwards.
        if (_transactions == null)
        {
            _transactions = new TransactionController( _extContext );
        }
        return _transactions;
    }

}
