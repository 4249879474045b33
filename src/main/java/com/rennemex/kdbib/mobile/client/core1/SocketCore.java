/*
 * Exchanges length-prefixed byte messages with a server over TCP. sendByPreConn reuses the static
 * socket and, when that socket is missing or closed, tries up to three addresses in turn, chosen
 * by a counter that persists across calls. send always opens a fresh socket to the configured
 * address. postData writes the request, reads a decimal length header, then at least that many
 * bytes. After an exchange with a non-null socket and data it closes the socket, so the next call
 * reconnects.
 */
package com.rennemex.kdbib.mobile.client.core1;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *	网络通讯
 *    
 */
public final class SocketCore {
	private static Socket mSocket;

	/**
	 * Its value modulo 3 picks the address. Starting at 3 selects case 0, and each failed connect
	 * adds one. The counter is never reset, so a later call starts from the last case tried.
	 */
	private static int server_ips_state = 3; // 服务器ip状态

	private final static int MAXLENGTH = 20 * 1024;

	private static void getPreSocket(int tries) {
		try {
			if (mSocket == null || mSocket.isClosed()) {
				mSocket = null;
				mSocket = new Socket();
				InetSocketAddress address = null;
				// Example: a counter of 3 gives case 0, the configured address. A failure moves it
				// to 4, case 1, the fixed address on port 28003. Another failure moves it to 5,
				// case 2, the configured address again.
				switch (server_ips_state % 3) {
				case 0:
					address = new InetSocketAddress(AppConfig2.IP,
							AppConfig2.PORT);
					break;
				case 1:
					address = new InetSocketAddress("203.0.113.25", 28003);
					break;
				case 2:
					address = new InetSocketAddress(AppConfig2.IP,
							AppConfig2.PORT);
					break;
				}
				System.gc();
				mSocket.connect(address, 30 * 1000);
				mSocket.setSoTimeout(30 * 1000);
				AppConfig2.logInfo("new socket..");
			} else {
				AppConfig2.logInfo("use existed socket..");
			}
		} catch (Exception e) {
			AppConfig2.logError("SocketCore,getPreSocket(),error:", e);
			try {
				// Closing and nulling the half-made socket lets sendByPreConn detect, through a
				// null mSocket, that every attempt failed.
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			server_ips_state++;
			// Retry the next case until each of the three cases has been tried once.
			if (tries > 1) {
				getPreSocket(tries - 1);
			}
		}

	}

	/**
	 * Uses only the configured address, with no retry, and does not touch the shared socket.
	 */
	public static byte[] send(byte[] bData) throws Exception {
		try {
			Socket socket = new Socket();
			socket.connect(
					new InetSocketAddress(AppConfig2.IP, AppConfig2.PORT), 30 * 1000);
			socket.setSoTimeout(30 * 1000);
			return postData(bData, socket);
		} catch (Exception e) {
			AppConfig2.logError("SocketCore,new socket,send(),error:", e);
			throw e;
		} 
	}

	/**
	 * Failures from getPreSocket are retried internally; if no address connects, an IOException
	 * reaches the caller, as do errors from postData.
	 */
	public static byte[] sendByPreConn(byte[] bData) throws Exception {
		try {
			getPreSocket(3);
			// mSocket is null here only when all three attempts failed.
			if (mSocket == null) {
				throw new IOException("unable to connect to server");
			}
			return postData(bData, mSocket);
		} catch (Exception e) {
			throw e;
		} 
	}

	private static byte[] postData(byte[] bData, Socket socket) throws Exception {
		byte[] recvBuff = null;
		OutputStream os = null;
		InputStream is = null;
		if (socket != null && bData != null) {
			try {
				AppConfig2.logInfo("SocketCore,send:" + new String(bData));
				os = socket.getOutputStream();
				os.write(bData);
				os.flush();
				is = socket.getInputStream();
				byte[] result = new byte[20 * 1024 * 10];
				byte[] tmp = new byte[MAXLENGTH];
				byte[] len = new byte[2];
				is.read(len);
				int lenth = Integer.parseInt(ISO8583Utile.bcd2String(len, false));
				// A value of 9999 marks that a three-byte header with the real length follows.
				if(9999 == lenth){
					len = new byte[3];
					is.read(len);
					lenth = Integer.parseInt(ISO8583Utile.bcd2String(len, false));
				}
				if (lenth < 0 || lenth > result.length) {
					throw new IOException("response length out of range: " + lenth);
				}
				int alllenth = 0;
				while (true) {
					// Reads are capped at one chunk and at the space left in result. The loop ends
					// once at least lenth bytes have arrived.
					int l = is.read(tmp, 0, Math.min(tmp.length, result.length - alllenth));
					if (l < 0) {
						throw new IOException("connection closed before response completed");
					}
					System.arraycopy(tmp, 0, result, alllenth, l);
					alllenth += l;
					if (alllenth >= lenth) {
						break;
					}
				}
				recvBuff = new byte[alllenth];
				System.arraycopy(result, 0, recvBuff, 0, alllenth);
			} catch (Exception e) {
				AppConfig2.logError("SocketCore,postData(),error:", e);
				throw e;
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
					if (socket != null&&!socket.isClosed()) {
						socket.close();
					}
				} catch (IOException e) {
					// A failure while closing is rethrown, so it reaches the caller even after a
					// complete reply has been read.
					throw e;
				}
			}
		}
		AppConfig2.logInfo("SocketCore,recv:" + new String(recvBuff));
		return recvBuff;
	}
}
