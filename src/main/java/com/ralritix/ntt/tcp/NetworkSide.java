package com.ralritix.ntt.tcp;

/**
 * NetworkSide enum provide network side enumeration.
 */
enum NetworkSide
{
	/**
	 * Server: the accepting side.
	 */
	SERVER,
	/**
	 * Client: connects out to the server.
	 */
	CLIENT
}
