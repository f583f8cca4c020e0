/*
 * Builds an undecorated splash window the exact size of the splash image and lays a progress bar,
 * a progress-message label and a title label over the image at absolute positions. Label color,
 * bounds, font sizes and title alignment come from attributes of the descriptor's splash-screen
 * resource. Each one falls back to a default when it is missing or malformed; the defaults are
 * worked out from the image size or from the bounds placed just before. After construction,
 * callers drive the window only through update, which moves the bar and replaces the message text.
 */
package com.miletra.onboard.gui;

import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.util.StringToColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.imaging.formats.ico.IcoImageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherSplashScreen extends LauncherProgressFrame {
    private static final Logger logger = LoggerFactory.getLogger("LauncherSplashScreen");

    private static final LanguageManager lm = LanguageManager.getInstance();
    private JLabel progressLabel;
    private JLabel titleLabel;
    private JProgressBar progressBar;

    public LauncherSplashScreen(AppDescriptor desc, File splashImageFile, File iconFile) throws IOException {
        super(lm.getMessage("launcher.progress.windowtitle", desc.getName(), desc.getVersion()));
        setUndecorated(true);

        JPanel containerPanel = new JPanel();
        // With a null layout nothing is positioned automatically, so every child added below is
        // given explicit bounds or it stays at zero size.
        containerPanel.setLayout(null);
        add(containerPanel);

        // A read failure throws IOException, which propagates out of the constructor so no
        // half-built window is returned.
        BufferedImage splashImage = ImageIO.read(splashImageFile);
        JLabel imageLabel = new JLabel();
        imageLabel.setIcon(new ImageIcon(splashImage));
        containerPanel.add(imageLabel);

        // This image size is the single source for the window size and for all default bounds
        // below.
        Dimension size = new Dimension(splashImage.getWidth(), splashImage.getHeight());
        imageLabel.setSize(size);
        imageLabel.setPreferredSize(size);
        containerPanel.setSize(size);
        setIcon(iconFile);

        AppResource splashScreenRes = desc.getSplashScreen();
        Color labelColor = StringToColor.convert(splashScreenRes.getAttribute("label-color"), Color.BLACK);

        // A 0..1000 range gives update per-mille resolution for its 0..1 fraction.
        progressBar = new JProgressBar(0, 1000);
        progressBar.setValue(0);
        containerPanel.add(progressBar);

        // Default sits 8px in from each side and 20px above the bottom edge, e.g. a 400x300 image
        // gives (8, 280, 384, 12).
        Rectangle pbBounds = parseBounds(splashScreenRes.getAttribute("progress-bar-bounds"),
                8, size.height - 20, size.width - 16, 12);
        progressBar.setBounds(pbBounds);

        progressLabel = new JLabel(lm.getMessage("launcher.progress.initializing"));
        progressLabel.setHorizontalAlignment(SwingUtilities.LEFT);
        progressLabel.setVerticalAlignment(SwingUtilities.BOTTOM);
        progressLabel.setForeground(labelColor);
        containerPanel.add(progressLabel);

        // Default is 2px inset from the bar and 16px above it; with the bar at (8, 280, 384, 12)
        // this gives (10, 264, 380, 12).
        Rectangle progressLabelBounds = parseBounds(splashScreenRes.getAttribute("progress-label-bounds"),
                pbBounds.x + 2, pbBounds.y - 16, pbBounds.width - 4, 12);
        progressLabel.setBounds(progressLabelBounds);
        progressLabel.setFont(new Font("Arial", Font.PLAIN,
                parseInt(splashScreenRes.getAttribute("progress-label-font-size"), 11)));

        titleLabel = new JLabel(desc.getName() + " (" + desc.getVersion() + ")");
        titleLabel.setVerticalAlignment(SwingUtilities.BOTTOM);
        titleLabel.setForeground(labelColor);
        containerPanel.add(titleLabel);
        // By default the title shares the progress label's rectangle and is kept apart only by
        // alignment: the message is left-aligned, the title right-aligned.
        Rectangle titleLabelBounds = parseBounds(splashScreenRes.getAttribute("title-label-bounds"), progressLabelBounds);
        titleLabel.setBounds(titleLabelBounds);
        titleLabel.setHorizontalAlignment(parseAlignement(splashScreenRes.getAttribute("title-label-alignment"), SwingUtilities.RIGHT));
        titleLabel.setFont(new Font("Arial", Font.PLAIN,
                parseInt(splashScreenRes.getAttribute("title-label-font-size"), 11)));

        // Lower z-order indexes paint on top, so the image at index 3 is the background and both
        // labels draw over the bar.
        containerPanel.setComponentZOrder(progressLabel, 0);
        containerPanel.setComponentZOrder(titleLabel, 1);
        containerPanel.setComponentZOrder(progressBar, 2);
        containerPanel.setComponentZOrder(imageLabel, 3);

        setSize(size);
    }

    @Override
    public void update(float fraction, String message) {
        // The fraction is scaled to the bar's 0..1000 range, e.g. 0.4567 becomes 457.
        progressBar.setValue(Math.round(fraction * 1000.0F));
        progressLabel.setText(message);
    }

    /**
     * A non-null file ending in .ico (any case) is parsed for all embedded images; other files go
     * through ImageIO. On a null file or any exception, the code falls through to setDefaultIcon.
     */
    private void setIcon(File iconFile) {
        if (iconFile != null) {
            try {
                if (iconFile.getName().toLowerCase().endsWith(".ico")) {
                    final IcoImageParser imageParser = new IcoImageParser();
                    final List<BufferedImage> images = imageParser.getAllBufferedImages(iconFile);

                    // A single embedded image is set directly, skipping the sorting below.
                    if (images.size() == 1) {
                        setIconImage(images.get(0));
                        return;
                    }

                    // The TreeMap keyed by width orders images from smallest to largest and keeps
                    // one per width: for widths 16, 32, 32, 48 it keeps three images, the later
                    // 32px one winning.
                    final Map<Integer, BufferedImage> imageMap = new TreeMap<>();

                    for (BufferedImage image : images) {
                        imageMap.put(image.getWidth(), image);
                    }

                    setWindowIcon(new ArrayList<>(imageMap.values()));
                } else {
                    BufferedImage image = ImageIO.read(iconFile);
                    setWindowIcon(image);
                }
                // Returning here skips the default icon once a custom icon has been set without
                // error.
                return;
            } catch (Exception e) {
                logger.error("Error loading launcher icon", e);
            }
        }
        setDefaultIcon();
    }

    private Rectangle parseBounds(String bounds, Rectangle r) {
        return parseBounds(bounds, r.x, r.y, r.width, r.height);
    }

    /**
     * Accepts "x, y, w, h", optionally wrapped in parentheses, e.g. "(10, 20, 100, 12)". A token
     * count other than four or a non-integer token is logged, and the rectangle built from the
     * given defaults is returned instead.
     */
    private Rectangle parseBounds(String bounds, int x, int y, int w, int h) {
        Rectangle boundsRect = null;

        if (bounds != null) {
            try {
                bounds = bounds.trim();
                if (bounds.startsWith("(") && bounds.endsWith(")")) {
                    bounds = bounds.substring(1, bounds.length() - 1);
                }

                String[] tokens = bounds.split(",");
                if (tokens.length != 4) {
                    logger.error("invalid bounds {}, using default ({}, {}, {}, {})", bounds, x, y, w, h);
                } else {
                    boundsRect = new Rectangle(
                            Integer.parseInt(tokens[0].trim()),
                            Integer.parseInt(tokens[1].trim()),
                            Integer.parseInt(tokens[2].trim()),
                            Integer.parseInt(tokens[3].trim())
                    );
                }
            } catch (Exception e) {
                logger.error("invalid bounds {}, using default ({}, {}, {}, {})", bounds, x, y, w, h);
            }
        }

        if (boundsRect == null) {
            boundsRect = new Rectangle(x, y, w, h);
        }

        return boundsRect;
    }

    /**
     * Matches left, center or right ignoring case; null or any other text returns the given
     * default.
     */
    private int parseAlignement(String s, int defaultAlignement) {
        if (s != null) {
            switch (s.toLowerCase()) {
                default:
                    break;

                case "left":
                    return SwingUtilities.LEFT;

                case "center":
                    return SwingUtilities.CENTER;

                case "right":
                    return SwingUtilities.RIGHT;
            }
        }
        return defaultAlignement;
    }

    /**
     * Surrounding whitespace is trimmed, so " 14 " yields 14, while "14px" or null yields the
     * default.
     */
    private int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
