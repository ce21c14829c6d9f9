package com.cydatro.hmi.ssl;

import com.cydatro.hmi.DefaultSocketChannel;
import com.cydatro.hmi.IAsynchronousIOInvocationCallback;
import com.cydatro.logging.ILocation;
import com.cydatro.logging.Logger;
import com.cydatro.util.NullArgumentException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import sun.security.util.HostnameChecker;

/**
 * SSLSocketChannel implements a secure socket channel.
 */
public class SSLSocketChannel extends DefaultSocketChannel {

	/**
	 * Wraps a plain SocketChannel in an SSLEngine, so the handshake and records are driven through
	 * non-blocking reads and writes. A hostname is required only when the engine is in client
	 * mode.
	 */
	public SSLSocketChannel(String hostname, SocketChannel channel, SSLEngine engine, boolean checkHostname) {
		super(channel);
		if (engine == null) {
			 throw new NullArgumentException("engine");
		}
		this.engine = engine;
		if ((hostname==null)&&(engine.getUseClientMode())) throw new NullArgumentException("hostname");
		this.hostname = hostname;
		this.checkHostname = checkHostname;
		hostnameVerifier = null;
		SSLSession session = engine.getSession();
		dummyWriteBuffer = ByteBuffer.allocate(0);
		// The application buffer holds decrypted data, and the packet buffers hold TLS records,
		// sized from the session so one record fits in each buffer.
		readBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
		channelReadBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
		channelWriteBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
	}

	/**
	 * Register a SSL socket. A SSL handshake takes place during the call.
	 */
	@Override
	public void register(IAsynchronousIOInvocationCallback rc) {
		// In case of SSL, force to empty buffers
		readBuffer.position(readBuffer.limit());
		// Marking both buffers as consumed makes read() unwrap before returning data, and lets the
		// first NEED_WRAP pass the hasRemaining check.
		channelWriteBuffer.position(channelWriteBuffer.limit());
		// The unifier is built with a count of 2. It pairs the base registration with
		// finishHandshake's handleSuccess, or with handleError when the handshake fails first.
		registrationCallback = new IAsynchronousIOInvocationCallback.UnifierInvocationCallback(rc, 2);
		lastStatus = engine.getHandshakeStatus();
		super.register(registrationCallback);
		try {
			engine.beginHandshake();
			lastStatus = engine.getHandshakeStatus();
			doHandshake();
		} catch (IOException e) {
			handleAsynchException(e);
		}
	}

	@Override
	public int read(ByteBuffer bytebuffer) throws IOException {

		checkHasException();

		// Until the handshake finishes, no application data exists, so 0 means "try again" and not
		// end of stream.
		if (!handshakeIsInitialized) {
			return 0;
		}

		if (shutdown || engine.isInboundDone()) {
			return -1;
		}

		if (!readBuffer.hasRemaining()) {
			int appBytesProduced = readAndUnwrap();
			if (appBytesProduced <= 0) {
				return appBytesProduced;
			}
		}

		int srcRemaining = readBuffer.remaining();
		int dstRemaining = bytebuffer.remaining();
		// When the caller's buffer is smaller, only part of the decrypted data is copied and the
		// rest stays in readBuffer for the next read. For example, with 100 bytes decrypted and 30
		// free, the call returns 30 and leaves 70.
		if (dstRemaining < srcRemaining) {
			int limit = readBuffer.limit();
			readBuffer.limit(readBuffer.position() + dstRemaining);
			try {
				bytebuffer.put(readBuffer);
			} finally {
				// Restore the limit.
				readBuffer.limit(limit);
			}
			return dstRemaining;
		}

		bytebuffer.put(readBuffer);
		return srcRemaining;
	}

	@Override
	public int write(ByteBuffer bytebuffer) throws IOException {

		lockEngine.lock();
		try {

			if (shutdown) {
				throw new ClosedChannelException();
			}

			checkHasException();

			if (!handshakeIsInitialized) {
				return 0;
			}

			// A previous record is still only partly sent, and wrapping again would overwrite it. Its
			// rest is sent first; while some remains, 0 tells the caller nothing was consumed.
			if (channelWriteBuffer.hasRemaining() && !this.flush()) {
				return 0;
			}

			channelWriteBuffer.clear();
			SSLEngineResult res = engine.wrap(bytebuffer, channelWriteBuffer);
			channelWriteBuffer.flip();
			this.flush();
			// This returns plaintext bytes consumed, not bytes sent. If flush left data pending,
			// the next write sends it first, and returns 0 while it cannot.
			return res.bytesConsumed();

		} finally {
			lockEngine.unlock();
		}
	}

	@Override
	protected void implCloseChannel() throws IOException {
		channel.close();
		checkHasException();
	}

