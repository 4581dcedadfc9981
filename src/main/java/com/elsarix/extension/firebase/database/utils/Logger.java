/*
 * Inherits everything from com.elsarix.core.utils.Logger and adds no members.
 */
package com.elsarix.extension.firebase.database.utils;

public class Logger extends com.elsarix.core.utils.Logger {}
