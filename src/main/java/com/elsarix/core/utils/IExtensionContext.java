/*
 * Decouples controllers from a concrete context class; they send events and reach the activity
 * only through these two methods.
 */
package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What a controller needs from its extension context: a way to send events to the ActionScript
 * side, and the app's activity.
 */
public interface IExtensionContext
{
    void dispatchEvent( String code, String data );

    Activity getActivity();
}
