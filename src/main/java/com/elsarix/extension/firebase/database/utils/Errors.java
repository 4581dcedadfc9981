/*
 * Inherits everything from com.elsarix.core.utils.Errors and adds no members.
 */
package com.elsarix.extension.firebase.database.utils;

public class Errors extends com.elsarix.core.utils.Errors {}
