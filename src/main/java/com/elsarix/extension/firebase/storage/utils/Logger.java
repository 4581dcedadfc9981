/*
 * Storage-package subclass of the core Logger class that adds no members.
 */
package com.elsarix.extension.firebase.storage.utils;

public class Logger extends com.elsarix.core.utils.Logger {}
