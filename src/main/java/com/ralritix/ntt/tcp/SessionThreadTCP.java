package com.ralritix.ntt.tcp;

import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.TestRequest;
import com.ralritix.ntt.logger.NttLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TCP Session handler.
 * 
 */
public class SessionThreadTCP extends Thread {
	/**
	 * Thread number If manager has 4 threads 1,2,3,4 would be a session numbers
	 */
	private int threadNumber = 0;

	// Session Socket handling/////////////////////////////////////////
	private int socketSendBufferSize = 8192;
	/**
	 * The receive buffer size is fixed; the request can only change the send buffer and chunk
	 * size.
	 */
	private int socketResvBufferSize = 64 * 1024;
	/**
	 * Default chunk size; it is replaced by the request's chunk size when that is above 0.
	 */
	private int dataBufferSize = 4 * 1024;

	// Data buffer used for write/read
	private byte[] buffer;

	// Session Internal and communication objects ///////////////////////
	private Socket localSocket;
	private SessionResultTCP result;
	
	// Client specific
	private InetAddress remoteIP;
	private int remotePort;
	private String clientID;
	
	// Session role and state
	private NetworkSide side;
	private TestAction action;
	/**
	 * Atomic because the manager thread sets it while this thread polls it.
	 */
	private AtomicBoolean stopRun;
	
	NttLogger logger = NttLogger.getInstance();

	private OutputStream out;
	private InputStream in;
	private String remoteIdentificator;
	
	
	/**
	 * Read by the manager thread; false makes the manager abort the whole test.
	 */
	private boolean isOK = true;
	// Initializations ////////////////////////////////////////////////////
	/**
	 * Server side constructor
	 * @param request
	 *            test requirements
	 * @param localSocket
	 *            accepted data socket
	 * @param result
	 *            Reporting object the statistics data for this thread
	 * @param threadNumber
	 *            session number
	 * @param remoteIdentificator
	 *            peer identification used in log messages
	 */
	public SessionThreadTCP(TestRequest request, Socket localSocket, SessionResultTCP result, int threadNumber, String remoteIdentificator)throws SocketException {
		super();
		this.localSocket = localSocket;
		this.result = result;
		// In DL mode the server sends and the client receives; the client constructor mirrors this
		// for UL.
		this.action = request.getDataFlowMode() == TestRequest.DataFlowMode.DL ? TestAction.SEND : TestAction.RECEIVE;
		this.side = NetworkSide.SERVER;
		this.threadNumber = threadNumber;
		this.remoteIdentificator = remoteIdentificator;
		
		this.stopRun = new AtomicBoolean(false);
		initBuffers(request);

	}


	/**
	 * Client side constructor
	 * @param request
	 *            test requirements
	 * @param result
	 *            Reporting object the statistics data for this thread
	 * @param clientID
	 *            client identifier
	 * @param threadNumber
	 *            session number
	 * @param remoteIP
	 *            remoted ip address
	 * @param remotePort
	 *            remoted port
	 * @throws IOException 
	 */
	public SessionThreadTCP(TestRequest request, SessionResultTCP result, String clientID, int threadNumber, InetAddress remoteIP, int remotePort) throws IOException
	{
		super();
		this.clientID = clientID;
		this.result = result;
		this.remoteIP = remoteIP;
		this.remotePort = remotePort;
		this.action = request.getDataFlowMode() == TestRequest.DataFlowMode.UL ? TestAction.SEND : TestAction.RECEIVE;
		this.side = NetworkSide.CLIENT;
		this.threadNumber = threadNumber;
		// The client's log prefix is built from the server address it connects to.
		this.remoteIdentificator = remoteIP.getHostAddress()+":"+remotePort;
		
		this.stopRun = new AtomicBoolean(false);
		initBuffers(request);

	}
	
	private void initBuffers(TestRequest request) {
		if (request.getDataChunkSize() > 0)
			dataBufferSize = request.getDataChunkSize();

		if (request.getSocketSendBufferSize() > 0)
			socketSendBufferSize = request.getSocketSendBufferSize();
	}
	
	public boolean isStopRun() {
		return  stopRun.get();
	}

	public void setStopRun(boolean stopRun) {
		this.stopRun.set(stopRun);
	}

