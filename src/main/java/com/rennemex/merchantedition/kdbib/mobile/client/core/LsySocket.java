/*
 * Sends one request to the server at AppConfig2.IP and PORT_LSY and reads back a length-prefixed
 * reply. send always opens its own socket, while sendByPreConn goes through getPreSocket, which
 * keeps one static socket shared by every caller and reconnects when it is missing or closed. Both
 * paths end in postData, which writes the request, reads a length header, loops until at least
 * that many bytes have arrived and then closes the socket it was given. Every connect, write or
 * read failure is reported as TimeOutException.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.core;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class LsySocket {
    /**
     * Size of each single read; the whole reply is gathered in a 200 KB buffer inside postData.
     */
    private final static int MAXLENGTH = 20480;
    /**
     * Shared static socket; because postData closes whatever socket it is given, this one is
     * closed after each sendByPreConn and the next call connects again.
     */
    private static Socket mSocket;

    public static void getPreSocket() throws TimeOutException {
        try {
            if (mSocket != null && !mSocket.isClosed()) {
                AppConfig2.logInfo("use existed socket..");
            } else {
                mSocket = new Socket();
                InetSocketAddress inetSocketAddress = new InetSocketAddress(AppConfig2.IP, AppConfig2.PORT_LSY);
                // Both the connect and each later read time out after 15000 ms.
                mSocket.connect(inetSocketAddress, 15000);
                mSocket.setSoTimeout(15000); //读取超时时间
                AppConfig2.logInfo("new socket..");
            }
        } catch (Exception e) {
            AppConfig2.logErrorWithThrowable("SocketCore,getPreSocket(),error:", e);
            throw new TimeOutException();
        }
    }

    public static byte[] send(byte[] msg) throws TimeOutException {
        try {
            Socket socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(AppConfig2.IP, AppConfig2.PORT_LSY);
            socket.connect(inetSocketAddress, 15000);
            socket.setSoTimeout(15000); //读取超时时间
            return postData(msg, socket);
        } catch (Exception e) {
            AppConfig2.logErrorWithThrowable("SocketCore,new socket,send(),error:", e);
            throw new TimeOutException();
        }
    }

    public static byte[] sendByPreConn(byte[] msg) throws TimeOutException {
        try {
            getPreSocket();
            // A failure in either getPreSocket or postData ends here as TimeOutException.
            return postData(msg, mSocket);
        } catch (Exception e) {
            throw new TimeOutException();
        }
    }

    private static byte[] postData(byte[] msg, Socket mSocket) throws TimeOutException {
        byte[] ret = null;
        if (mSocket != null && msg != null) {
            OutputStream output = null;
            InputStream input = null;
            try {
                AppConfig2.logInfo("SocketCore,send:" + new String(msg));
                // 发送帧数据
                output = mSocket.getOutputStream();
                output.write(msg);
                output.flush();
                // 读取数据
                input = mSocket.getInputStream();
                byte[] temp;
                byte[] buff = new byte[200 * 1024];
                int length = 0;
                int next = 0;
                int load = 0;
                temp = new byte[MAXLENGTH];
                byte[] lengthByte = new byte[2];
                // The first two bytes are the length header; they are turned into a decimal string
                // and parsed, and the value 9999 means the real length is in the next three bytes
                // instead.
                input.read(lengthByte);
                load = Integer.parseInt(ISO8583Utile.bcd2String(lengthByte, false));
                if (9999 == load) {
                    byte[] lengthByte1 = new byte[3];
                    input.read(lengthByte1);
                    load = Integer.parseInt(ISO8583Utile.bcd2String(lengthByte1, false));
                }
                // Reads chunks of up to MAXLENGTH bytes until the total reaches load; with load
                // 300, reads of 200 and then 100 bring length to 300 and end the loop. The header
                // bytes are not counted, and any bytes past load that arrive in the last chunk are
                // kept in ret.
                do {
                    next = input.read(temp);
                    System.arraycopy(temp, 0, buff, length, next);
                    length += next;
                } while (length < load);
                ret = new byte[length];
                System.arraycopy(buff, 0, ret, 0, length);
            } catch (Exception e) {
                AppConfig2.logErrorWithThrowable("SocketCore,postData(),error:", e);
                throw new TimeOutException();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (mSocket != null) {
                        if (!mSocket.isClosed()) {
                            mSocket.close();
                        }
                    }
                } catch (IOException e) {
                }
            }
        }
        AppConfig2.logInfo("SocketCore,recv:" + new String(ret));
        return ret;
    }
}
