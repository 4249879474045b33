package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TEMPORARY (me-pay, until transport points the merchant edition's SocketCore/LsySocket at the setting):
 * a SOCKS5 route on 127.0.0.1 that sends the fixed payment-host addresses to the stand-in host.
 */
final class TempSocksRoute {
    private static ServerSocket server;

    static synchronized void route(final int socketPort) throws Exception {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            final Socket c = server.accept();
                            new Thread() {
                                public void run() {
                                    serve(c);
                                }
                            }.start();
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            System.setProperty("socksProxyHost", "127.0.0.1");
            System.setProperty("socksProxyPort", String.valueOf(server.getLocalPort()));
        }
        TempSocksRoute.port = socketPort;
    }

    private static volatile int port;

    private static void serve(Socket c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            int n = in.readUnsignedByte();
            in.readFully(new byte[n]);
            out.write(new byte[]{5, 0});
            in.readFully(new byte[3]);
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1) {
                byte[] a = new byte[4];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else {
                byte[] a = new byte[in.readUnsignedByte()];
                in.readFully(a);
                host = new String(a, "US-ASCII");
            }
            int p = in.readUnsignedShort();
            int to = host.startsWith("203.0.113.") ? (p == 28005 ? 28005 : port) : p;
            final Socket s = new Socket(java.net.Proxy.NO_PROXY);
            s.connect(new java.net.InetSocketAddress("127.0.0.1", to));
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte) (to >> 8), (byte) to});
            out.flush();
            pipe(s.getInputStream(), out);
            pipe(in, s.getOutputStream());
        } catch (Exception e) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void pipe(final InputStream in, final OutputStream out) {
        new Thread() {
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }.start();
    }
}
