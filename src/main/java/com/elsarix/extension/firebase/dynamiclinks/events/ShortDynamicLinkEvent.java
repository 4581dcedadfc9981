/*
 * Turns a created short dynamic link into the JSON string sent with the creation event.
 */
package com.elsarix.extension.firebase.dynamiclinks.events;

import com.google.firebase.dynamiclinks.ShortDynamicLink;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payload of "shortdynamiclink:created": the short link, its preview link and the warning messages.
 * Returns "{}" if building the JSON fails.
 */
public class ShortDynamicLinkEvent
{

    public static String formatForEvent( ShortDynamicLink link )
    {
        String json;
        try
        {
            JSONObject obj = new JSONObject();
            // Both links are dereferenced with toString, so a null short or preview link throws
            // and the whole payload becomes "{}" rather than a partial object.
            obj.put( "shortLink", link.getShortLink().toString() );
            obj.put( "previewLink", link.getPreviewLink().toString() );
            JSONArray warnings = new JSONArray();
            // Each warning adds only its message, in the order getWarnings returns them. A link
            // with no warnings still gets "warnings" as an empty array, so the key is always
            // present.
            for (ShortDynamicLink.Warning w : link.getWarnings())
            {
                warnings.put( w.getMessage() );
            }
            obj.put( "warnings", warnings );
            json = obj.toString();
        }
        catch (Exception e)
        {
            json = "{}";
        }
        return json;
    }

}
