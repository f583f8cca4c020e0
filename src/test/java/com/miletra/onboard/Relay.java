/*
 * Listens on a free loopback port. For each client it reads a CONNECT request and records its
 * request line, then dials the named host and port, answers 200 and pipes bytes both ways until
 * both directions close.
 */
package com.miletra.onboard;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP proxy for CONNECT only: records the request line and relays the bytes both ways.
 */
public class Relay {
    /**
     * Port 0 lets the OS pick a free port; the backlog is 50 and the socket binds to loopback
     * only. The socket exists before the constructor starts the accept thread.
     */
    public final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public Relay() throws IOException {
        // The accept loop runs on a daemon thread and ends only when accept throws, for instance
        // once server is closed. Each connection gets its own daemon thread.
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> relay(client));
            }
        });
    }

    void relay(Socket client) throws Exception {
        try (client) {
            InputStream in = client.getInputStream();
            String request = line(in);
            while (!line(in).isEmpty()) {
                // headers
            }
            requests.add(request);
            // The second space-separated token is split at the colon. For example, "CONNECT
            // localhost:443 HTTP/1.1" gives host localhost and port 443. A missing port throws,
            // and daemon swallows the exception and drops the connection.
            String[] target = request.split(" ")[1].split(":");
            try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // Upstream-to-client copying runs on its own thread while this thread copies
                // client-to-upstream. Each side half-closes its output when its source ends, and
                // join keeps upstream open until both directions finish.
                Thread back = daemon(() -> {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                });
                in.transferTo(upstream.getOutputStream());
                upstream.shutdownOutput();
                back.join();
            }
        }
    }

    /**
     * Reads bytes up to LF, drops every CR and casts each byte to a char, so only single-byte text
     * comes through intact. End of stream before LF throws.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("end of request");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    interface Job {
        void run() throws Exception;
    }

    static Thread daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection or the relay ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
