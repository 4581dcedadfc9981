/*
 * Declares the control, state and data calls a download task must provide. No implementation is
 * given here.
 */
package com.elsarix.extension.firebase.storage.controller;

/**
 * What the download task functions call on a download, of bytes or to a file.
 */
public interface TaskController
{
    boolean cancel();

    void dispose();

    boolean isCanceled();

    boolean isInProgress();

    boolean isPaused();

    boolean pause();

    boolean resume();

    byte[] getBytes();
}
