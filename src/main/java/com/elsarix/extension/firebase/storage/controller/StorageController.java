/*
 * Keeps storage references in a map keyed by their path, so callers hold string identifiers
 * instead of reference objects. getReference and getReferenceFromUrl resolve a location through
 * the FirebaseStorage instance, register it with storeReference and return the identifier, or an
 * empty string when resolution fails. disposeByIdentifier releases one stored controller, and
 * getReferenceByIdentifier looks one up. The retry-time getters and setters read and write limits
 * on FirebaseStorage.getInstance(), reporting any exception through Errors instead of throwing.
 */
package com.elsarix.extension.firebase.storage.controller;

import android.content.Context;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.storage.utils.Errors;
import com.elsarix.extension.firebase.storage.utils.Logger;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;

public class StorageController
        extends ActivityStateListener
{

    public static final String TAG = "StorageController";


    ///	VARIABLES
    private IExtensionContext _extContext;
    /**
     * Maps each identifier (a reference path) to its controller, with at most one controller per
     * path because storeReference only inserts absent keys.
     */
    private HashMap<String, StorageReferenceController> _references;

    /**
     * Set in the constructor and nulled by dispose; only getReference and getReferenceFromUrl use
     * this field, while the retry-time methods fetch the instance anew on each call.
     */
    private FirebaseStorage _storage;


    public StorageController( IExtensionContext context )
    {
        this._extContext = context;
        this._references = new HashMap<>();
        this._storage = FirebaseStorage.getInstance();
    }


    public void dispose()
    {
        // After this runs, getReference and getReferenceFromUrl hit a null field, and the
        // resulting exception is caught there and turned into an empty-string result.
        if (_storage != null)
        {
            _storage = null;
        }
        _extContext = null;
    }

    public static boolean isSupported( Context context )
    {
        return true;
    }

    private String generateIdentifierForReference( StorageReference ref )
    {
        // The path is the identifier, with "/" standing in when getPath returns null, so two
        // lookups of the same location map to one entry.
        return ref.getPath() == null ? "/" : ref.getPath();
    }



    //	STORE

    public void disposeByIdentifier( String identifier )
    {
        Logger.d( TAG, "disposeByIdentifier( %s )", identifier );

        StorageReferenceController ref = _references.get( identifier );
        // Unknown identifiers are ignored; a found controller is disposed before removal, so
        // nothing keeps a live controller that the map no longer tracks.
        if (ref != null)
        {
            ref.dispose();
            _references.remove( identifier );
        }
    }

    public String storeReference( StorageReference ref )
    {
        if (ref == null)
        {
            // The empty string is the same value that getReference and getReferenceFromUrl return
            // on failure, so callers can test for it uniformly.
            return "";
        }

        String identifier = generateIdentifierForReference( ref );
        // An existing entry is kept rather than replaced, so storing the same path again returns
        // the same identifier and leaves the first controller and its state in place.
        if (!_references.containsKey( identifier ))
        {
            StorageReferenceController controller = new StorageReferenceController( identifier, _extContext, ref );
            _references.put( identifier, controller );
        }
        return identifier;
    }

    public StorageReferenceController getReferenceByIdentifier( String identifier )
    {
        Logger.d( TAG, "getReferenceFromIdentifier( %s )", identifier );
        // Returns null for identifiers that were never stored or have already been disposed.
        return _references.get( identifier );
    }


    // Config

    public int getMaxDownloadRetryTime() {
        // Returns -1 when the instance cannot be read; otherwise the millisecond value is narrowed
        // from long to int.
        long retryTimeInMil;

        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            retryTimeInMil = storage.getMaxDownloadRetryTimeMillis();
        } catch( Exception e ) {
            Errors.handleException(e);
            return -1;
        }

        return (int) retryTimeInMil;
    }

    public int getMaxOperationRetryTime() {
        long retryTimeInMil;

        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            retryTimeInMil = storage.getMaxOperationRetryTimeMillis();
        } catch( Exception e ) {
            Errors.handleException(e);
            return -1;
        }

        return (int) retryTimeInMil;
    }

    public int getMaxUploadRetryTime() {
        long retryTimeInMil;

        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            retryTimeInMil = storage.getMaxUploadRetryTimeMillis();
        } catch( Exception e ) {
            Errors.handleException(e);
            return -1;
        }

        return (int) retryTimeInMil;
    }

    public void setMaxDownloadRetryTime(int retryTimeInMil) {
        // Failures are reported through Errors and swallowed, so the caller gets no sign that the
        // limit was not applied.
        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            storage.setMaxDownloadRetryTimeMillis(retryTimeInMil);
        } catch(Exception e) {
            Errors.handleException(e);
        }
    }

    public void setMaxOperationRetryTime(int retryTimeInMil) {
        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            storage.setMaxOperationRetryTimeMillis(retryTimeInMil);
        } catch(Exception e) {
            Errors.handleException(e);
        }
    }

    public void setMaxUploadRetryTime(int retryTimeInMil) {
        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            storage.setMaxUploadRetryTimeMillis(retryTimeInMil);
        } catch(Exception e) {
            Errors.handleException(e);
        }
    }


    // References

    public String getReference(String location) {
        Logger.d(TAG, "getReference( %s )", location);
        StorageReference ref;

        try {
            // A null or empty location selects the bucket's root reference rather than a child
            // path.
            if (location != null && location.length() > 0) {
                ref = _storage.getReference(location);
            } else {
                ref = _storage.getReference();
            }

            return storeReference(ref);
        } catch(Exception e) {
            Errors.handleException(e);
            return "";
        }
    }

    public String getReferenceFromUrl(String url) {
        Logger.d(TAG, "getReferenceFromUrl( %s )", url);
        StorageReference ref;

        try {
            // A null or empty URL skips the lookup and falls through to the empty-string result.
            if (url != null && url.length() > 0) {
                ref = _storage.getReferenceFromUrl(url);

                return storeReference(ref);
            }
        } catch(Exception e) {
            Errors.handleException(e);
        }

        return "";
    }
}
