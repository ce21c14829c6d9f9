package com.cydatro.hmi.mcast;

import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.HMIIncompatibleProtocolException;
import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.HMIInvalidProtocolException;
import com.cydatro.hmi.IByteMarshallable;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.MarshallingException;
import com.cydatro.hmi.TooLongMessageException;
import com.cydatro.hmi.TooSmallBufferException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates a multicast socket client to be used by an HMI service client. An
 * HMI-based multicast socket client allows to lookup HMI server instances over
 * the network (UDP multicast protocol).
 */
public final class MulticastSocketServiceClient implements Runnable {

	private class LookupTimerTask extends TimerTask {

		private final DatagramPacket packet;

		public LookupTimerTask(IDataBuffer lookupMessage) {
			if (lookupMessage == null) {
				throw new IllegalArgumentException(
						"lookupMessage cannot be null");
			}
			// The whole backing array is sent, not just the written part, so each datagram is
			// MAX_MSG_SIZE bytes long, with zeros after the message. Readers rely on the length
			// field to ignore the trailing zeros.
			packet = new DatagramPacket(lookupMessage.array(),
					lookupMessage.array().length);
			packet.setAddress(groupAddress);
			packet.setPort(groupPort);
		}

		public void run() {
			if (packet != null) {
				// The task does not send anything itself. It only hands the packet to the listener
				// thread, which sends it after its next receive attempt. Lookups therefore go out
				// only while the listener runs.
				queuedPacket = packet;
			}
		}
	}

	/**
	 * This starts as true, but run() loops only once startListener has created the thread.
	 * stopListener clears the flag so the loop ends after its current receive times out.
	 */
	private volatile boolean started = true;

	private final String serviceName;
	private final InetAddress groupAddress;
	private final int groupPort;
	private MulticastSocket mcastSocket;
	/**
	 * This is written by the timer thread and read and cleared by the listener thread without
	 * synchronization. A packet queued while a previous one is pending replaces it.
	 */
	private DatagramPacket queuedPacket;
	private DatagramPacket receivedPacket;
	private volatile Thread serviceBrowsingThread;
	private Timer serviceLookupThread;
	private IMulticastSocketResponseHandler handler;

	/**
	 * Milliseconds between two lookup broadcasts
	 */
	private static final int BROWSER_POLLING_INTERVAL = 500;

	/**
	 * Milliseconds for polling mcastSocket.receive(packet)
	 */
	private static final int BROWSER_SOCKET_TIMEOUT = 250;

	/**
	 * Constructs a multicast socket client with the specified group address,
	 * port and application.
	 * 
	 * @param groupAddress
	 *            group IP address.
	 * @param groupPort
	 *            group IP port number.
	 * @param serviceName
	 *            application name.
	 * @exception IOException
	 *                thrown if an I/O error occurs while setting up client
	 *                resources.
	 */
	public MulticastSocketServiceClient(InetAddress groupAddress,
			int groupPort, String serviceName) throws IOException {
		this.groupAddress = groupAddress;
		this.groupPort = groupPort;
		this.serviceName = serviceName;
	}

	/**
	 * Registers client to the specified multicast group.
	 * 
	 * @exception IOException
	 *                Thrown if an I/O error occurs.
	 */
	public void register() throws IOException {
		// The socket is bound to the group port and joined to the group, so the client also
		// receives its own lookup requests. readResponse ignores them because they carry the REQ
		// type. The socket of an earlier registration is closed first.
		if (this.mcastSocket != null) {
			this.mcastSocket.close();
		}
		this.mcastSocket = new MulticastSocket(this.groupPort);
		this.mcastSocket.joinGroup(this.groupAddress);
		// The receive timeout lets run() recheck the started flag, and send queued packets, at
		// least every 250 ms even when no traffic arrives.
		this.mcastSocket
				.setSoTimeout(MulticastSocketServiceClient.BROWSER_SOCKET_TIMEOUT);
	}

	/**
	 * Sets the client response handler.
	 * 
	 * @param handler
	 *            the user's application implementation of
	 *            mcast.IMulticastSocketResponseHandler interface.
	 */
	public void setResponseHandler(IMulticastSocketResponseHandler handler) {
		this.handler = handler;
	}

