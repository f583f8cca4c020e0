/*
 * Builds a scrollable settings view that lists each cached application version as a row with its
 * icon, name, version, last-use time, log links and a delete button, plus a button that deletes
 * them all. Nothing shows until loadValues is called with an environment. It clears and rebuilds
 * the rows from the cache's application list and binds the delete-all button to that environment.
 * Deleting one version removes only its row. Deleting all goes through the cache for every version
 * and then calls loadValues to rebuild from what remains. Row icons pass through loadIcon and are
 * then scaled to 48 by 48.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.cache.AppResourceFileMap;
import com.miletra.onboard.core.cache.ApplicationList;
import com.miletra.onboard.core.cache.LauncherResourceCache;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.imaging.formats.ico.IcoImageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSettingsPanel extends JPanel {
    private static final LanguageManager lm = LanguageManager.getInstance();
    private static final Logger logger = LoggerFactory.getLogger("AppSettingsPanel");
    /**
     * One shared formatter renders every last-use time, month first, then day, year and 24-hour
     * time.
     */
    private static final DateFormat TS_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    private JPanel appListPanel;
    private JButton deleteAllButton;

    public AppSettingsPanel() {
        createGui();
    }

    private void createGui() {
        setBorder(new EmptyBorder(5,5,5,5));
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(320, 320));

        // One column with as many rows as there are versions. It sits NORTH in innerPanel so rows
        // keep their preferred 64-pixel height instead of stretching to fill the scroll viewport.
        appListPanel = new JPanel(new GridLayout(0, 1));
        JPanel innerPanel = new JPanel(new BorderLayout());
        innerPanel.add(appListPanel, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(innerPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // The button gets no action until loadValues sets one, so before the first load it has no
        // label and does nothing.
        deleteAllButton = new JButton();
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        controlPanel.add(deleteAllButton);

        add(scrollPane, BorderLayout.CENTER);
        add(controlPanel, BorderLayout.SOUTH);

    }

    /**
     * Ids are sorted as strings, and so are the versions within each id, so version 10 sorts
     * before 9. An exception from the cache stops adding rows and keeps the ones already added.
     * The delete-all action is then not rebound, the error is logged, and the panel is still
     * revalidated.
     */
    public void loadValues(LauncherEnvironment env) {
        appListPanel.removeAll();
        try {
            LauncherResourceCache cache = env.getCache();
            AppDirectories directories = env.getDirectories();
            ApplicationList appList = cache.getApplicationList();
            List<String> appIdList = new ArrayList<>(appList.getApplicationIds());
            Collections.sort(appIdList);
            for(String appId: appIdList) {
                // These two ids are skipped here and in processDeleteAll, so they never get a row
                // and are never removed by delete all.
                if("iws".equals(appId) || ".DS_Store".equals(appId)) continue;
                List<String> versionList = new ArrayList<>(appList.getApplicationVersions(appId));
                Collections.sort(versionList);
                for(String version: versionList) {
                    AppResourceFileMap fileMap  = appList.getAppVersionFiles(appId, version);
                    AppEntry entry = new AppEntry(appId, version, fileMap);
                    appListPanel.add(createAppPanel(entry, directories, cache));
                }
            }
            // setAction replaces any earlier action, so repeated loads do not stack handlers. The
            // action holds this env for the later deletion and reload.
            deleteAllButton.setAction(new AbstractAction(lm.getMessage("settings.apps.delete.all")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    processDeleteAll(env);
                }
            });
        } catch (Exception e) {
            logger.error("Error reading apps", e);
        }
        // rows removed above stay on screen until the panel is laid out and painted again
        appListPanel.revalidate();
        appListPanel.repaint();
    }

    /**
     * A row has a 64-pixel icon column on the west, three stacked info lines in the centre and a
     * 64-pixel delete column on the east. A failing icon file or delete image is logged and leaves
     * that column empty, and the row is still built. Other failures reach loadValues.
     */
    private JPanel createAppPanel(final AppEntry entry, AppDirectories directories, LauncherResourceCache cache) throws Exception {
        JPanel appPanel = new JPanel(new BorderLayout());
        appPanel.setPreferredSize(new Dimension(320, 64));
        appPanel.setBorder(new MatteBorder(0,0,2,0, new Color(0xc0c0c0)));

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setPreferredSize(new Dimension(64, 64));
        appPanel.add(leftPanel, BorderLayout.WEST);

        String iconPath = entry.fileMap.getIconPath();
        if(iconPath != null) {
            try {
                File iconFile = new File(iconPath);
                BufferedImage image = loadIcon(iconFile);
                leftPanel.add(new JLabel(new ImageIcon(scale(image, 48, 48))), BorderLayout.CENTER);
            } catch (Exception e) {
                logger.error("Error loading image", e);
            }
        }
        long lastUsed = entry.fileMap.getLastUsed();
        // The value -1 means never used and shows as N/A. Any other value is read as milliseconds
        // since the epoch.
        String ts = lastUsed == -1 ? "N/A" : TS_FORMAT.format(new Date(lastUsed));
        JPanel appInfoPanel = new JPanel(new GridLayout(0,1));
        appPanel.add(appInfoPanel, BorderLayout.CENTER);

        JPanel appNamePanel = new JPanel(new BorderLayout(5, 0));
        JLabel appNameLabel = new JLabel(entry.appName);
        Font labelFont = appNameLabel.getFont();
        appNameLabel.setFont(labelFont.deriveFont(14f));
        appNameLabel.setVerticalAlignment(JLabel.BOTTOM);
        appNamePanel.add(appNameLabel, BorderLayout.CENTER);
        JLabel versionLabel = new JLabel(entry.version);
        versionLabel.setVerticalAlignment(JLabel.BOTTOM);
        appNamePanel.add(versionLabel, BorderLayout.EAST);
        appInfoPanel.add(appNamePanel);

        JLabel usageLabel = new JLabel(lm.getMessage("settings.apps.lastusage", ts));
        usageLabel.setVerticalAlignment(JLabel.BOTTOM);
        usageLabel.setFont(labelFont.deriveFont(11f));
        appInfoPanel.add(usageLabel);

        // Make a font that has an underline.
        Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
        fontAttributes.put (TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        Font underlineFont = labelFont.deriveFont(fontAttributes);

        JPanel linksPanel = new JPanel(new BorderLayout());
        appInfoPanel.add(linksPanel);

        JPanel linksInnerPanel = new JPanel(new BorderLayout(10,0));
        linksPanel.add(linksInnerPanel, BorderLayout.WEST);

        final File logsDirectory = directories.getAppLogsDirectory(entry.appId, entry.version);
        // Existence is checked once, when the row is built. Without logs, both links are gray and
        // get no listeners, so clicking them does nothing until the list is reloaded.
        boolean logsExist = logsDirectory.exists();

        Color linksColor = logsExist ? Color.BLUE : Color.GRAY;

        final JLabel showLogsLabel = new JLabel(lm.getMessage("settings.apps.showlogs"));
        showLogsLabel.setFont(underlineFont);
        showLogsLabel.setForeground(linksColor);
        showLogsLabel.setHorizontalAlignment(JLabel.LEFT);
        linksInnerPanel.add(showLogsLabel, BorderLayout.WEST);
        final JLabel deleteLogsLabel = new JLabel(lm.getMessage("settings.apps.deletelogs"));
        deleteLogsLabel.setFont(underlineFont);
        deleteLogsLabel.setForeground(linksColor);
        deleteLogsLabel.setHorizontalAlignment(JLabel.LEFT);
        linksInnerPanel.add(deleteLogsLabel, BorderLayout.CENTER);

        if(logsExist) {
            showLogsLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // This is checked again on click, since the directory may have gone since
                        // the row was built.
                        if(logsDirectory.exists()) {
                            Desktop.getDesktop().open(logsDirectory);
                        }
                    } catch (IOException ioex) {
                        logger.error("Error openning logs directory", ioex);
                    }
                }
            });
            deleteLogsLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        if(logsDirectory.exists()) {
                            cache.deleteLogs(entry.appId, entry.version);
                        }
                        // Both links turn gray even if the directory was already gone. Their
                        // listeners stay attached, and the exists checks make later clicks do
                        // nothing.
                        showLogsLabel.setForeground(Color.GRAY);
                        deleteLogsLabel.setForeground(Color.GRAY);
                    } catch (Exception ex) {
                        logger.error("Error openning logs directory", ex);
                    }
                }
            });
        }

        // Add Delete icon.
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setPreferredSize(new Dimension(64, 64));
        rightPanel.setBorder(new EmptyBorder(8,8,8,8));
        appPanel.add(rightPanel, BorderLayout.EAST);

        try {
            // The recycle image is read from the classpath again for every row.
            BufferedImage recycleIcon = ImageIO.read(AppSettingsPanel.class.getResource("/recycle-icon-32.png"));
            JButton deleteButton = new JButton(new ImageIcon(recycleIcon));
            deleteButton.setSize(48, 48);
            deleteButton.setToolTipText(lm.getMessage("settings.apps.deleteapp"));
            rightPanel.add(deleteButton, BorderLayout.CENTER);
            // The lambda captures this row's panel so processDeleteApp removes exactly that row.
            deleteButton.addActionListener(event -> processDeleteApp(entry, cache, appPanel));
        } catch (Exception e) {
            logger.error("Error loading image", e);
        }

        return appPanel;
    }

    /**
     * On Yes, logs are deleted before resources. If either call throws, the row stays, and the
     * error is logged and shown in a dialog.
     */
    private void processDeleteApp(AppEntry entry, LauncherResourceCache cache, JPanel appPanel) {
        int dialogResult = JOptionPane.showConfirmDialog(
                this,
                lm.getMessage("settings.apps.deleteconfirm", entry.appName, entry.version),
                lm.getMessage("settings.apps.deleteapp"),
                JOptionPane.YES_NO_OPTION);
        if(dialogResult == JOptionPane.YES_OPTION) {
            try {
                cache.deleteLogs(entry.appId, entry.version);
                cache.deleteResources(entry.appId, entry.version);
                // Only this row is removed. The rest of the list is not reloaded.
                appListPanel.remove(appPanel);
                appListPanel.revalidate();
                appListPanel.repaint();
            } catch (Exception ex) {
                logger.error("Error removing application", ex);
                JOptionPane.showMessageDialog(this, ex.toString(), lm.getMessage("launcher.error.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The application list is read before the dialog, and ids are walked in cache order, unsorted.
     * A failure on one version shows its own dialog and the loop moves on, so several failures
     * mean several dialogs. loadValues then rebuilds the rows from whatever is left.
     */
    private void processDeleteAll(LauncherEnvironment env) {
        LauncherResourceCache cache = env.getCache();
        ApplicationList appList = cache.getApplicationList();
        int dialogResult = JOptionPane.showConfirmDialog(
                this,
                lm.getMessage("settings.apps.delete.all.confirm"),
                lm.getMessage("settings.apps.delete.all"),
                JOptionPane.YES_NO_OPTION);
        if(dialogResult == JOptionPane.YES_OPTION) {
            List<String> appIdList = new ArrayList<>(appList.getApplicationIds());
            for (String appId : appIdList) {
                if ("iws".equals(appId) || ".DS_Store".equals(appId)) continue;
                List<String> versionList = new ArrayList<>(appList.getApplicationVersions(appId));
                for (String version : versionList) {
                    try {
                        cache.deleteLogs(appId, version);
                        cache.deleteResources(appId, version);
                    } catch (Exception ex) {
                        logger.error("Error removing application", ex);
                        JOptionPane.showMessageDialog(this, ex.toString(), lm.getMessage("launcher.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            loadValues(env);
        }
    }

    /**
     * The .ico test ignores case. An .ico holding exactly one image returns it at once. Other .ico
     * files choose one image by width, and any other file goes to ImageIO.
     */
    private BufferedImage loadIcon(File iconFile) throws Exception {

        if(iconFile.getName().toLowerCase().endsWith(".ico")) {
            IcoImageParser imageParser = new IcoImageParser();
            List<BufferedImage> images = imageParser.getAllBufferedImages(iconFile);
            if(images.size() == 1) return images.get(0);
            // Take the smallest image at least 48 wide, or else the widest one.
            int candidateWidth = -1;
            BufferedImage resultImage = null;
            for (BufferedImage image : images) {
                int imageWidth = image.getWidth();
                // For widths 16, 32, 48 and 64, the choice moves to 16, then 32 (wider, both under
                // 48), then 48 (the first one at least 48). 64 is rejected because 48 already
                // suffices and is smaller. Widths 16 and 32 alone end at 32. Once the candidate is
                // at least 48, no narrower image can replace it.
                if ((imageWidth >= 48 && (candidateWidth < 48 || imageWidth <= candidateWidth))
                    || (imageWidth < 48 && imageWidth > candidateWidth)
                ) {
                    resultImage = image;
                    candidateWidth = imageWidth;
                }
            }
            // An .ico that yields no images returns null here.
            return resultImage;
        }
        else {
            return ImageIO.read(iconFile);
        }
    }


    /**
     * Scales to exactly width by height with separate x and y factors, so aspect ratio is not
     * kept. A 96 by 64 image drawn at 48 by 48 uses 0.5 and 0.75. A null image gives null, and an
     * image already at the target size is returned as the same instance.
     */
    public static BufferedImage scale(BufferedImage image, int width, int height) {
        BufferedImage resultImage = null;
        if(image != null) {
            int originalWidth = image.getWidth();
            int originalHeight = image.getHeight();
            if(originalWidth == width && originalHeight == height) {
                resultImage = image;
            }
            else {
                // ARGB keeps transparent icon pixels transparent after drawing.
                resultImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = resultImage.createGraphics();
                double xScale = (double) width / originalWidth;
                double yScale = (double) height / originalHeight;
                AffineTransform at = AffineTransform.getScaleInstance(xScale, yScale);
                g.drawRenderedImage(image, at);
                g.dispose();
            }
        }
        return resultImage;
    }


    /**
     * Holds the data for one row, one app version. appName falls back to the id when the file map
     * has no name, so such rows show the id instead.
     */
    private class AppEntry {
        String appId;
        String version;
        AppResourceFileMap fileMap;
        String appName;

        AppEntry(String appId, String version, AppResourceFileMap fileMap) {
            this.appId = appId;
            this.version = version;
            this.fileMap = fileMap;

            appName = fileMap.getAppName();
            if(appName == null) appName = appId;
        }
    }
}
