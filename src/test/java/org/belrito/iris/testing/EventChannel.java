package org.belrito.iris.testing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;

import okhttp3.mockwebserver.MockResponse;

/**
 * The XSI-Events channel of FakeXsiServer, kept open as a real XSI server keeps it: the channel
 * POST is answered with headers only (no length, the body runs until the connection closes), then
 * the Channel document, and every event {@link #push}ed later is written on the same response at
 * once. MockWebServer writes each response whole, so the fake's server socket hands out sockets
 * whose output this class can also write to; the connection that carried the channel request
 * becomes the channel as soon as its response headers are out.
 */
final class EventChannel {
    /** The output of the connection MockWebServer is serving on this thread. */
    private static final ThreadLocal<ChannelStream> CURRENT = new ThreadLocal<>();

    /**
     * Copy-on-write so push can drop streams while iterating and other threads can add channels
     * meanwhile.
     */
    private final List<ChannelStream> open = new CopyOnWriteArrayList<>();

    ServerSocketFactory socketFactory() {
        return new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new TrackingServerSocket();
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                // 50 is the backlog ServerSocket uses when none is given.
                return createServerSocket(port, 50, null);
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return createServerSocket(port, backlog, null);
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                ServerSocket socket = new TrackingServerSocket();
                // A null address binds the wildcard address, as the plain ServerSocket factory
                // does.
                socket.bind(new InetSocketAddress(address, port), backlog);
                return socket;
            }
        };
    }

    /**
     * Answers the channel POST (called from the dispatcher, on MockWebServer's thread for that
     * connection); first is written right after the headers.
     */
    MockResponse open(String first) {
        // Null if the dispatcher runs off the connection's thread, which then fails here.
        ChannelStream stream = CURRENT.get();
        stream.becomeChannel(first);
        open.add(stream);
        // MockResponse starts with a Content-Length of 0. Without it and with Connection: close,
        // the client reads the body until close, so every later write belongs to it.
        return new MockResponse().setHeader("Content-Type", "application/xml; charset=UTF-8")
                .setHeader("Connection", "close").removeHeader("Content-Length");
    }

    /** Writes an XML document on every open channel now. */
    void push(String document) {
        for (ChannelStream stream : open) {
            if (!stream.send(document)) {
                open.remove(stream);
            }
        }
    }

    private static final class TrackingServerSocket extends ServerSocket {
        TrackingServerSocket() throws IOException {
            super();
        }

        @Override
        public Socket accept() throws IOException {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            Socket socket = new TrackedSocket();
            // implAccept attaches the accepted connection to a TrackedSocket, so its output passes
            // through a ChannelStream.
            implAccept(socket);
            return socket;
        }
    }

    private static final class TrackedSocket extends Socket {
        private ChannelStream stream;

        @Override
        public synchronized OutputStream getOutputStream() throws IOException {
            // One ChannelStream per socket, so repeated getOutputStream calls share the channel
            // state.
            if (stream == null) {
                stream = new ChannelStream(super.getOutputStream());
            }
            CURRENT.set(stream);
            return stream;
        }
    }

    /** A connection's output; once it is a channel, documents go out after the response headers. */
    private static final class ChannelStream extends OutputStream {
        private final OutputStream out;
        private boolean channel;
        private boolean headersSent;
        private final StringBuilder pending = new StringBuilder();

        ChannelStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            out.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        // MockWebServer flushes once the status line and headers of the channel response are written
        @Override
        public synchronized void flush() throws IOException {
            out.flush();
            // The first flush after becomeChannel is taken as the end of the headers. The queued
            // first document and any pushes so far then go out in order.
            if (channel && !headersSent) {
                headersSent = true;
                out.write(pending.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                pending.setLength(0);
            }
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        synchronized void becomeChannel(String first) {
            channel = true;
            pending.append(first);
        }

        synchronized boolean send(String document) {
            // Until the headers are out, documents queue behind the first one, so the order is
            // kept.
            if (!headersSent) {
                pending.append(document);
                return true;
            }
            try {
                out.write(document.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
