/*
 * Auth-package subclass of com.elsarix.core.utils.Errors that adds nothing; the functions here
 * call handleException through it.
 */
package com.elsarix.extension.firebase.auth.util;

public class Errors extends com.elsarix.core.utils.Errors {}
