/*
 * Makes the core Logger available under this package's utils name, adding nothing.
 */
package com.elsarix.extension.firebase.firestore.utils;

public class Logger extends com.elsarix.core.utils.Logger {}
