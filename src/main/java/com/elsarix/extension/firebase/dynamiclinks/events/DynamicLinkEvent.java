/*
 * Turns pending dynamic link data and an invitation id into the JSON string sent as an event
 * payload.
 */
package com.elsarix.extension.firebase.dynamiclinks.events;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import org.json.JSONObject;

/**
 * Payload of "dynamiclink:received": the deep link, its minimum app version and click time. Returns
 * "{}" if building the JSON fails.
 */
public class DynamicLinkEvent
{

    public static String formatForEvent( PendingDynamicLinkData data, String invitationId )
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            // data and its link are dereferenced here, so a null data or link throws inside the
            // try and the whole payload becomes "{}".
            obj.put( "link", data.getLink().toString() );
            obj.put( "minimumAppVersion", data.getMinimumAppVersion() );
            obj.put( "clickTimestamp", data.getClickTimestamp() );
            // JSONObject.put with a null value removes the key, so a null invitationId leaves
            // "invitationId" out instead of sending null.
            obj.put( "invitationId", invitationId );
            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

}
