/*
 * Mutable holder for a value of any type and a priority kept as a string.
 */
package com.elsarix.extension.firebase.database.controller;

/**
 * The new value and priority a transaction commits.
 */
public class TransactionResultData
{
	public Object value;
	public String priority;
}
