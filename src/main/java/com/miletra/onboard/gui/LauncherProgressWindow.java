package com.miletra.onboard.gui;

import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.apache.commons.imaging.formats.ico.IcoImageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress Window class
 * 
*/
public class LauncherProgressWindow extends LauncherProgressFrame {
	
	/** Log instance. */
	private static final transient Logger logger = LoggerFactory.getLogger("LauncherProgressWindow");

	/** i18n message provider. */
	private static final LanguageManager lm = LanguageManager.getInstance();

    /** Preffered size of main icon for progress window. */
    private static final int PREFFERED_ICON_SIZE = 48;

	/** JLabel to show message. */
	private JLabel progressLabel;
	
	/** The progress bar. */
	private JProgressBar progressBar;

	/**
	 * Constructs progress window object. 
	 *
     * @param desc App descriptor with all the information about the application
	 * @param iconFile App Icon file
	 */
	public LauncherProgressWindow(final AppDescriptor desc, final File iconFile) {
		// The title is the "launcher.progress.windowtitle" message filled with the app name and
		// version.
		super(lm.getMessage("launcher.progress.windowtitle",desc.getName(),desc.getVersion()));
		
		setResizable(false);
		
		// create a container panel to wrap everything
		JPanel containerPanel = new JPanel();
		containerPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		setLayout(new BorderLayout());
		add(containerPanel, BorderLayout.CENTER);
		containerPanel.setLayout(new BorderLayout(10, 10));

		// setIcon sets the frame icon and also returns the image for the label. No label is added
		// when it returns null.
		BufferedImage icon = setIcon(iconFile);		
		if(icon != null) {
			// create a icon
            if (icon.getHeight(null) != PREFFERED_ICON_SIZE) {
            	// The icon is scaled to 48 pixels high, keeping the aspect ratio with integer
            	// division. For example, 64x32 becomes 96x48.
            	int newWidth = (PREFFERED_ICON_SIZE * icon.getWidth(null)) / icon.getHeight(null);
            	icon = resizeImage(icon, newWidth, PREFFERED_ICON_SIZE);
            }
			JLabel iconLabel = new JLabel(new ImageIcon(icon));
			iconLabel.setVerticalAlignment(SwingConstants.BOTTOM);
			containerPanel.add(iconLabel, BorderLayout.WEST);
		}
		
		// create progress message
		progressLabel = new JLabel(lm.getMessage("launcher.progress.initializing"));
		progressLabel.setHorizontalAlignment(SwingConstants.LEFT);
		progressLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		containerPanel.add(progressLabel, BorderLayout.CENTER);
		
		// create progress bar
		progressBar = new JProgressBar(0, 1000);
		progressBar.setValue(0);
		containerPanel.add(progressBar, BorderLayout.SOUTH);
		
		//Sets the size of the frame
		setSize(400, 120);
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Updates content for progress window. 
	 *
	 * @param fraction fraction of progress in range 0-1
	 * @param msg text message to update
	 */
	public void update(final float fraction, final String msg) {
		progressBar.setValue(Math.round(1000f * fraction));
		progressLabel.setText(msg);
	}
	
	/**
	 * Prepares and sets icon for the frame from proper file and returns loaded icon image.
	 * If icon image loading is failed (or failed for all tested files of non-existing at all) loads default icon.
	 *
	 * @param iconFile File of the image
	 */
	private BufferedImage setIcon(final File iconFile) {
		if (iconFile != null) {
			try {
				if(iconFile.getName().toLowerCase().endsWith(".ico")) {
					IcoImageParser imgScanner = new IcoImageParser();
					List<BufferedImage> images = imgScanner.getAllBufferedImages(iconFile);
					// A single-image .ico is used as is, with no size selection.
					if(images.size() == 1) {
                		// only one image - set the image for the window icon (icon will be chosen by the OS as necessary)
                		BufferedImage image = images.get(0);
						setIconImage(image);
						return image;
					} else {
						// multiple images - set the images for the window icon (the frame will choose the best size to use)
						BufferedImage resultImage = null;
						int resultImageWidth = 0;
	                	// The TreeMap sorts the images by width and keeps only the last image for
	                	// each width.
	                	Map<Integer, BufferedImage> imageMap = new TreeMap<>();
						for (BufferedImage image : images) {
							imageMap.put(image.getWidth(), image);							
							int width = image.getWidth();
							// Preffered size of main icon for progress window
							if (resultImage == null /* first found */ || 
							    (width <= resultImageWidth && width >= PREFFERED_ICON_SIZE) || // go down towards preferred size
							    (resultImageWidth < PREFFERED_ICON_SIZE && width >= resultImageWidth) /* fix low value */) 
							{
								resultImage = image;
								resultImageWidth = width;
							}
						}
						setWindowIcon(new ArrayList<BufferedImage>(imageMap.values()));
						return resultImage;
					}
				} else {
					// ImageIO.read returns null when no registered reader fits the file, which
					// leaves no icon label.
					BufferedImage image = ImageIO.read(iconFile);
					setWindowIcon(image);
					return image;
				}
			} catch (Exception e) {
				logger.error("Error loading launcher icon", e);
			}
		}
		
		// set default icons
		setDefaultIcon();
		return getDefaultIconImage();
	}
	
	/**
	 * Resize image to desired size
	 * @param img The image to resize
	 * @param newW New width
	 * @param newH New height
	 * @return result image
	 */
	public static BufferedImage resizeImage(final BufferedImage img, final int newW, final int newH) { 
	    int w = img.getWidth();  
	    int h = img.getHeight();  
	    // a custom image type can't be created, so such images are drawn into ARGB
	    int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
	    BufferedImage dimg = new BufferedImage(newW, newH, type);  
	    Graphics2D g = dimg.createGraphics();  
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    // The whole source is stretched into the whole target with bilinear interpolation. The
	    // aspect ratio is the caller's job.
	    g.drawImage(img, 0, 0, newW, newH, 0, 0, w, h, null);  
	    g.dispose();  
	    return dimg;  
	}
}
