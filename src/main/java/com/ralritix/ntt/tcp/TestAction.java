package com.ralritix.ntt.tcp;

/**
 * TestAction define TCP test side.
 */
enum TestAction
{
	/**
	 * Writes data chunks until stopped.
	 */
	SEND,
	/**
	 * Reads and counts data until stopped or end of stream.
	 */
	RECEIVE
}
