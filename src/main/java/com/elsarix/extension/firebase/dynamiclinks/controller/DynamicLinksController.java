/*
 * Resolves incoming dynamic links from the current activity's intent and builds long or short
 * links from a nested parameter map, reporting results to the extension as events.
 * checkForDynamicLinks hands the activity intent to Firebase and dispatches "dynamiclink:received"
 * when a link is found. onStart and onResume repeat that check only when the activity's intent
 * object has changed since the last check. Both link creators go through createBuilder, which
 * turns recognised keys into builder settings. Short links arrive later as
 * "shortdynamiclink:created" or "shortdynamiclink:error".
 */
package com.elsarix.extension.firebase.dynamiclinks.controller;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.dynamiclinks.events.DynamicLinkEvent;
import com.elsarix.extension.firebase.dynamiclinks.events.ShortDynamicLinkEvent;
import com.elsarix.extension.firebase.dynamiclinks.util.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.Map;
import java.util.Set;

/**
 * The DynamicLinksController handles all the features related to firebase Dynamic Links.
 */
public class DynamicLinksController extends ActivityStateListener
{

    /**
     * The context is used by every link check and callback; it is set to null in dispose(), and
     * any call after that fails with a NullPointerException. Callbacks still pending then do
     * nothing.
     */
    public DynamicLinksController( IExtensionContext extContext )
    {
        _extContext = extContext;
    }


    //--------------------------------------
    //  API
    //--------------------------------------

    /**
     * Will check to see if an incoming dynamic link has been received
     */
    public void checkForDynamicLinks()
    {
        Logger.d( TAG, "checkForDynamicLinks()" );

        // This reads the intent of the activity that is current at call time, and keeps it: onStart
        // and onResume check only an intent that no earlier check has read.
        _checkedIntent = _extContext.getActivity().getIntent();
        // getDynamicLink returns a Task, so this method returns at once and the listeners below
        // run later, when Firebase has resolved the intent.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink( _checkedIntent )
                .addOnSuccessListener( new OnSuccessListener<PendingDynamicLinkData>()
                {
                    @Override
                    public void onSuccess( PendingDynamicLinkData pendingDynamicLinkData )
                    {
                        Logger.d( TAG, "onSuccess()" );
                        if (_extContext == null) return;
                        // A null result means the intent carried no dynamic link, and then no
                        // event is sent.
                        if (pendingDynamicLinkData != null)
                        {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            Logger.d( TAG, "onSuccess(): %s", deepLink.toString() );
                            // The event payload is built from the whole pending link data, not
                            // only the URI logged above.
                            _extContext.dispatchEvent( "dynamiclink:received", DynamicLinkEvent.formatForEvent( pendingDynamicLinkData, "" ) );
                        }
                    }
                } )
                .addOnFailureListener( new OnFailureListener()
                {
                    @Override
                    public void onFailure( @NonNull Exception e )
                    {
                        Logger.d( TAG, "onFailure()" );
                        // A failure is only printed and sends no event, so to the caller a failed
                        // check looks the same as an intent with no link.
                        e.printStackTrace();
                    }
                } );
    }


    /**
     * Create a new Link object
     *
     * @param object The parameters for the link
     */
    public DynamicLink createDynamicLink( Map<String, Object> object )
    {
        Logger.d( TAG, "createDynamicLink()" );
        // The long link is built at once from whatever createBuilder managed to apply; keys that
        // failed are simply absent from it.
        return createBuilder( object ).buildDynamicLink();
    }


    /**
     * Create a new ShortLink object
     *
     * @param object The parameters for the link
     */
    public boolean createShortDynamicLink( Map<String, Object> object )
    {
        Logger.d( TAG, "createShortDynamicLink()" );
        // True means only that the short-link request was started. The link itself arrives through
        // the listener below, and false is returned only when building or starting the request
        // throws here.
        try
        {
            createBuilder( object ).buildShortDynamicLink()
                    .addOnCompleteListener( new OnCompleteListener<ShortDynamicLink>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<ShortDynamicLink> task )
                        {
                            if (_extContext == null) return;
                            // On success the payload is formatted from the ShortDynamicLink
                            // result; on failure only the exception's message is sent, as a
                            // string.
                            if (task.isSuccessful())
                            {
                                _extContext.dispatchEvent( "shortdynamiclink:created", ShortDynamicLinkEvent.formatForEvent( task.getResult() ) );
                            } else
                            {
                                // The error event carries the message of the task's exception.
                                _extContext.dispatchEvent( "shortdynamiclink:error", String.valueOf( task.getException().getMessage() ) );
                            }
                        }
                    } );


