/*
 * Keeps at most one live connection, and only the worker thread changes which connection that is,
 * so open, send and close never race on it. Each reader thread hands its failure back to the
 * worker. Every report reaches the listeners through a main-thread post, and the post is dropped
 * once its connection has been replaced.
 */
package com.welvaren.push;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process's one TCP connection to the push server. On the socket each message is a 4-byte
 * big-endian length, then its bytes. Opening, sending and closing run in turn on one worker
 * thread, reading on a thread of each connection; the listeners are called on the main thread.
 * States: 2 connecting, 3 connected, 4 closed or could not connect, 5 connection lost.
 */
public class ConnCtrl {

	interface OnStatusChangedListener {
		void onStatusChanged(int state, String msg);
	}

	interface OnReceiveListener {
		void onReceive(byte[] data, int offset, int length);
	}

	private static ConnCtrl instance = null;

	/**
	 * A daemon thread never keeps the JVM from exiting. With a single thread, tasks run strictly
	 * in the order they were submitted.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "PushConnCtrl");
		t.setDaemon(true);
		return t;
	});
	// Used on the worker thread only
	private Connection current = null;

	public static synchronized ConnCtrl getInstance() {
		if (instance == null)
			instance = new ConnCtrl();
		return instance;
	}

	/**
	 * Connects to host:port in place of the current connection, whose reports are dropped from
	 * then on.
	 */
	public void open(final String host, final int port, final OnStatusChangedListener statusListener,
			final OnReceiveListener receiveListener) {
		worker.execute(() -> {
			if (current != null) {
				// Marking the old connection replaced before closing it means its reader's
				// resulting failure, and any of its posts still queued, are silently dropped.
				current.replaced = true;
				current.closeSocket();
			}
			Connection conn = new Connection(statusListener, receiveListener);
			current = conn;
			conn.report(2, "connecting to " + host + ":" + port);
			try {
				// The Socket constructor blocks this worker, so sends and closes queued behind the
				// open wait until the connect attempt ends.
				conn.socket = new Socket(host, port);
				conn.out = new DataOutputStream(conn.socket.getOutputStream());
			} catch (IOException e) {
				current = null;
				conn.report(4, e.toString());
				return;
			}
			conn.report(3, "connected to " + host + ":" + port);
			new Thread(conn::read, "PushConnRead").start();
		});
	}

	/**
	 * Sends one message after the work asked for before it, so that a message sent after open
	 * waits for the connection; with no connection it is dropped.
	 */
	public void send(final byte[] data) {
		worker.execute(() -> write(data));
	}

	/**
	 * Closes the connection at the code's request: it reports 4, not a loss.
	 */
	public void close() {
		worker.execute(() -> {
			if (current != null) {
				Connection conn = current;
				// current is cleared first so that the reader's later failure is a no-op in lost.
				// A requested close therefore reports 4 and never 5.
				current = null;
				conn.closeSocket();
				conn.report(4, "closed");
			}
		});
	}

	private void write(byte[] data) {
		if (current == null) {
			LogUtil.w("PUSH SDK", "Not connected, message dropped");
			return;
		}
		try {
			// Example: a 3-byte message goes out as the bytes 00 00 00 03 followed by its three
			// bytes.
			current.out.writeInt(data.length);
			current.out.write(data);
			current.out.flush();
		} catch (IOException e) {
			lost(current, e.toString());
		}
	}

	private void lost(Connection conn, String msg) {
		// Only a failure of the current connection counts; a failure from a closed or replaced
		// connection is ignored.
		if (current == conn) {
			current = null;
			conn.closeSocket();
			conn.report(5, msg);
		}
	}

	private class Connection {
		final OnStatusChangedListener statusListener;
		final OnReceiveListener receiveListener;
		Socket socket;
		DataOutputStream out;
		/**
		 * Volatile because the worker sets it while posted calls read it on the main thread.
		 */
		volatile boolean replaced = false;

		Connection(OnStatusChangedListener statusListener, OnReceiveListener receiveListener) {
			this.statusListener = statusListener;
			this.receiveListener = receiveListener;
		}

		void read() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					final byte[] data = new byte[in.readInt()];
					in.readFully(data);
					post(() -> receiveListener.onReceive(data, 0, data.length));
				}
			} catch (IOException e) {
				// The failure is handed to the worker so that current is only ever read or changed
				// on that thread.
				worker.execute(() -> lost(this, e.toString()));
			}
		}

		void report(final int state, final String msg) {
			post(() -> statusListener.onStatusChanged(state, msg));
		}

		private void post(final Runnable call) {
			new Handler(Looper.getMainLooper()).post(() -> {
				// The flag is checked when the call runs, not when it is posted, so reports from a
				// replaced connection that are already queued are dropped as well.
				if (!replaced)
					call.run();
			});
		}

		void closeSocket() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}
	}
}
