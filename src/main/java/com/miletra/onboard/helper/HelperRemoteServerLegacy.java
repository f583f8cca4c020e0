/*
 * Speaks an older line-based protocol with a helper server. Each message is one text line: a
 * command word followed by space-separated, URL-encoded parameters. connect starts a reader task
 * and a writer task on the executor, sends the client signature, and blocks until the server
 * signature arrives. Every write goes through a queue drained by the writer task. Replies are
 * matched to waiting callers by command name through a map of expectations. Reader and writer
 * failures shut the connection down, logging only while processErrors is still set.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.ClientTransport;
import com.miletra.onboard.common.server.LauncherRemoteServer;
import com.miletra.onboard.common.server.LauncherServerConstants;
import com.miletra.onboard.common.server.LauncherServerStatus;
import com.miletra.onboard.common.server.StatusContainer;
import com.miletra.onboard.common.server.TimeoutExpectation;
import com.miletra.onboard.common.util.TaskFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HelperRemoteServerLegacy implements HelperServer, LauncherRemoteServer, LauncherServerConstants {

    /**
     * Command words of the protocol; incoming commands are compared without regard to case.
     */
    private static final String SERVER_SIGNATURE = "IWS_HELPER_SERVER";
    private static final String CLIENT_SIGNATURE = "IWS_HELPER_CLIENT";
    private static final String NEW_ACTIVATION = "NEW_ACTIVATION";
    private static final String NEW_ACTIVATION_RESPONSE = "NEW_ACTIVATION_RESPONSE";
    private static final Logger logger = LoggerFactory.getLogger("HelperRemoteServerLegacy");

    /**
     * Compared with the app id carried in the server signature to tell whether the server belongs
     * to this application.
     */
    private final String appId;
    private final String appVersion;
    private final ClientTransport socket;
    /**
     * Queue of write tasks, so every socket write runs on the single writer task in submission
     * order.
     */
    private final LinkedBlockingQueue<Runnable> writeQueue;

    // Tracking
    private boolean processErrors;
    /**
     * Pending expectations keyed by the reply command they wait for, one per key. Access is
     * synchronized on the map because the reader task removes entries while callers add them.
     */
    private final Map<String, TimeoutExpectation> expectationMap;

    public HelperRemoteServerLegacy(String appId, String appVersion, ClientTransport socket) throws IOException {
        this.appId = appId;
        this.appVersion = appVersion;
        this.socket = socket;

        // Setup the expectation map
        expectationMap = new HashMap<>();

        writeQueue = new LinkedBlockingQueue<>();

        // Errors are logged until shutdown or a handshake from a different application clears this
        // flag.
        processErrors = true;
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void shutdown() {
        // Does anything only while the socket reports connected.
        if (socket.isConnected()) {
            // Stop reporting errors from here on, the disconnect is intended
            processErrors = false;
            try {
                logger.info("{}|Disconnecting", getPort());
                socket.disconnect();
            } catch (Throwable e) {
                logger.error(getPort() + "|Error disconnecting", e);
            } finally {
                // The queued task wakes the writer, which is blocked in take(), so it can recheck
                // isConnected and leave its loop.
                writeQueue.offer(() -> logger.info("{}|Write queue finished", getPort()));
            }
        }
    }

    @Override
    public StatusContainer getRemoteStatus() {
        // Always reports PRIMARY on the socket's port.
        return new StatusContainer(LauncherServerStatus.PRIMARY, socket.getPort(), 0);
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public TaskFuture submit(List<String> arguments) {
        List<String> parameters = new ArrayList<>(arguments.size() + 1);
        // The version goes before the arguments. For example, version 2.1 with arguments [a, b]
        // becomes the line "NEW_ACTIVATION 2.1 a b".
        parameters.add(appVersion);
        parameters.addAll(arguments);

        String text = parametersToString(NEW_ACTIVATION, parameters);

        // The expectation is registered before the line is queued, so a quick reply already finds
        // it in the map.
        TimeoutExpectation expectation = createExpectation(NEW_ACTIVATION_RESPONSE);
        send(DEFAULT_TIMEOUT, expectation, text);

        // The caller's future is tied to the NEW_ACTIVATION_RESPONSE expectation, which was
        // submitted with DEFAULT_TIMEOUT when the line was written.
        return expectation.createWait();
    }

    @Override
    public void connect(Executor executor) throws Exception {
        // Both tasks must be running first, because send only queues the line and the reply is
        // read by the reader task.
        executor.execute(this::readMessages);
        executor.execute(this::writeMessages);

        // Transmit the launcher client signature to the launcher server for first inspection
        String text = parametersToString(CLIENT_SIGNATURE, Collections.emptyList());

        TimeoutExpectation expectation = createExpectation(SERVER_SIGNATURE);
        send(DEFAULT_TIMEOUT, expectation, text);

        TaskFuture future = expectation.createWait();
        // connect returns only after the handshake wait completes and is validated, which is how
        // HelperServerConnector learns that a legacy server answered.
        future.waitUntilComplete()
                .validate();
    }

    private void readMessages() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInput()));
            // Runs until the socket reports disconnected or the stream ends; blank lines are
            // skipped.
            while (socket.isConnected()) {
                // Break loop on stream end
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                if (!line.isEmpty()) {
                    // A line that fails to process is logged and the loop goes on; only a failure
                    // of the read itself ends the reader.
                    try {
                        // Parse the output, account for blanks
                        String[] tokens = line.split(" ");
                        String command = tokens[0];
                        List<String> parameters = tokensToParameters(tokens);
                        processCommand(command, parameters);
                    } catch (Exception e) {
                        logger.error("Error processing command", e);
                    }
                }
            }
        } catch (Throwable e) {
            // Once errors are no longer processed, after an intended shutdown or a foreign
            // handshake, the exception is dropped without logging.
            if (shouldProcessErrors()) {
                logger.error(getPort() + "|Error reading message", e);

                processDisconnectRequired(true);
            }
        }
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    private void processCommand(String command, List<String> parameters) {
        // Only clients send this signature, so receiving it means the peer is not a server and the
        // connection is closed.
        if (CLIENT_SIGNATURE.equalsIgnoreCase(command)) {
            logger.error("{}|Unexpected handshake received", getPort());

            processDisconnectRequired(true);
            return;
        }

        if (SERVER_SIGNATURE.equalsIgnoreCase(command)) {
            // A server signature without parameters makes get(0) throw, which the reader's
            // per-line catch logs.
            String remoteAppId = parameters.get(0);
            // A matching app id completes the handshake wait in connect, even though the server is
            // logged as obsolete.
            if (appId.equals(remoteAppId)) {
                logger.error("{}|Obsolete singleton handshake received for app {}, dependency needs to be updated",
                        getPort(), appId);

                satisfyExpectation(SERVER_SIGNATURE);
            } else {
                // Stop reporting errors, the server belongs to a different application
                processErrors = false;
                logger.error("{}|Handshake received for different application", getPort());

                processDisconnectRequired(false);
            }
            return;
        }

        // This side only sends activations, so receiving one ends the connection.
        if (NEW_ACTIVATION.equalsIgnoreCase(command)) {
            logger.error("{}|Unexpected activation received", getPort());

            processDisconnectRequired(true);
            return;
        }

        // Any other command falls through and is ignored.
        if (NEW_ACTIVATION_RESPONSE.equalsIgnoreCase(command)) {
            satisfyExpectation(NEW_ACTIVATION_RESPONSE);
            return;
        }
    }

    /**
     * The write itself runs on the writer task. Any timeout starts when the line is about to be
     * written, not when it is queued.
     */
    protected void send(long timeoutMillis, TimeoutExpectation expectation, String messageText) {
        writeQueue.offer(() -> {
            try {
                logger.info("{}|Sending message: {}", getPort(), messageText);

                // Prepare the timeout if necessary
                if (timeoutMillis > 0 && expectation != null) {
                    expectation.submit(timeoutMillis);
                }

                // Flushing pushes the line to the socket at once instead of leaving it buffered.
                PrintStream ps = new PrintStream(socket.getOutput());
                ps.println(messageText);
                ps.flush();

                // An expectation with a timeout waits for its reply; any other is satisfied once
                // the line is written
                if (expectation != null && timeoutMillis <= 0) {
                    expectation.notifySatisfied();
                }
            } catch (Throwable e) {
                logger.error(getPort() + "|Error writing message: " + messageText, e);

                // Write failures shut the connection down whatever the processErrors flag says.
                processDisconnectRequired(true);
            }
        });
    }

    private void writeMessages() {
        try {
            while (socket.isConnected()) {
                // take() blocks until a task arrives, which is why shutdown queues a final task.
                Runnable next = writeQueue.take();
                if (next != null) {
                    next.run();
                }
            }
        } catch (Throwable e) {
            if (shouldProcessErrors()) {
                logger.error(getPort() + "|Error processing write queue", e);

                processDisconnectRequired(true);
            }
        }
    }

    /**
     * Token 0 is the command and is skipped. For example, "NEW_ACTIVATION 2.1 a+b" yields ["2.1",
     * "a b"], since URL decoding turns + back into a space.
     */
    protected List<String> tokensToParameters(String[] messageTokens) {
        List<String> args = new ArrayList<>();
        try {
            for (int i = 1; i < messageTokens.length; i++) {
                String token = messageTokens[i].trim();
                if (token.length() > 0) {
                    args.add(URLDecoder.decode(token, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(getPort() + "|Error decoding parameters", e);
        }
        return args;
    }

    protected String parametersToString(String command, String... parameters) {
        // A null or empty parameter array produces a line with the command alone.
        List<String> list = (parameters == null || parameters.length <= 0) ?
                Collections.emptyList() : Arrays.asList(parameters);
        return parametersToString(command, list);
    }

    /**
     * Encoding keeps each parameter free of spaces, so the receiver's split gives exactly one
     * token per parameter. For example, command X with ["a b", "c"] becomes "X a+b c".
     */
    protected String parametersToString(String command, List<String> parameters) {
        try {
            StringBuilder message = new StringBuilder(command);
            for (String arg : parameters) {
                message.append(' ').append(URLEncoder.encode(arg, "UTF-8"));
            }
            return message.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(getPort() + "|Error encoding parameters", e);
        }
    }

    private boolean shouldProcessErrors() {
        return processErrors;
    }

    private void processDisconnectRequired(boolean error) {
        shutdown();
    }

    /**
     * Keyed by the expected reply command. A second expectation for the same key replaces the
     * first in the map; the replacement is logged, and only the new one can then be satisfied by a
     * reply.
     */
    private TimeoutExpectation createExpectation(String key) {
        TimeoutExpectation expectation = socket.createExpectation(key, false);
        TimeoutExpectation existing = null;
        synchronized (expectationMap) {
            existing = expectationMap.put(key, expectation);
        }
        if (existing != null) {
            logger.error("an unsatisfied expectation already exists for {}", key);
        }
        return expectation;
    }

    /**
     * Removing the entry before notifying means each reply satisfies at most one expectation, and
     * a reply with nothing waiting is ignored. The notification runs outside the lock.
     */
    private void satisfyExpectation(String key) {
        TimeoutExpectation expectation = null;
        synchronized (expectationMap) {
            expectation = expectationMap.remove(key);
        }
        if (expectation != null) {
            expectation.notifySatisfied();
        }
    }
}
