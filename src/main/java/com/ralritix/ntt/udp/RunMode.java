/*
 * Lists the four role and direction combinations a UDP run can take.
 */
package com.ralritix.ntt.udp;

enum RunMode {
	SERVER_SEND, SERVER_RECEIVE, CLIENT_SEND, CLIENT_RECEIVE;
}
