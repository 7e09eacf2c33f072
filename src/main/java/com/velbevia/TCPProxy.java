/*
 * Bridges local TCP sockets and a USB packet link. Each TCP connection is a Relay stored in relays
 * under an id, and peer packets are routed to it by their param. getForwardAddress opens a
 * loopback listener per remote port; each accepted socket's Relay sends a connect command (10) and
 * waits for the reply (11) before relaying. A packet with an unknown id makes a Relay that
 * connects to a loopback port named in that packet. Data travels as command 20, pause/resume as 21
 * and close as 30; setTransfer must run before any of these sends.
 */
package com.velbevia;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPProxy implements UsbTransfer.PacketListener {
	private static TCPProxy instance;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static TCPProxy instance() {
		if (instance == null)
			instance = new TCPProxy();
		return instance;
	}

	/**
	 * Listener per remote port, guarded by its own monitor.
	 */
	private final SparseArray<PortMapping> portMappings = new SparseArray<PortMapping>();
	/**
	 * Live relays by id, guarded by synchronizing on this map; every add and remove holds that
	 * lock.
	 */
	private final SparseArray<Relay> relays = new SparseArray<Relay>();
	private final static String TAG = "VELBEVIA";
	private UsbTransfer.PacketSender transfer;

	void setTransfer(Context context, UsbTransfer.PacketSender transfer) {
		this.transfer = transfer;
	}

	private PortMapping createListener(int remotePort) {
		ServerSocket listenSocket;
		int localPort;

		try {
			int preferListen = 0;
			// These three ports prefer remotePort + 10000 (23 becomes 10023); any other port binds
			// 0 and gets a system-chosen port.
			if (remotePort == 23 || remotePort == 16888 || remotePort == 21) {
				preferListen = remotePort + 10000;
				Log.d(TAG, "port " + remotePort + ", perfer listen port:" + preferListen);
			}
			try {
				listenSocket = new ServerSocket(preferListen, 0, InetAddress.getByName("127.0.0.1"));
			} catch (Exception e) {
				Log.e(TAG, "Error when bind special port:" + preferListen + ",err:" + e);
				// If the preferred port cannot be bound, falls back to a system-chosen port.
				listenSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
			}
			localPort = listenSocket.getLocalPort();

			PortMapping pm = new PortMapping(localPort, remotePort);

			Log.i(TAG, "map listen remote " + remotePort + " to " + localPort);
			// The thread accepts connections for as long as the process lives; on any failure this
			// method returns null.
			new ListenThread(listenSocket, remotePort, localPort).start();
			return pm;
		} catch (Exception e) {
			Log.e(TAG, "Error when createListenerSocket", e);
		}
		return null;
	}

	// 单端口监听服务
	private class ListenThread extends Thread {
		private final ServerSocket serverSocket;
		private final int remotePort;
		private final int localPort;

		public ListenThread(ServerSocket serverSocket, int remotePort, int localPort) {
			this.serverSocket = serverSocket;
			this.remotePort = remotePort;
			this.localPort = localPort;

			Log.d(TAG, "ListenThread Created mLocalPort = " + this.localPort + " mRemotePort = " + this.remotePort);
		}

		public void run() {
			Log.d(TAG, "ListenThread port = " + this.localPort + " start listened");

			while (true) {
				Socket socket;
				try {
					// Accept errors are logged and the loop simply accepts again.
					socket = this.serverSocket.accept();
				} catch (IOException e) {
					Log.e(TAG, "ServerSocket accept Error ", e);
					continue;
				}

				// The relay's id is the client's loopback source port.
				Relay r = new Relay(socket, this.remotePort);
				synchronized (relays) {
					// An older relay with the same id is closed, notifying the peer, before the
					// new one takes the slot.
					Relay old = relays.get(r.port);
					if (old != null) {
						Log.w(TAG, "Exist socket:" + old);
						old.close(true);
					}
					relays.put(r.port, r);
				}
				Log.d(TAG, "got connection Local RemoteConnectPort = " + r.port + " => LocalListenPort = "
						+ this.localPort + " => Remote RemotePort = " + r.remotePort);
				r.startRelay();
			}
		}
	}

	private static final class PortMapping {
		int localPort;
		int remotePort;

		public PortMapping(int localPort, int remotePort) {
			this.localPort = localPort;
			this.remotePort = remotePort;
		}
	}

	// 处理TCP转发，先在LocalPort上创建ServerSocket监听，当有连接后建立TCP-USB转发通道
	public String getForwardAddress(String protocol, String spec) {
		// A non-numeric spec throws NumberFormatException.
		int remotePort = Integer.parseInt(spec);

		PortMapping pm;
		// Holding the lock makes concurrent calls for one port share a single listener.
		synchronized (portMappings) {
			pm = portMappings.get(remotePort);
			if (pm == null) {
				pm = createListener(remotePort);
				if (pm != null)
					portMappings.put(remotePort, pm);
			}
		}

		return "127.0.0.1:" + pm.localPort;
	}

	/* single TCP Connection handling */
	private final class Relay implements Runnable {
		/**
		 * Holds peer data waiting to be written to the local socket. Its monitor also guards both
		 * overflow flags and wakes the reader and writer threads.
		 */
		final DrainableBuffer buffer = new DrainableBuffer(1024 * 512);
		private Socket socket;
		int port;
		int remotePort;
		InputStream inStream;
		OutputStream outStream;
		/**
		 * localOverflow means this side has asked the peer to pause; peerOverflow means the peer
		 * has asked this side to pause.
		 */
		boolean localOverflow, peerOverflow;
		/**
		 * Null until a reply arrives: 0 is success, any other peer value is failure, and close
		 * stores -404.
		 */
		Integer connectResult;
		private final String logTag;

		// 对端发起的连接
		public Relay(int remotePort) {
			this.port = remotePort;
			// A remotePort of -1 tells run() to skip the connect handshake, since the peer already
			// opened this connection.
			this.remotePort = -1;
			this.logTag = TAG + "_" + remotePort;
			Log.e(logTag, "Remote connect Port " + port);
		}

		// 监听端连接
		public Relay(Socket localSocket, int remotePort) {
			this.socket = localSocket;
			this.port = ((InetSocketAddress) localSocket.getRemoteSocketAddress()).getPort();
			this.remotePort = remotePort;
			this.logTag = TAG + "_" + this.port;
			Log.d(logTag, "Local Port " + port + " Remote Port " + this.remotePort + " relay Created " + " mInStream "
					+ inStream + " mOutStream =" + outStream);
		}

		/**
		 * Removes the relay's map entry, releases a thread waiting for a connect reply, and closes
		 * the streams and socket. It then wakes threads blocked on the buffer.
		 */
		private void close(boolean noticePeer) {
			boolean hadSocket;
			Log.d(logTag, "Socket closed:" + port + " noticePeer:" + noticePeer);

			synchronized (TCPProxy.this.relays) {
				// A newer relay may hold this port by now; only this relay's own entry goes.
				if (TCPProxy.this.relays.get(this.port) == this)
					TCPProxy.this.relays.remove(this.port);
				Log.d(logTag, "Delete " + port + ", now size=" + TCPProxy.this.relays.size());
			}

			synchronized (this) {
				if (this.connectResult == null) {
					this.connectResult = -404;
					this.notifyAll();
				}
				// Only the first close sees a socket, so the peer gets at most one close notice
				// per relay.
				hadSocket = this.socket != null;
				ByteUtils.closeInputStream(this.inStream);
				ByteUtils.closeOutputStream(this.outStream);
				ByteUtils.closeSocket(this.socket);
				this.socket = null;
				this.inStream = null;
				this.outStream = null;
			}

			// Clearing peerOverflow frees run() if it is paused; the notify also lets writeLoop
			// see the null socket and exit.
			synchronized (this.buffer) {
				this.peerOverflow = false;
				this.buffer.notifyAll();
			}

			if (hadSocket && noticePeer)
				sendClose();
		}

		/**
		 * The first peer packet must be a connect command whose payload starts with the loopback
		 * port to reach. On success it replies with 11 carrying 0 and starts relaying. On failure
		 * it replies with 11 carrying -1 and closes the relay.
		 */
		private boolean handleConnect(Packet p) {
			boolean ok = false;
			// 10: connect command
			if (p.command != 10) {
				Log.e(logTag, "bad first command:" + p.command);
			} else if (this.socket != null) {
				Log.e(logTag, "already created socket");
			} else {
				int rp = ByteUtils.readInt(p.data, 0);
				this.socket = new Socket();
				byte[] cmds = new byte[64];
				int len;
				try {
					// Gives up after 2 seconds.
					this.socket.connect(new InetSocketAddress("127.0.0.1", rp), 2000);
					this.inStream = socket.getInputStream();
					this.outStream = socket.getOutputStream();
					len = Packet.writeHeaderWithTrailer(cmds, (byte) 11, port, 0);
					transfer.send(cmds, len);
					Log.d(logTag, "peer remote port " + this.port + " connect to " + rp);
					startRelay();
					ok = true;
				} catch (Exception e) {
					Log.w(logTag, "exception when connect port:" + rp + ", error:" + e);
					len = Packet.writeHeaderWithTrailer(cmds, (byte) 11, port, -1);
					try {
						transfer.send(cmds, len);
					} catch (Exception e2) {
					}
					close(true);
				}
			}
			return ok;
		}

		/**
		 * Makes up to 10 attempts, all sharing one 10-second deadline from the first send, and
		 * waits on this monitor for handlePacket to store the reply. A nonzero reply retries after
		 * 1 s; no reply by the deadline returns false. For example, replies -1, -1, 0 mean three
		 * sends and a result of true.
		 */
		private boolean sendConnectRequest() throws Exception {
			boolean ok = false;
			int retry;
			byte[] cmds;
			cmds = new byte[64];

			long timeout = SystemClock.uptimeMillis() + 10000;
			retry = 0;
			while (retry < 10) {
				int len = Packet.writeHeaderWithTrailer(cmds, (byte) 10, this.port, this.remotePort);
				transfer.send(cmds, len);

				Log.d(logTag, "Send Connect Command to mRemoteListenPort = " + this.remotePort);

				synchronized (this) {
					for (;;) {
						if (connectResult != null)
							break;
						long waitTime = timeout - SystemClock.uptimeMillis();
						if (waitTime <= 0)
							break;
						this.wait(waitTime);
					}
				}

				if (connectResult == null) {
					Log.w(logTag, "peer connect not response");
					break;
				}
				if (connectResult == 0) {
					ok = true;
					break;
				}
				Log.w(logTag, "peer connect ret:" + connectResult + ",retry " + (++retry));
				// Reset so the next wait blocks until a fresh reply arrives.
				connectResult = null;
				ByteUtils.sleep(1000);
			}
			return ok;
		}

		private void startWriter() {
			new Thread(new Runnable() {
				public void run() {
					try {
						writeLoop();
					} catch (Exception e) {
						Log.w(logTag, "writeLoop error:" + e);
					}
					Log.d(logTag, "write thread exited");
				}
			}, logTag + "_write").start();
		}

		/**
		 * Runs on its own thread until the socket is nulled by close.
		 */
		private void writeLoop() throws Exception {
			byte[] cb = new byte[4096];
			while (true) {
				if (socket == null)
					break;
				int len;

				synchronized (buffer) {
					// Waits only when empty; data or close wakes it.
					if (buffer.size() == 0) {
						try {
							buffer.wait();
						} catch (InterruptedException ignored) {
						}
					}
					// Drains under the lock but writes outside it, so incoming packets can keep
					// appending during a slow write.
					len = buffer.size() > 0 ? buffer.drainTo(cb) : 0;
				}
				if (len > 0) {
					outStream.write(cb, 0, len);
				}

				synchronized (buffer) {
					// Resumes the peer once the backlog falls to 262144 bytes. The pause point in
					// handlePacket is 419430, so the flag does not toggle on every packet.
					if (buffer.size() <= 262144 && localOverflow) {
						localOverflow = false;
						sendOverflow(false);
					}
				}
			}
		}

		/**
		 * Starts run() on a new thread. Local connections call it from ListenThread; peer
		 * connections call it from handleConnect.
		 */
		public void startRelay() {
			new Thread(this, "RelaySocket:" + this.port).start();
		}

		/**
		 * Commands other than 11, 20, 30 and 21 are ignored.
		 */
		public void handlePacket(Packet p) throws Exception {
			switch (p.command) {
			// 对端回复连接结果
			case 11:
				synchronized (this) {
					this.connectResult = ByteUtils.readInt(p.data, 0);
					this.notifyAll();
					Log.d(logTag, "Got Connect Reply on Port:" + p.param);
				}
				break;
			// 对端节点传来数据
			case 20:
				synchronized (this.buffer) {
					this.buffer.write(p.data, 0, p.length);

					// Sends the pause only once per crossing of this mark.
					if (this.buffer.size() >= 419430 && !this.localOverflow) {
						this.localOverflow = true;
						sendOverflow(true);
					}
					this.buffer.notifyAll();
				}
				break;
			// 对端Socket关闭
			case 30:
				Log.d(logTag, "Got Close Command on Port " + p.param);
				// No notice is sent back, because the peer started this close.
				close(false); // peer close
				break;
			// 对端缓冲区溢出状态
			case 21:
				int overflow = ByteUtils.readInt(p.data, 0);
				synchronized (this.buffer) {
					// Any nonzero value pauses sending; only a zero wakes the paused reader.
					this.peerOverflow = overflow != 0;
					Log.d(logTag, "got peer overflow:" + this.peerOverflow);
					if (!this.peerOverflow)
						this.buffer.notifyAll();
				}
				break;
			}
		}

		/**
		 * The trailer is 1 to pause the peer and 0 to resume it.
		 */
		void sendOverflow(boolean localOverflow) throws Exception {
			byte[] cb = new byte[16];
			int v = localOverflow ? 1 : 0;
			int len = Packet.writeHeaderWithTrailer(cb, (byte) 21, this.port, v);
			Log.d(logTag, "send overflow " + localOverflow);
			transfer.send(cb, len);
		}

		void sendClose() {
			byte[] cb;
			int len;
			cb = new byte[12];
			// A close is a bare 12-byte header.
			len = Packet.writeHeader(cb, (byte) 30, this.port);

			Log.d(logTag, "Send Close Port " + this.port + " command to Peer");
			// Send errors are swallowed so teardown goes on.
			try {
				transfer.send(cb, len);
			} catch (Exception ignored) {
			}
		}

		@Override
		public void run() {
			int len = -1;
			try {
				// Relays from a local socket must first get the peer's connect approval; on
				// failure, finally still closes them.
				if (this.remotePort != -1) {
					if (!sendConnectRequest()) {
						return;
					}
					this.inStream = this.socket.getInputStream();
					this.outStream = this.socket.getOutputStream();
					Log.d(logTag, "establiseRemoteConnection Connectted " + this.port + " => " + this.remotePort);
				}

				startWriter();

				// 前12字节留给包头
				byte[] body = new byte[4096];
				// Ends on end-of-stream or when close nulls the stream.
				while (this.inStream != null) {
					// The first 12 bytes are kept free so the header is written in place, allowing
					// at most 4084 payload bytes per packet.
					len = this.inStream.read(body, 12, body.length - 12);
					if (len <= 0)
						break;
					Packet.writeHeaderWithLength(body, (byte) 20, this.port, len);
					transfer.send(body, len + 12);
					// After each send, blocks while the peer has asked to pause.
					synchronized (this.buffer) {
						while (this.peerOverflow)
							this.buffer.wait();
						len = 0;
					}
				}

				Log.d(logTag, "read return " + len);
			} catch (Exception e) {
				Log.w(logTag, "socket read run error:" + e);
			} finally {
				// Every exit path closes the relay and notifies the peer.
				close(true);
				Log.d(logTag, "thread exited:" + this.port);
			}
		}

		public String toString() {
			return "Id:" + port + ",R:" + remotePort + ",S=" + socket + ",ConRet:" + connectResult;
		}
	}

	/**
	 * Routes each packet by its param id. Exceptions close the relay involved and notify the peer.
	 */
	@Override
	public void onPacketReceived(Packet p) {
		Relay r = null;
		try {
			synchronized (this.relays) {
				r = this.relays.get(p.param);
			}
			if (r == null) {
				Relay created = new Relay(p.param);
				// In the map before the connect reply goes out, so the peer's first data and an
				// early close find it.
				synchronized (this.relays) {
					this.relays.put(p.param, created);
				}
				// If the first packet is not a usable connect, the id is dropped again. The peer
				// is told to close it unless that packet was itself a close.
				if (!created.handleConnect(p)) {
					created.close(false);
					if (p.command != 30)
						created.sendClose();
				}
				return;
			}

			r.handlePacket(p);
		} catch (Exception e) {
			Log.w(TAG, "onUSBDataReceived error:", e);
			if (r != null)
				r.close(true);
		}
	}

	/**
	 * Closes every relay with peer notice.
	 */
	@Override
	public void onUSBReset() {
		synchronized (this.relays) {
			Log.i(TAG, "onUSBReset ,map size=" + this.relays.size());
			// Each close removes its own entry under this reentrant lock, so the map shrinks until
			// the loop ends.
			while (this.relays.size() != 0)
				this.relays.valueAt(0).close(true);
		}
	}
}
