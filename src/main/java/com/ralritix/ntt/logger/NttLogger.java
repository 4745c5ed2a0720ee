/*
 * Single shared logger that stamps each message with the local date and time to the millisecond
 * and prints it as one line on standard output.
 */
package com.ralritix.ntt.logger;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Application logger: one timestamped line a message on standard output.
 */
public class NttLogger {

	private static final NttLogger instance = new NttLogger();

	private final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private NttLogger() {
	}

	public static NttLogger getInstance() {
		return instance;
	}

	/**
	 * Synchronized, so lines from concurrent threads reach the output in the order their
	 * timestamps were taken.
	 */
	public synchronized void log(String msg) {
		System.out.println(LocalDateTime.now().format(format) + " " + msg);
	}

	/**
	 * Appends the exception's toString after a space, then goes through the synchronized log.
	 */
	public void log(String msg, Exception e) {
		log(msg + " " + e);
	}
}