	// Thread Run - main actions /////////////////////////////////////////
	/**
	 * Implemented for thread handler. Main purpose is to set up the connection and
	 * send/receive data.
	 */
	@Override
	public void run() {
		// Raised priority for data threads, capped by the platform maximum.
		Thread.currentThread().setPriority(NORM_PRIORITY + 2);

		// Allocated on this thread, sized from the request or the default.
		buffer = new byte[dataBufferSize];
		try {
			if (side == NetworkSide.CLIENT) {
				// Connect client session to server
				this.localSocket = new Socket(this.remoteIP, this.remotePort);
				printToLog("TCP thread #" + getThreadNumber() + ": connected to Server " + this.remoteIP.getHostAddress() + ":" + this.remotePort);
				PrintWriter ctrlOut = new PrintWriter(localSocket.getOutputStream(), true);
				// The first line on a client data socket is sent before test data so the server
				// can tell it apart as a data connection. It uses a literal ";" and not the
				// control delimiter.
				ctrlOut.println(ControlCommunicator.ControlMessageType.DATA_THREAD + ";" + this.clientID);
			} else {
				printToLog("TCP thread #" + getThreadNumber() + ": connection arrived from " + localSocket.getInetAddress().getHostAddress() + ":"
						+ localSocket.getPort());
			}

			// Handle socket
			out = localSocket.getOutputStream();
			in = localSocket.getInputStream();
			// Detect connection problems
			localSocket.setKeepAlive(true);
			
			// Send or receive data
			try {

				if(action == TestAction.SEND)
				{
					localSocket.setSendBufferSize(socketSendBufferSize);
					send();
				}
				else 
				{
					localSocket.setReceiveBufferSize(socketResvBufferSize);
					receive();
				}

				out.close();
				in.close();
			} catch (IOException e) {
				printToLog("TCP thread #" + getThreadNumber() + ":", e);
				this.setOK(false);
			}

		} catch (IOException e) {
			printToLog("TCP thread #" + getThreadNumber() + ":", e);
			this.setOK(false);
		}

		// Closing resources
		try {
			// Null when a client connect failed before a socket was created.
			if (localSocket != null)
				localSocket.close();

			printToLog("TCP thread #" + getThreadNumber() + ": finished.");
		} catch (IOException e) {
			printToLog("TCP thread #" + getThreadNumber() + ":", e);
		}
	}

	// ////////////////////////////////////////////////////////////////
	// Main methods:Sending ////////////////////////////////////////// 
	// ////////////////////////////////////////////////////////////////
	private void send() throws IOException {
		result.startTimer();
		// A write blocked for 30 s fails with an exception; the thread is then marked not OK.
		localSocket.setSoTimeout(30000);
		
		while(!stopRun.get())
			{
				// The whole buffer is written each time, so the sent count grows by a full chunk
				// per write.
				out.write(buffer);

				result.getData().endTime = System.currentTimeMillis();
				result.getData().sentBytes += dataBufferSize;
			}
	}

	// ////////////////////////////////////////////////////////////////
	// Main methods:Receiving //////////////////////////////////////// 
	// ////////////////////////////////////////////////////////////////
	private void receive() throws IOException {
		result.startTimer();
		int bytesWasRead = 0;
		// Set receive timeout - if it expires during read op it retries until
		// stop is requested or end of stream is reached.
		localSocket.setSoTimeout(50);
		while(!stopRun.get())
		{

			try {
				
					bytesWasRead = in.read(buffer);
					if (bytesWasRead > 0) {
						result.getData().endTime = System.currentTimeMillis();
						result.getData().receivedBytes += bytesWasRead;
					}
					else if (bytesWasRead == -1)
						stopRun.set(true);
			} catch (SocketTimeoutException e) {
			}
		}
	}
	

	/**
	 * Getter for Thread Number
	 * 
	 * @return the threadNumber
	 */
	public int getThreadNumber() {
		return threadNumber;
	}

	/**
	 * Set the value of the number of Thread
	 * 
	 * @param threadNumber
	 *            number of Thread
	 */
	public void setThreadNumber(int threadNumber) {
		this.threadNumber = threadNumber;
	}

	// Logging Utils ///////////////////////////////////////////////
	private void printToLog(String msg) {
		logger.log(this.remoteIdentificator + "@@" + msg);
	}

	private void printToLog(String msg, Exception e) {
		logger.log(this.remoteIdentificator + "@@" + msg, e);
	}

	public boolean isOK() {
		return isOK;
	}

	public void setOK(boolean isOK) {
		this.isOK = isOK;
	}
}
