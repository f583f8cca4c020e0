package com.miletra.onboard.gui;

import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.core.command.LaunchProgress;
import com.miletra.onboard.core.command.LaunchProgressCallback;
import com.miletra.onboard.i18n.LanguageManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback implementation of the {@link LaunchProgressCallback} that updates the progress window.
 */
public class LaunchProgressCallbackGui implements LaunchProgressCallback {
    
	/** Log instance. */
	private static final transient Logger logger = LoggerFactory.getLogger("LaunchProgressCallbackGui");

	/** i18n message provider. */
	private static final LanguageManager lm = LanguageManager.getInstance();

	/** App descriptor with all the information about the application  */
	private final AppDescriptor descriptor;
	
	/** The timer used to track main thread status on a fixed interval. */
	private Timer progressTimer;
	
	/** Progress window Information. */
    private LauncherProgressFrame progressWindow;
    
    /** Supplier providing state of the progress. */
    private volatile Supplier<LaunchProgress> supplier;
    
    /**
     * Constucts new informative window object.
     * @param descriptor App descriptor with all the information about the application
     */
	public LaunchProgressCallbackGui(AppDescriptor descriptor) {
		super();
		this.descriptor = descriptor;
		progressWindow = null;
	}
	
	/**
	 * Opens informative window.
	 *
	 * @param iconFile App Icon file
	 * @param splashFile Splash screen file, if available
	 */
	public void open(File iconFile, File splashFile)
	{
	    // All window work runs on the Swing event thread. Once a window exists, a repeated open
	    // call does nothing.
	    SwingUtilities.invokeLater(() -> { 
	        if (progressWindow == null) {
	            if (splashFile != null) {
	                try {
	                    // A failed splash screen is only logged, and the plain progress window is
	                    // shown instead.
	                    progressWindow = new LauncherSplashScreen(descriptor, splashFile, iconFile);
	                } catch (Exception e) {
	                    logger.error("Splash screen error", e);
	                }
	            }
	            if (progressWindow == null) {
	                progressWindow = new LauncherProgressWindow(descriptor, iconFile);
	            }
	            if ("iws".equals(descriptor.getId())) {
	                progressWindow.setTitle(lm.getMessage("launcher.message.iwsupdating"));
	            }
	            progressWindow.setLocationRelativeTo(null);
	            progressWindow.setVisible(true);

	            // The timer thread reads the supplier every 250 ms, starting after 250 ms. The
	            // window itself is updated only on the event thread.
	            TimerTask progressTask = new TimerTask() {
	                @Override
	                public void run() {
	                    // Ticks do nothing before setProgressSupplier is called and after finished
	                    // clears the supplier.
	                    if (supplier != null) {
	                        LaunchProgress progress = supplier.get();
	                        // checked again on the event thread, where finished may have run since
	                        SwingUtilities.invokeLater(() -> { if (supplier != null) setProgress(progress); });
	                    }
	                }
	            };
	            progressTimer = new Timer();
	            progressTimer.schedule(progressTask, 250, 250);
	        }
	    });
	}
	
	/**
	 * Sets the progress supplier.
	 *
	 * @param supplier the progress supplier
	 */
	public void setProgressSupplier(Supplier<LaunchProgress> supplier) {
		this.supplier = supplier;
	}

	/**
	 * Sets the progress window.
	 * 
	 * @param progress the progress holder
	 */
	private void setProgress(final LaunchProgress progress) {
		if(progressWindow != null) {
			float fraction = 0f;
			int maxValue = progress.getMaxValue();
			// A maxValue of zero or less shows 0%. For example, 250 of 1000 gives 0.25, which
			// displays as 25.
			if(maxValue > 0) {
				float value = progress.getValue();
				fraction = value / maxValue;
			}
			// The duration is truncated to whole seconds.
			String timeDisplay = formatTime(progress.getDurationMillis() / 1000);
			
			//Create the status text message
			String message = lm.getMessage("launcher.progress.text", Integer.valueOf(Math.round(fraction * 100f)), timeDisplay);
					
			//Update the progress and the message
			progressWindow.update(fraction, message);			
		}
	}

	/**
	 * Format the time for the progress.
	 *
	 * @param totalSeconds the total number of seconds
	 * @return the time display
	 */
	private String formatTime(final long totalSeconds) {
		// For example, 125 seconds gives "2:05". Minutes are not capped, so 3700 seconds gives
		// "61:40".
		long seconds = totalSeconds % 60;
		long minutes = totalSeconds / 60;
		
		StringBuilder sb = new StringBuilder();
		sb.append(minutes);
		sb.append(':');
		if(seconds < 10) {
			sb.append('0');
		}
		sb.append(seconds);

		return sb.toString();
	}
	
	/**
	 * Called when the launch has been finished.
	 */
	public void finished() {
		// The supplier is cleared first, so later timer ticks post no updates over the finished
		// message.
		supplier = null;
		SwingUtilities.invokeLater(() -> { 
			if(progressWindow != null) {
				String message = lm.getMessage("launcher.progress.finished");
				progressWindow.update(1f, message);
				// The timer stops only after the final 100% update has been applied.
				progressTimer.cancel();
				progressTimer = null;
			}
		});	}

	/**
	 * Closes the progress window.
	 */
	public void close()
	{
		SwingUtilities.invokeLater(() -> { 
			if(progressWindow != null) {
				progressWindow.setVisible(false);
				progressWindow.dispose();
				progressWindow = null;
			}
			// close may come without finished, so the timer may still run.
			if(progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
		});
	}
}
