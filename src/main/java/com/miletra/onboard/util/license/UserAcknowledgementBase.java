/*
 * Builds and shows the acknowledgement window: a bold header, a scrollable wrapped text, and
 * either Accept/Reject buttons or a single OK button. displayToUser assembles the components and
 * wires the button and window listeners that complete the shared Response. It then hands the panel
 * to displayFrame, which opens an always-on-top frame. When acceptance is required, Accept stays
 * disabled until the text is scrolled to the bottom, and closing the window counts as rejection;
 * otherwise closing counts as acceptance. Subclasses supply the header and text. A non-null click
 * URL is substituted into the text and opened in the browser when the text is clicked.
 */
package com.miletra.onboard.util.license;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Base user acknowledgment implementation.
 */
public abstract class UserAcknowledgementBase extends UserAcknowledgement {

    private final String title;
    private final String clickUrl;
    private final boolean requiresAcceptance;

    public UserAcknowledgementBase(String key, String title, String clickUrl, boolean requiresAcceptance) {
        super(key);
        this.title = title;
        this.clickUrl = clickUrl;
        this.requiresAcceptance = requiresAcceptance;
    }

    /**
     * Retrieve the header.
     *
     * @return header.
     */
    protected abstract String getHeader();

    /**
     * Retrieve the text.
     *
     * @return text.
     */
    protected abstract String getText();

    @Override
    protected void displayToUser(UserAcknowledgement.Response response) {
        final String header = getHeader();
        String text = getText();
        // The button listeners need the frame, which exists only after displayFrame returns. The
        // reference is filled before any click is handled, because both run on the event thread.
        final AtomicReference<JFrame> frameRef = new AtomicReference<>();

        Runnable onOpen = null;
        Runnable onClose = null;

        // Styled to look like a bold label while still wrapping long headers.
        final JTextArea headerArea = new JTextArea();
        headerArea.setLineWrap(true);
        headerArea.setWrapStyleWord(true);
        headerArea.setEditable(false);
        headerArea.setText(header);
        headerArea.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        headerArea.setOpaque(false);
        headerArea.setFocusable(false);
        headerArea.setFont(headerArea.getFont().deriveFont(Font.BOLD));

        final JTextArea textArea = new JTextArea();
        final JScrollPane scrollPane = new JScrollPane(textArea);
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        // Every {url} placeholder is replaced. A press anywhere in the text area opens the link,
        // not only a press on the substituted URL.
        if (clickUrl != null) {
            text = text.replace("{url}", clickUrl);
            textArea.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    openUrl();
                }
            });
        }

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setText(text);

        if (requiresAcceptance) {
            final JButton acceptButton = new JButton("Accept");
            final JButton rejectButton = new JButton("Reject");

            buttonPanel.add(acceptButton);
            buttonPanel.add(rejectButton);

            // This listener only enables, never disables: once the bottom is reached, Accept stays
            // available even if the user scrolls back up.
            scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
                if (isScrolledToEnd(scrollPane)) {
                    acceptButton.setEnabled(true);
                }
            });

            acceptButton.setEnabled(false);
            acceptButton.addActionListener(e -> {
                response.accept();
                frameRef.get().setVisible(false);
                frameRef.get().dispose();
            });

            rejectButton.setEnabled(true);
            rejectButton.addActionListener(e -> {
                response.reject();
                frameRef.get().setVisible(false);
                frameRef.get().dispose();
            });

            // Text short enough to fit without scrolling may never fire an adjustment, so the
            // check is repeated once the window opens.
            onOpen = () -> acceptButton.setEnabled(isScrolledToEnd(scrollPane));
            // windowClosed also fires after a button's dispose, but by then the response is
            // already set. Only closing the window some other way reaches the reject.
            onClose = () -> {
                if (!response.isSet()) {
                    response.reject();
                }
            };

        } else {
            final JButton acceptButton = new JButton("OK");

            buttonPanel.add(acceptButton);
            acceptButton.addActionListener(e -> {
                response.accept();
                frameRef.get().setVisible(false);
                frameRef.get().dispose();
            });

            onOpen = () -> acceptButton.setEnabled(true);
            // Without required acceptance, dismissing the window counts as acceptance.
            onClose = () -> {
                if (!response.isSet()) {
                    response.accept();
                }
            };
        }

        final JPanel contentPanel = new JPanel(new BorderLayout(0, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contentPanel.add(headerArea, BorderLayout.NORTH);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        frameRef.set(displayFrame(contentPanel, onOpen, onClose));
    }

    /**
     * Display frame of given content with given actions.
     *
     * @param content content panel.
     * @param onOpen action on frame open.
     * @param onClose action on frame close.
     * @return frame.
     */
    private JFrame displayFrame(JPanel content, Runnable onOpen, Runnable onClose) {
        JFrame frame = new JFrame(title);

        frame.setContentPane(content);
        // Disposing on close is what delivers windowClosed, and so runs onClose.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        if (onOpen != null || onClose != null) {
            frame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowOpened(WindowEvent e) {
                    if (onOpen != null) {
                        onOpen.run();
                    }
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    if (onClose != null) {
                        onClose.run();
                    }
                }
            });
        }

        // Golden-ratio proportions: 700 / 1.618 is about 432.6, which rounds to a height of 433.
        final float ratio = (float)1.618;
        final int width = 700;
        final int height = Math.round(width / ratio);

        frame.setSize(new Dimension(width, height));
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);
        frame.toFront();

        return frame;
    }

    /**
     * Is the scroll bar at the end.
     *
     * @param scrollPane scrollpane.
     * @return true or false.
     */
    private boolean isScrolledToEnd(JScrollPane scrollPane){
        final BoundedRangeModel model = scrollPane.getVerticalScrollBar().getModel();
        // Compares the bottom edge of the visible region with the maximum. For example, value 300
        // plus extent 200 against maximum 500 gives 500 >= 500, so the end counts as reached.
        final int scroll = model.getValue() + model.getExtent();
        final int maximum = model.getMaximum();

        return scroll >= maximum;
    }

    /**
     * Open browser to given url.
     */
    private void openUrl() {
        if (Desktop.isDesktopSupported()) {
            // Any failure, including a malformed URL, is logged and otherwise ignored, so the
            // dialog stays usable.
            try {
                Desktop.getDesktop().browse(new URL(clickUrl).toURI());
            } catch (Throwable error) {
                logger.error("Exception opening browser: " + clickUrl, error);
            }
        } else {
            logger.error("Unable to launch browser: " + clickUrl);
        }
    }

}
