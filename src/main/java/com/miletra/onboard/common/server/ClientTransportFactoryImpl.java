package com.miletra.onboard.common.server;

import java.net.Socket;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientTransportFactoryImpl implements ClientTransportFactory {
    private final ScheduledExecutorService executorService;
    private final AtomicInteger nextAckId;

    public ClientTransportFactoryImpl() {
        // One scheduler thread is shared by the timeout tracking of every transport this factory
        // makes. It is a daemon, so it never keeps a JVM alive on its own.
        executorService = Executors.newScheduledThreadPool(1, r -> {
            Thread thread = new Thread(r, "ClientTransport-timeouts");
            thread.setDaemon(true);
            return thread;
        });
        Random rn = new Random();
        // The counter starts somewhere in 1000..1000999 and is shared by all transports. The first
        // id handed out is one higher.
        nextAckId = new AtomicInteger(rn.nextInt(1000000) + 1000);
    }

    @Override
    public ClientTransport create(int port) throws Exception {
        Socket socket = new Socket("localhost", port);
        return create(socket);
    }

    @Override
    public ClientTransport create(Socket socket) throws Exception {
        try {
            return new ClientTransportImpl(socket, executorService, nextAckId::incrementAndGet);
        } catch (Exception e) {
            // Close the socket on failure so a half-built transport does not keep it open.
            socket.close();
            throw e;
        }
    }
}
