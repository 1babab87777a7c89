/*
 * Stand-in for the pinch-bomb game server that GameClient (com.ws.up.frame.devices.game) talks to
 * over UDP. It binds the first two clients that send it a datagram: the first one's datagram, its
 * bind request carrying its own uid, is held until a second client arrives and is then handed to
 * that one, which so learns its peer's uid (GameClient.onBound) and starts asking the first for its
 * game state (the first binds on that request: onRequestBound). After that every datagram from one
 * client is passed to the other unchanged (game state requests, pinches). It reads no frame
 * contents. Run alone: java com.ws.stubs.GameServerStub [port]; the app finds it through the
 * GameClient.serverHost / serverPort setting.
 */
package com.ws.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

public class GameServerStub implements Runnable, Closeable {
	private final DatagramSocket socket;
	private final SocketAddress[] clients = new SocketAddress[2];
	private byte[] firstBind;

	/** Listens on 127.0.0.1:port (0 picks a free port) and serves in a daemon thread. */
	public GameServerStub(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this, "game-server-stub");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(in);
				handle(in.getSocketAddress(), Arrays.copyOf(in.getData(), in.getLength()));
			} catch (IOException e) {
				// closed, or a send failed: the loop ends when the socket is closed
			}
		}
	}

	private synchronized void handle(SocketAddress from, byte[] data) throws IOException {
		int self = from.equals(clients[0]) ? 0 : from.equals(clients[1]) ? 1 : -1;
		if (self < 0) {
			if (clients[1] != null) return; // two are bound already
			self = clients[0] == null ? 0 : 1;
			clients[self] = from;
			if (self == 0) {
				firstBind = data;
			} else {
				send(firstBind, from);
			}
		} else if (clients[1] != null) {
			send(data, clients[1 - self]);
		}
	}

	private void send(byte[] data, SocketAddress to) throws IOException {
		socket.send(new DatagramPacket(data, data.length, to));
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		GameServerStub server = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		System.out.println("game server stand-in on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