	@Override
	public boolean handleRead() {
		try {
			// While handshaking, read readiness advances the handshake. Application data is
			// signalled only when the handshake ended in this call with data unwrapped behind it,
			// since no further read event comes for that data.
			if (!handshakeIsInitialized) {
				doHandshake();
				return readBuffer.hasRemaining();
			}
			if (shutdown) {
				doShutdown();
				return false;
			}
			final int bytesUnwrapped = readAndUnwrap();
			if (bytesUnwrapped != 0) {
				return true;
			}
			return false;
		} catch (IOException e) {
			handleAsynchException(e);
			return true;
		}
	}

	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	private void checkHostname() throws IOException {
		// Match the peer certificate against the expected hostname, falling back to the hostname verifier.
		HostnameChecker localHostnameChecker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
		try {
			Certificate[] certs = engine.getSession().getPeerCertificates();
			// A missing or non-X.509 certificate is treated like a mismatch, so the optional
			// verifier still gets a chance to accept the peer.
			if (!(certs[0] instanceof X509Certificate)) throw new CertificateException();
			X509Certificate cert = (X509Certificate) certs[0];
			localHostnameChecker.match(hostname, cert);
			return;
		} catch (CertificateException e) {
			if ((hostnameVerifier == null) || (!hostnameVerifier.verify(hostname, engine.getSession()))) {
				throw new IOException("Wrong SSL hostname, should be \""+hostname+"\"");
			}
		}
	}

	private void finishHandshake() throws IOException {
		// The hostname is checked before the handshake is marked complete, so a mismatch reaches
		// handleAsynchException with the registration still pending and is reported as an error.
		if ((engine.getUseClientMode())&&(checkHostname)) checkHostname();
		handshakeIsInitialized = true;
		// Registrations other than OP_READ made during the handshake were deferred in
		// registerChannel and are applied here once, before success is reported, so that nothing
		// is written while the write selector has no key. For each selector, only the latest
		// request is kept.
		lockRegister.lock();              	  // Register all delayed registrations now.
		try {
			for (Map.Entry<Selector, SelectableSocketChannelRegisterKey> entry : toRegister.entrySet()) {
				super.registerChannel(entry.getKey(), entry.getValue());
			}
			toRegister.clear();
		} finally {
			lockRegister.unlock();
		}
		registrationCallback.handleSuccess();
	}

	private void doHandshake() throws IOException {

		lockEngine.lock();
		try {
			while (true) {
				switch (lastStatus) {
				case NEED_WRAP:
					// A handshake record is still waiting to be sent. The loop resumes when the
					// channel is writable again.
					if (channelWriteBuffer.hasRemaining()) {
						return;
					}
					channelWriteBuffer.clear();
					// During the handshake, wrap takes no application data. The empty buffer lets
					// the engine emit only handshake records.
					SSLEngineResult res = engine.wrap(dummyWriteBuffer, channelWriteBuffer);
					channelWriteBuffer.flip();
					lastStatus = res.getHandshakeStatus();
					if (!flush()) {
						return;
					}
					break;
				case NEED_UNWRAP:
					readAndUnwrap();
					return;
				case NEED_TASK:
					Runnable task;
					while ((task = engine.getDelegatedTask()) != null) {
						task.run();
					}
					lastStatus = engine.getHandshakeStatus();
					break;
				// The fall-through into NOT_HANDSHAKING is intentional. Both cases end the loop.
				case FINISHED:
					if (!handshakeIsInitialized) {
						finishHandshake();
					}
				case NOT_HANDSHAKING:
					return;
			    }
			}
		} finally {
			lockEngine.unlock();
		}
	}

