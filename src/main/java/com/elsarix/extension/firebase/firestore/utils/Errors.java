/*
 * Makes the core Errors helpers available under this package's utils name, adding nothing.
 */
package com.elsarix.extension.firebase.firestore.utils;

public class Errors extends com.elsarix.core.utils.Errors {}
