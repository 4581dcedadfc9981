/*
 * Auth-package subclass of com.elsarix.core.utils.Logger that adds no members of its own.
 */
package com.elsarix.extension.firebase.auth.util;

public class Logger extends com.elsarix.core.utils.Logger {}
