/*
 * Guards a Swing text field by checking the full text each edit would produce. Inserts are routed
 * through replace, which builds that text and passes the edit on only when the text is empty or a
 * valid port number.
 */
package com.miletra.onboard.gui.config;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Lets a text field hold only a TCP port (digits, at most 65535) or nothing. Refused input beeps
 * and leaves the field as it was.
 */
public class PortDocumentFilter extends DocumentFilter {

    private static final int MAX_PORT = 65535;

    private final JTextField field;

    public PortDocumentFilter(JTextField field) {
        this.field = field;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        replace(fb, offset, 0, string, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        String current = fb.getDocument().getText(0, fb.getDocument().getLength());
        String insert = (text == null) ? "" : text;
        // E.g. the field holds "655", and inserting "36" at offset 3 with length 0 gives "65536",
        // which is above 65535 and is refused.
        String result = current.substring(0, offset) + insert + current.substring(offset + length);
        if (isPort(result)) {
            fb.replace(offset, length, insert, attrs);
        } else {
            UIManager.getLookAndFeel().provideErrorFeedback(field);
        }
    }

    private boolean isPort(String text) {
        if (text.isEmpty()) {
            return true;
        }
        // The length test keeps parseInt from overflowing on long digit strings. The digit test
        // keeps out signs such as "+80", which parseInt would accept.
        if (text.length() > 5 || !text.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return false;
        }
        return Integer.parseInt(text) <= MAX_PORT;
    }
}
