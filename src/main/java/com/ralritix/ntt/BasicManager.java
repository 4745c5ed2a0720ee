package com.ralritix.ntt;

/**
 * Base of the TCP and UDP test managers. A manager is a thread that runs one test over its
 * control connection.
 */
public abstract class BasicManager extends Thread {

	/**
	 * State of the test a manager runs.
	 */
	public enum ManagerStatus {
		IN_PROGRESS, FINISHED, ABORTED, FAILED
	}

	/**
	 * Control connection to the remote side.
	 */
	protected ControlCommunicator control;

	/**
	 * What this manager hands to the reporter.
	 */
	protected ManagerReport report;

	/**
	 * Volatile, as the manager thread sets these fields while other threads read them, such as the
	 * shutdown hook in Ntt.
	 */
	private volatile ManagerStatus status;
	private volatile String errorMessage;
	private volatile boolean disposing = false;
	private volatile boolean disposed = false;

	/**
	 * Asks the manager to abort its test and exit.
	 */
	public abstract void dispose();

	public ManagerStatus getStatus() {
		return status;
	}

	public void setStatus(ManagerStatus status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setDisposing(boolean disposing) {
		this.disposing = disposing;
	}

	/**
	 * True once the manager's run has ended; Ntt's shutdown hook then skips dispose.
	 */
	public boolean isDisposed() {
		return disposed;
	}

	public void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}
}
