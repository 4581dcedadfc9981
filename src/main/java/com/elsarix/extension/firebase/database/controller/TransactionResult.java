/*
 * Mutable holder pairing an abort flag with the data for one transaction run. Its fields are
 * public and unset until filled.
 */
package com.elsarix.extension.firebase.database.controller;

/**
 * The outcome of one doTransaction run, as the runtime answers it.
 */
public class TransactionResult
{
	public boolean shouldAbort;
	public TransactionResultData resultData;
}