	private int readAndUnwrap() throws IOException {

		lockEngine.lock();
		try {
			int bytesRead = channel.read(channelReadBuffer);
			if (bytesRead == -1) {
				engine.closeInbound();
				// This will be recorded on next call on unwrap
				if ((channelReadBuffer.position() == 0)
						|| (lastSSLStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
					return -1;
				}
			}

			// Decrypted bytes that no read has taken yet are kept, moved to the front.
			readBuffer.compact();
			channelReadBuffer.flip();

			SSLEngineResult res;
			// This repeats while the engine consumes handshake records without producing output,
			// so several handshake messages in one network read are all processed.
			do {
				res = engine.unwrap(channelReadBuffer, readBuffer);
			} while ((res.getStatus() == Status.OK) && (res.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP)
					&& (res.bytesProduced() == 0));

			// TLS 1.3 reports FINISHED again for post-handshake messages, which must not finish
			// the handshake a second time.
			if ((res.getHandshakeStatus() == HandshakeStatus.FINISHED) && !handshakeIsInitialized) {
				finishHandshake();
			}
			
			// A handshake record may have been unwrapped just before application data in the same
			// read. A second unwrap picks up that data.
			if ((readBuffer.position() == 0) && (res.getStatus() == Status.OK) && channelReadBuffer.hasRemaining()) {
				// Nothing was produced yet but input bytes remain: unwrap once more.
				res = engine.unwrap(channelReadBuffer, readBuffer);
			}

			lastSSLStatus = res.getStatus();
			lastStatus = res.getHandshakeStatus();

			if (lastSSLStatus == Status.CLOSED) {
				shutdown = true;
				doShutdown();
				return -1;
			}

			// Compacting keeps any partial record at the start of the buffer for the next read,
			// and leaves the buffer ready for filling.
			channelReadBuffer.compact();
			readBuffer.flip();

			// These handshake states cannot be advanced by reading, so the handshake loop is
			// driven from here.
			if ((lastStatus == HandshakeStatus.NEED_TASK) || (lastStatus == HandshakeStatus.NEED_WRAP)
					|| (lastStatus == HandshakeStatus.FINISHED)) {
				doHandshake();
			}

			return readBuffer.remaining();

		} finally {
			lockEngine.unlock();
		}
	}

	private boolean flush() throws IOException {
		lockEngine.lock();
		try {
			try {
				channel.write(channelWriteBuffer);
			} catch (IOException ioe) {
				// On a write failure, the pending bytes are discarded so later hasRemaining checks
				// do not block on a dead record.
				channelWriteBuffer.position(channelWriteBuffer.limit());
				throw ioe;
			}
			sslWriteInterest = channelWriteBuffer.hasRemaining();
			return !sslWriteInterest;
		} finally {
			lockEngine.unlock();
		}
	}

	private void doShutdown() throws IOException {
		lockEngine.lock();
		try {
			if (engine.isOutboundDone()) {
				try {
					channel.close();
				} catch (IOException e) {
					handleAsynchException(e);
				}
				return;
			}

			channelWriteBuffer.clear();

			try {
				// After closeOutbound, wrap produces the close_notify alert. A failure to produce
				// it closes the socket directly.
				engine.wrap(dummyWriteBuffer, channelWriteBuffer);
			} catch (SSLException e) {
				try {
					channel.close();
				} catch (IOException ee) {
				}
				handleAsynchException(e);
				return;
			}

			channelWriteBuffer.flip();

			flush();
		} finally {
			lockEngine.unlock();
		}
	}

	private void handleAsynchException(IOException e) {

		if (location.isWritable(ILocation.LocationSeverity.DEBUG))
			location.debug("Asynchrone exception caught \"{0}\"", new Object[]{e.getMessage()});
		if (location.isWritable(ILocation.LocationSeverity.PATH))
			location.catching("handleAsynchException()", e);

		// Only the first error is kept. It is thrown once, on the next read, write or close.
		if (asynchException == null) {
			asynchException = e;
		}

		if (shutdown) {
			return;
		}

		// Closing the outbound side makes the engine's next wrap produce close_notify, so the
		// connection ends cleanly.
		engine.closeOutbound();

		if (!handshakeIsInitialized) {
			try {
				registrationCallback.handleError(asynchException);
			} catch (Exception ignored) {
			}
		}

		shutdown = true;
	}

	private void checkHasException() throws IOException {
		if (asynchException != null) {
			IOException toThrow = asynchException;
			asynchException = null;
			throw toThrow;
		}
	}
	
	@Override
	public void registerChannel(Selector selector, SelectableSocketChannelRegisterKey interests) throws IOException {
		lockRegister.lock();
		try {
			// OP_READ is always registered at once because the handshake depends on read events.
			// Other interests wait until the handshake finishes.
			if (!((handshakeIsInitialized) || (interests == SelectableSocketChannelRegisterKey.OP_READ))) {
				toRegister.put(selector, interests);
			} else {
				super.registerChannel(selector, interests);
			}
		} finally {
			lockRegister.unlock();
		}
	}
	
	private ReentrantLock lockRegister = new ReentrantLock();
	private Map<Selector, SelectableSocketChannelRegisterKey> toRegister = new HashMap<Selector, SelectableSocketChannelRegisterKey>();

	private ReentrantLock lockEngine = new ReentrantLock();
	private IOException asynchException = null;

	private Status lastSSLStatus = null;
	private HandshakeStatus lastStatus = null;
	private boolean handshakeIsInitialized = false;
	private boolean sslWriteInterest = false;
	private boolean shutdown = false; 

	private final SSLEngine engine;
	private IAsynchronousIOInvocationCallback registrationCallback;
	private HostnameVerifier hostnameVerifier;

	private ByteBuffer dummyWriteBuffer;

	private final ByteBuffer readBuffer;
	private final ByteBuffer channelReadBuffer;
	private final ByteBuffer channelWriteBuffer;

	private final String hostname;
	private final boolean checkHostname;

	private static final ILocation location = Logger.getLogger().getLocation(SSLSocketChannel.class);
}