            return true;
        }
        catch (Exception e)
        {
            FREUtils.handleException( null, e );
        }
        return false;
    }


    public void dispose()
    {
        // Pending success or completion callbacks find _extContext null and dispatch nothing.
        _extContext = null;
    }


    //--------------------------------------
    //  Activity Listeners
    //--------------------------------------

    @Override
    public void onResume()
    {
        Logger.d( TAG, "onResume()" );
        // The comparison is by object identity. For example, onStart sees a new intent, runs a
        // check and stores that intent; the onResume that follows finds the same object and skips,
        // so one intent is resolved once.
        if (_extContext.getActivity().getIntent() != _checkedIntent)
        {
            checkForDynamicLinks();
        }
    }


    @Override
    public void onStart()
    {
        Logger.d( TAG, "onStart()" );
        // Same identity test as onResume; either callback alone is enough to catch an intent the
        // activity has not yet checked.
        if (_extContext.getActivity().getIntent() != _checkedIntent)
        {
            checkForDynamicLinks();
        }
    }


    //--------------------------------------
    //  PRIVATE FUNCTIONALITY
    //--------------------------------------

    private DynamicLink.Builder createBuilder( Map<String, Object> object )
    {
        // The builder starts empty and top-level entries are applied in the map's iteration order.
        // Keys that match no case fall through the switch and change nothing.
        DynamicLink.Builder         builder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        DynamicLink.AndroidParameters.Builder   ab;
        DynamicLink.IosParameters.Builder       ib;
        DynamicLink.GoogleAnalyticsParameters.Builder   gb;
        DynamicLink.ItunesConnectAnalyticsParameters.Builder   ib2;
        DynamicLink.SocialMetaTagParameters.Builder sb;


        // Each top-level entry has its own try. A bad entry, such as a non-String value that
        // raises a ClassCastException, is reported and skipped while the other entries still
        // apply.
        for (Map.Entry entry : object.entrySet())
        {
            try
            {
                // A null key makes the String switch throw, and the surrounding catch reports it
                // like any other bad entry.
                switch( (String)entry.getKey()) {
                    case "url":
                        Logger.d( TAG, "%s=%s", entry.getKey(), (String)entry.getValue() );
                        builder.setLink( Uri.parse( (String)entry.getValue() ) );
                        break;
                    case "domain":
                        Logger.d( TAG, "%s=%s", entry.getKey(), (String)entry.getValue() );
                        builder.setDynamicLinkDomain( (String)entry.getValue() );
                        break;
                    case "domainUriPrefix":
                        Logger.d( TAG, "%s=%s", entry.getKey(), (String)entry.getValue() );
                        builder.setDomainUriPrefix( (String)entry.getValue() );
                        break;
                    case "androidParameters":
                        Map aParams = (Map)entry.getValue();
                        // With packageName the Android parameters target that package; without it
                        // the no-argument builder uses the calling app's own package.
                        if (aParams.containsKey("packageName")) {
                            ab = new DynamicLink.AndroidParameters.Builder( (String) aParams.get( "packageName" ) );
                        }
                        else {
                            ab = new DynamicLink.AndroidParameters.Builder();
                        }
                        // packageName appears again in this loop but matches no case, so it is
                        // only read by the constructor above. Each sub-key has its own try, so one
                        // bad value leaves the others set.
                        for (Map.Entry aentry : (Set<Map.Entry>)aParams.entrySet()) {
                            try {
                                switch (( String ) aentry.getKey()) {
                                    // Any Number is cut to an int, so 12.0 gives 12 and 12.7 also
                                    // gives 12.
                                    case "minimumVersion":
                                        // ObjectTypeUtils gives every number as a Double.
                                        ab.setMinimumVersion(((Number) aentry.getValue()).intValue());
                                        break;
                                    case "fallbackUrl":
                                        ab.setFallbackUrl( Uri.parse( (String) aentry.getValue() ) );
                                        break;
                                }
                            }
                            catch (Exception e) {
                                FREUtils.handleException( null, e );
                            }
                        }
                        // The parameters are built after the loop even if every sub-entry failed,
                        // so the link still carries Android parameters with whatever could be
                        // applied.
                        builder.setAndroidParameters(ab.build());
                        break;
                    case "iosParameters":
                        aParams = ( Map ) entry.getValue();
                        // bundleId is read before the loop and matches no case inside it. When it
                        // is absent, null reaches the constructor, and any exception from that is
                        // caught by the outer try, dropping the whole iosParameters entry.
                        ib = new DynamicLink.IosParameters.Builder( ( String ) aParams.get( "bundleId" ) );
                        for (Map.Entry aentry : (Set<Map.Entry>) aParams.entrySet()) {
                            try {
                                switch( (String)aentry.getKey()) {
                                    case "appStoreId":
                                        ib.setAppStoreId( (String)aentry.getValue() );
                                        break;
                                    case "ipadBundleId":
                                        ib.setIpadBundleId( (String)aentry.getValue() );
                                        break;
                                    case "customScheme":
                                        ib.setCustomScheme( (String)aentry.getValue() );
                                        break;
                                    case "fallbackUrl":
                                        ib.setFallbackUrl( Uri.parse( (String)aentry.getValue() ) );
                                        break;
                                    case "ipadFallbackUrl":
                                        ib.setIpadFallbackUrl( Uri.parse( (String) aentry.getValue() ) );
                                        break;
                                    case "minimumVersion":
                                        // Unlike the Android value, the iOS minimum version must
                                        // be a String. A number would arrive as a Double and fail
                                        // the cast, leaving this field unset.
                                        ib.setMinimumVersion( (String) aentry.getValue() );
                                        break;
                                }
                            }
                            catch (Exception e) {
                                FREUtils.handleException( null, e );
                            }
                        }
                        builder.setIosParameters(ib.build());
                        break;
                    case "googleAnalyticsParameters":
                        aParams = ( Map ) entry.getValue();
                        // Every Google Analytics field is optional, so an empty sub-map still
                        // attaches empty analytics parameters.
                        gb = new DynamicLink.GoogleAnalyticsParameters.Builder();
                        for (Map.Entry aentry : (Set<Map.Entry>) aParams.entrySet()) {
                            try {
                                switch( (String)aentry.getKey()) {
                                    case "campaign":
                                        gb.setCampaign( (String)aentry.getValue() );
                                        break;
                                    case "content":
                                        gb.setContent( (String)aentry.getValue() );
                                        break;
                                    case "medium":
                                        gb.setMedium( (String)aentry.getValue() );
                                        break;
                                    case "source":
                                        gb.setSource( (String)aentry.getValue() );
                                        break;
                                    case "term":
                                        gb.setTerm( (String)aentry.getValue() );
                                        break;
                                }
                            }
                            catch (Exception e) {
                                FREUtils.handleException( null, e );
                            }
                        }
                        builder.setGoogleAnalyticsParameters(gb.build());
                        break;
                    case "itunesConnectAnalyticsParameters":
                        aParams = ( Map ) entry.getValue();
                        // The same pattern applies here: unknown sub-keys are ignored and the
                        // parameters are attached even when the sub-map is empty.
                        ib2 = new DynamicLink.ItunesConnectAnalyticsParameters.Builder();
                        for (Map.Entry aentry : (Set<Map.Entry>) aParams.entrySet()) {
                            try {
                                switch( (String)aentry.getKey()) {
                                    case "affiliateToken":
                                        ib2.setAffiliateToken( (String)aentry.getValue() );
                                        break;
                                    case "campaignToken":
                                        ib2.setCampaignToken( (String)aentry.getValue() );
                                        break;
                                    case "providerToken":
                                        ib2.setProviderToken( (String)aentry.getValue() );
                                        break;
                                }
                            }
                            catch (Exception e) {
                                FREUtils.handleException( null, e );
                            }
                        }
                        builder.setItunesConnectAnalyticsParameters(ib2.build());
                        break;
                    case "socialMetaTagParameters":
                        aParams = ( Map ) entry.getValue();
                        sb = new DynamicLink.SocialMetaTagParameters.Builder();
                        for (Map.Entry aentry : (Set<Map.Entry>) aParams.entrySet()) {
                            try {
                                switch( (String)aentry.getKey()) {
                                    case "description":
                                        sb.setDescription( (String)aentry.getValue() );
                                        break;
                                    case "imageUrl":
                                        // imageUrl is the only social field parsed into a Uri;
                                        // description and title pass through as plain strings.
                                        sb.setImageUrl( Uri.parse( (String)aentry.getValue() ) );
                                        break;
                                    case "title":
                                        sb.setTitle( (String)aentry.getValue() );
                                        break;
                                }
                            }
                            catch (Exception e) {
                                FREUtils.handleException( null, e );
                            }
                        }
                        builder.setSocialMetaTagParameters(sb.build());
                        break;
                }
            }
            catch (Exception e) {
                FREUtils.handleException( null, e );
            }
        }

        // The builder is returned unbuilt so that each caller can choose a long or a short build.
        return builder;
    }


    //--------------------------------------
    //  PRIVATE VARIABLES
    //--------------------------------------

    private IExtensionContext           _extContext;
    /**
     * Holds the intent last given to getDynamicLink. It is null until the first check, so the
     * first onStart or onResume runs a check whenever the activity has an intent.
     */
    private Intent                      _checkedIntent;


    //--------------------------------------
    //  CONSTANTS
    //--------------------------------------

    public static final String          TAG                     = "DynamicLinksController";

    private static final int            REQUEST_INVITE          = 123665;

}
