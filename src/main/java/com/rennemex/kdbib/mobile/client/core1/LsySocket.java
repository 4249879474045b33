/*
 * Sends a byte request to the configured server on port 28005 and reads back one length-prefixed
 * reply. send opens a fresh socket for each call, while sendByPreConn goes through getPreSocket,
 * which creates the static socket when none is open. postData writes the request, reads a decimal
 * length header, then gathers at least that many bytes. After an exchange with a non-null socket
 * and data it closes the streams and the socket, so the next sendByPreConn call connects again.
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
 * 网络通讯
 *    
 */
@Deprecated
public final class LsySocket {

	private static Socket mSocket;
	
	/**
	 * Size of each read chunk, 20480 bytes.
	 */
	private static final int MAXLENGTH = 20 * 1024;

	public static void getPreSocket() throws Exception {
		try {
			// Because postData closes the socket after each exchange, a socket left by an earlier
			// call is found closed and replaced here.
			if (mSocket == null || mSocket.isClosed()) {
				mSocket = new Socket();
				InetSocketAddress address = new InetSocketAddress(AppConfig2.IP, 28005);
				// Both the connect timeout and the read timeout are 30 seconds.
				mSocket.connect(address, 30 * 1000);
				mSocket.setSoTimeout(30 * 1000);
				AppConfig2.logInfo("new socket..");
			} else {
				AppConfig2.logInfo("use existed socket..");
			}
		} catch (Exception e) {
			AppConfig2.logError("SocketCore,getPreSocket(),error:", e);
			throw e;
		}
	}
	
	public static byte[] send(byte[] bData) throws Exception {
			try {
				Socket socket = new Socket();
				socket.connect(
						new InetSocketAddress(AppConfig2.IP, 28005), 30 * 1000);
				socket.setSoTimeout(30 * 1000);
				return postData(bData, socket);
			} catch (Exception e) {
				AppConfig2.logError("SocketCore,new socket,send(),error:", e);
				throw e;
			} 
	}
	
	public static byte[] sendByPreConn(byte[] bData) throws Exception {
		try {
			getPreSocket();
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
				// The reply is gathered in a buffer of 204800 bytes, and the announced length may
				// not exceed it.
				byte[] result = new byte[20 * 1024 * 10];
				byte[] tmp = new byte[MAXLENGTH];
				byte[] len = new byte[2];
				// The two header bytes are turned into a decimal string by bcd2String. A value of
				// 9999 marks that a three-byte header follows and holds the real length.
				is.read(len);
				int lenth = Integer.parseInt(ISO8583Utile.bcd2String(len, false));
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
					// Each read asks for at most one chunk and never past the end of result, so
					// the copy below stays in bounds. Reading stops once at least lenth bytes have
					// arrived, and any extra bytes in the last chunk are kept.
					int l = is.read(tmp, 0, Math.min(tmp.length, result.length - alllenth));
					// A return of -1 means the peer closed the stream before the announced length
					// arrived.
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
				// Errors while closing are ignored, so they never hide the result or the exception
				// from above.
				try {
					if (os != null)
						os.close();
					if (is != null)
						is.close();
					if (socket != null && !socket.isClosed()) {
						socket.close();
					}
				} catch (IOException e) {
				}
			}
		}
		AppConfig2.logInfo("SocketCore,recv:" + new String(recvBuff));
		return recvBuff;
	}

}
