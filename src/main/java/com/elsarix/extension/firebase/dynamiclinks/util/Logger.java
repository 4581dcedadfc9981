/*
 * Gives this package its own Logger name by subclassing the shared logger and adding nothing.
 */
package com.elsarix.extension.firebase.dynamiclinks.util;

public class Logger extends com.elsarix.core.utils.Logger {}
