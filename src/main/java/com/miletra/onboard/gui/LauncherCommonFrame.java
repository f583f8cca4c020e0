package com.miletra.onboard.gui;

import com.miletra.onboard.common.OperatingSystem;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.apache.commons.imaging.formats.ico.IcoImageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class is common for all launcher frames.
 * 
*/
public abstract class LauncherCommonFrame extends JFrame {

	/** Log instance. */
    private static final transient Logger logger = LoggerFactory.getLogger("LauncherCommonFrame");

    /** Default icons. */
    private static List<BufferedImage> defaultIconImages;
    
    /** Default icon image. */
    private static BufferedImage defaultIconImage;
    
    /** Default icon image (large form). */
    private static BufferedImage defaultIconLarge;
    
    /** Default icon image size. */
    private static final int DEFAULT_IMAGE_SIZE = 48;
    
    /** Operating System  utility. */
    private static OperatingSystem OPERATING_SYSTEM = OperatingSystem.newInstance();

    /** Constructs new object of type LauncherCommonFrame
     * @param title Title of the frame
     */
    public LauncherCommonFrame(String title) 
    {
    	super(title);
    }

    /**
     * Returns the default icon image, loading the default icons if necessary.
     *
     * @return the default icon image
     */
    public BufferedImage getDefaultIconImage() {
		// Loading happens on first use and is shared by all frames through static fields.
		if (defaultIconImage == null) {
			loadIconImages();
		}
		return defaultIconImage;
    }
    
    /**
     * Helper method to load default icon images from resources
     * (when custom icon is not set)
     */
	private static synchronized void loadIconImages() {
		// Only the first successful call loads. A non-null list marks the work as done.
		if(defaultIconImages == null) {
			try {
	    		ByteArrayOutputStream	baos	= new ByteArrayOutputStream();
	    		InputStream				is		= LauncherCommonFrame.class.getResource("/ice.ico").openStream();
	    		byte[]					buff	= new byte[4096];
	    		int						len;
	    		
	    		// The whole .ico is buffered in memory, because the parser is given a byte array.
	    		while((len = is.read(buff)) != -1) {
	    			baos.write(buff, 0, len);
	    		}
	    		is.close();
	    		defaultIconImages = new IcoImageParser().getAllBufferedImages(baos.toByteArray());
				defaultIconLarge = ImageIO.read(LauncherCommonFrame.class.getResource("/ice.png"));
				// The PNG is appended to the .ico images, so a large size is also offered.
				defaultIconImages.add(defaultIconLarge);
		
				// The first image exactly 48 pixels wide becomes the default. If none is 48 wide,
				// the default stays null.
				for (BufferedImage image : defaultIconImages) {
					if (image.getWidth() == DEFAULT_IMAGE_SIZE) {
						defaultIconImage = image;
						break;
					}
				}
			} catch (Exception e) {
				logger.error("Error loading default icon", e);
			}
		}
    }
    
    /**
     * Sets default application icon image.
     */
    public void setDefaultIcon()
    {
    	if(defaultIconImages == null) {
    		loadIconImages();
    	}
		setWindowIcon(defaultIconImages);
    }
    
    /**
     * Sets window's icon image
     * @param images The images list of different sizes
     */
    public void setWindowIcon(final List<BufferedImage> images)
    {
		this.setIconImages(images);
		// The dock icon is set through reflection, so this class loads on platforms without
		// com.apple.eawt. Failures are only logged.
		if (OPERATING_SYSTEM.isMac()) {
			// when running on mac, also set the dock icon
			setMacOsIcon(images);
		}
    }
    /**
     * Sets window's icon image
     * @param image The icon image
     */
    public void setWindowIcon(final BufferedImage image)
    {
		this.setIconImage(image);
		if (OPERATING_SYSTEM.isMac()) {
			// when running on mac, also set the dock icon
			setMacOsIcon(image);
		}
    }
    
	/**
	 * Sets the opening dock icon for the launcher ONLY on the mac
	 */
	private void setMacOsIcon(final List<BufferedImage> images) {
		try {
			// get com.apple.eawt.Application from the reflection
			Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
			Method getApplicationMethod = applicationClass.getDeclaredMethod("getApplication", new Class[0]);
			Object application = getApplicationMethod.invoke(null);

			// calculate the largest image on the vector
			int largestWidth = 0;
			BufferedImage largestImage = null;
			for(BufferedImage image : images) {
				int width = image.getWidth();
				if(width > largestWidth) {
					largestWidth = width;
					largestImage = image;
				}
			}

			Method setDockIconImageMethod = applicationClass.getDeclaredMethod("setDockIconImage", new Class[] {Image.class});
			setDockIconImageMethod.invoke(application, new Object[] {largestImage});
		} catch(Exception e) {
			logger.error("Error setting dock icon", e);
		}
	}
	/**
	 * Sets the opening dock icon for the launcher ONLY on the mac
	 */
	private void setMacOsIcon(final BufferedImage image) {
		// Any reflection failure is logged and not thrown, so the window still opens.
		try {
		// get com.apple.eawt.Application from the reflection
		Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
		Method getApplicationMethod = applicationClass.getDeclaredMethod("getApplication", new Class[0]);
		Object application = getApplicationMethod.invoke(null);

		Method setDockIconImageMethod = applicationClass.getDeclaredMethod("setDockIconImage", new Class[] {Image.class});
		setDockIconImageMethod.invoke(application, new Object[] {image});
		} catch(Exception e) {
			logger.error("Error setting dock icon", e);
		}
	}
}
