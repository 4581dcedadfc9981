/*
 * Storage-package subclass of the core Errors class that adds no members.
 */
package com.elsarix.extension.firebase.storage.utils;

public class Errors extends com.elsarix.core.utils.Errors {}
