/*
 * Provides the same transport as LsySocket but targets AppConfig2.PORT and fails over on the
 * shared connection. getPreSocket keeps one static socket; when it cannot connect, it closes the
 * socket, advances server_ips_state and retries the next address until the given tries run out,
 * leaving mSocket null if all of them fail. sendByPreConn asks for three tries and turns a null
 * socket into TimeOutException. send skips the shared socket and makes a fresh connection to the
 * AppConfig2 address. postData writes the given bytes as they are, reads a length-prefixed reply
 * and closes the socket.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.core;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 实现Socket传输功能
 *
 */
public final class SocketCore {
    /**
     * Size of each single read into the 200 KB reply buffer.
     */
    private final static int MAXLENGTH = 20480;
    /**
     * Shared static socket; postData closes it after every use, so each sendByPreConn finds it
     * closed and reconnects.
     */
    private static Socket mSocket;
    /**
     * Rotation counter whose value mod 3 picks the target address. It starts at 3, so the first
     * attempt uses case 0, and it is never reset, so after failures later connects begin from the
     * last address tried.
     */
    private static int server_ips_state = 3;

    /**
     * tries counts attempts including this one: from state 3, getPreSocket(3) tries case 0, then
     * 1, then 2; from state 4 it would try 1, 2 and then 0.
     */
    public static void getPreSocket(int tries) {
        try {
            if (mSocket != null && !mSocket.isClosed()) {
                AppConfig2.logInfo("use existed socket..");
            } else {
                mSocket = null;
                mSocket = new Socket();

                InetSocketAddress inetSocketAddress = null;
                // 每次连接失败后轮换服务器地址 (the socket host is the setting's, AppConfig2.IP/PORT, as in the KDBib core)
                switch (server_ips_state % 3) {

                    case 0:
                        inetSocketAddress = new InetSocketAddress(AppConfig2.IP, AppConfig2.PORT);
                        break;
                    case 1:
                        inetSocketAddress = new InetSocketAddress("203.0.113.2",28003);//第二套服务
                        break;
                    case 2:
                        inetSocketAddress = new InetSocketAddress(AppConfig2.IP, AppConfig2.PORT);
                        break;
                }
                System.gc();
                // Connect and each later read both time out after 15000 ms.
                mSocket.connect(inetSocketAddress, 15000);
                mSocket.setSoTimeout(15000); //读取超时时间
                AppConfig2.logInfo("new socket..");
            }
        } catch (Exception e) {
            AppConfig2.logErrorWithThrowable("SocketCore,getPreSocket(),error:", e);
            try {
                // On failure the unconnected socket is closed and cleared, so callers see null
                // rather than a half-made socket.
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Advancing before the retry sends the next attempt to the next address: state 3
            // fails, becomes 4, and the retry uses case 1.
            server_ips_state += 1;
            // Each of the three cases is tried once.
            if (tries > 1) {
                getPreSocket(tries - 1);
            }
        }
    }

    public static byte[] send(byte[] msg)
            throws TimeOutException {
        try {
            Socket socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(AppConfig2.IP, AppConfig2.PORT);
            socket.connect(inetSocketAddress, 15000);
            socket.setSoTimeout(15000); //读取超时时间
            return postData(msg, socket);
        } catch (Exception e) {
            AppConfig2.logErrorWithThrowable("SocketCore,new socket,send(),error:", e);
            throw new TimeOutException();
        }
    }

    public static byte[] sendByPreConn(byte[] msg)
            throws TimeOutException {
        try {
            getPreSocket(3);
            // getPreSocket swallows its own errors, so a null socket is the only sign that every
            // attempt failed.
            if (mSocket == null) {
                throw new IOException("unable to connect to server");
            }
            // postData closes mSocket when it finishes, so the shared connection serves this one
            // request only.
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
                // The two header bytes are turned into a decimal string and parsed; 9999 means the
                // real length follows in three further bytes.
                input.read(lengthByte);
                load = Integer.parseInt(ISO8583Utile.bcd2String(lengthByte, false));
                if (9999 == load) {
                    byte[] lengthByte1 = new byte[3];
                    input.read(lengthByte1);
                    load = Integer.parseInt(ISO8583Utile.bcd2String(lengthByte1, false));
                }
                // Keeps reading until the bytes gathered reach load; with load 300, reads of 200
                // and 100 stop the loop at 300. ret holds every byte read, even past load, but not
                // the header.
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
                // Streams and socket are closed whether the exchange succeeded or not; errors
                // while closing are ignored.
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