	/**
	 * Performs only one lookup attempt to discover HMI servers in the network
	 * (over multicast UDP).
	 * 
	 * @param lookupMessage
	 *            the lookup message.
	 * @return true if success, else false.
	 * @throws TooLongMessageException
	 *             thrown when the lookup message is too long.
	 * @throws BufferOverflowException
	 *             thrown when the buffer is too small to hold the message.
	 * @throws MarshallingException
	 *             thrown when a problem occurred while marshalling the lookup
	 *             message.
	 */
	public boolean startSingleLookup(IByteMarshallable lookupMessage)
			throws TooLongMessageException, java.nio.BufferOverflowException,
			MarshallingException {
		// The timer is created lazily and discarded by stopLookup, because a cancelled Timer
		// cannot schedule new tasks.
		if (this.serviceLookupThread == null) {
			this.serviceLookupThread = new Timer(this.serviceName
					+ "-LookupTimer", true);
		}
		if (this.mcastSocket != null) {
			DataBuffer output = new DataBuffer(
					MulticastSocketProtocolV1.MAX_MSG_SIZE,
					MulticastSocketProtocolV1.MAX_MSG_SIZE, 0);

			MulticastSocketProtocolV1.getInstance().writeRequest(lookupMessage,
					output);

			this.serviceLookupThread.schedule(new LookupTimerTask(output), 0L);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Starts a timer thread to periodically broadcast service discovery
	 * messages (i.e., lookup broadcasted at fixed interval of 500ms).
	 * 
	 * @param lookupMessage
	 *            the service lookup message.
	 * @return true if success, else false.
	 * @throws TooLongMessageException
	 *             thrown when the lookup message is too long.
	 * @throws BufferOverflowException
	 *             thrown when the buffer is too small to hold the message.
	 * @throws MarshallingException
	 *             thrown when a problem occurred while marshalling the lookup
	 *             message.
	 */
	public boolean startLookup(IByteMarshallable lookupMessage)
			throws TooLongMessageException, java.nio.BufferOverflowException,
			MarshallingException {
		if (this.serviceLookupThread == null) {
			this.serviceLookupThread = new Timer(this.serviceName
					+ "-LookupTimer", true);
		}
		if (this.mcastSocket != null) {
			DataBuffer output = new DataBuffer(
					MulticastSocketProtocolV1.MAX_MSG_SIZE,
					MulticastSocketProtocolV1.MAX_MSG_SIZE, 0);
			MulticastSocketProtocolV1.getInstance().writeRequest(lookupMessage,
					output);
			// This re-queues the same prebuilt packet every 500 ms. The first one is queued
			// immediately.
			this.serviceLookupThread.scheduleAtFixedRate(new LookupTimerTask(
					output), 0L, MulticastSocketServiceClient.BROWSER_POLLING_INTERVAL);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Stops the discovery timer thread.
	 */
	public void stopLookup() {
		if (this.serviceLookupThread != null) {
			this.serviceLookupThread.cancel();
			this.serviceLookupThread = null;
		}
	}

	/**
	 * Starts the multicast client receiver thread.
	 * 
	 * @return true if success, else false.
	 */
	public boolean startListener() {
		if ((this.mcastSocket != null) && (this.serviceBrowsingThread == null)) {
			this.started = true;
			this.serviceBrowsingThread = new Thread(this, this.serviceName
					+ "-ServiceBrowser");
			this.serviceBrowsingThread.start();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Stops the multicast client receiver thread.
	 */
	public void stopListener() {
		if (this.serviceBrowsingThread != null) {
			this.started = false;
			this.serviceBrowsingThread.interrupt();
			this.serviceBrowsingThread = null;
		}
	}

	/**
	 * This run method implements that one of the Runnable interface. When
	 * started, keeps on listening to all multicast messages sent to the
	 * specified group. Gets the HMI response/error messages and calls the
	 * response handler callbacks, then sends the queued lookup packet if any.
	 */
	public void run() {
		byte buf[] = null;
		// A thread left behind by stopListener ends even when startListener has set the flag again.
		while (this.started && (Thread.currentThread() == this.serviceBrowsingThread)) {
			try {
				// The buffer is only DATAGRAM_LENGTH (1024) bytes. Longer datagrams are truncated,
				// and their declared length then fails the capacity check in readResponse.
				buf = new byte[MulticastSocketProtocolV1.DATAGRAM_LENGTH];
				this.receivedPacket = new DatagramPacket(buf, buf.length);
				this.mcastSocket.receive(this.receivedPacket);
				if (this.receivedPacket.getLength() > 0) {
					try {
						// The whole 1024-byte array is parsed, not just the received length. A
						// null handler makes readResponse throw IllegalArgumentException, which is
						// not caught here and ends the thread.
						MulticastSocketProtocolV1.getInstance().readResponse(
								new DataBuffer(this.receivedPacket.getData()),
								this.handler);
					} catch (HMIInvalidProtocolException e) {
						handler.handleException(new HMIInvalidMessageException(
								HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e));
					} catch (HMIIncompatibleProtocolException e) {
						handler.handleException(new HMIInvalidMessageException(
								HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e));
					} catch (TooSmallBufferException e) {
						handler.handleException(new HMIInvalidMessageException(
								HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e));
					}
				}
			} catch (SocketTimeoutException ste) {
				// period to be reset to allow the application to poll for
				// interruption every X seconds
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// Sending happens on this thread after each receive or timeout. This keeps all socket
			// use on one thread.
			if (this.queuedPacket != null) {
				try {
					this.mcastSocket.send(this.queuedPacket);
					// The packet is cleared only after a successful send, so a failed send is
					// retried on the next loop iteration.
					this.queuedPacket = null;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
