/*
 * Gives controllers one empty callback per activity lifecycle step and one for activity results,
 * so a subclass overrides only what it needs and inherits no-ops for the rest.
 */
package com.elsarix.core;

import android.content.Intent;

/**
 * Base of the extension controllers: the contexts forward the activity's results and lifecycle
 * changes here. Each method does nothing until a controller overrides it.
 */
public class ActivityStateListener
{
    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onPause()
    {
    }

    public void onRestart()
    {
    }

    public void onDestroy()
    {
    }

    public void onResume()
    {
    }

    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }
}
