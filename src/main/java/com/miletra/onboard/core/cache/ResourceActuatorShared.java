/*
 * Wraps two actuators for a shared resource: work starts on the internal one and, if it throws
 * CannotDownloadResource, switches to the external one and runs there. Every query and commit goes
 * to whichever actuator is current, so after a fallback all reported state comes from the external
 * actuator. The AtomicBoolean is passed in, so one flag can be shared across instances to show the
 * permissions warning once.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.stats.ResourceStats;
import com.miletra.onboard.i18n.LanguageManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ResourceActuatorShared implements ResourceActuator {

	private final ResourceActuator internalActuator;
	private final ResourceActuator externalActuator;
	private final AtomicBoolean sharedResourceNotified;
	/**
	 * Current delegate; starts as internal and can only move to external.
	 */
	private ResourceActuator actuator;
	
	public ResourceActuatorShared(
		ResourceActuator internalActuator,
		ResourceActuator externalActuator,
		AtomicBoolean sharedResourceNotified
	) {
		this.internalActuator = internalActuator;
		this.externalActuator = externalActuator;
		this.sharedResourceNotified = sharedResourceNotified;
		this.actuator = internalActuator;
	}
	
	@Override
	public void maybeDownload() throws Exception {
		try {
			internalActuator.maybeDownload();
		}
		catch (CannotDownloadResource e) {
    		// compareAndSet lets only the first caller to reach this path among holders of the
    		// flag show the warning; invokeLater posts the dialog to the Swing event thread
    		// without blocking here.
    		if (sharedResourceNotified.compareAndSet(false, true)) {
    			SwingUtilities.invokeLater(() -> {
    				final LanguageManager lm = LanguageManager.getInstance();
    				JOptionPane.showMessageDialog(
    					null, 
    					lm.getMessage("launcher.message.shared.permissions"), 
    					lm.getMessage("launcher.message.title"), 
    					JOptionPane.WARNING_MESSAGE);
    			});
    		}
			// Switched before the retry, so status and stats queries during the external download
			// see the external actuator; exceptions from the retry propagate.
			actuator = externalActuator;
			externalActuator.maybeDownload();
		}
	}

	@Override
	public File getPrimaryFile() {
		return actuator.getPrimaryFile();
	}
	
	@Override
	public void commit() throws Exception {
		actuator.commit();
	}
	
	@Override
	public int getContentLength() {
		return actuator.getContentLength();
	}
	
	@Override
	public int getDownloadedLength() {
		return actuator.getDownloadedLength();
	}
	
	@Override
	public boolean isCopiedToCache() {
		return actuator.isCopiedToCache();
	}
	
	@Override
	public ResourceFileInfo getFileInfo() {
		return actuator.getFileInfo();
	}
	
	@Override
	public void checkStatus() {
		actuator.checkStatus();
	}

	@Override
	public String toString() {
		return actuator.toString();
	}

	@Override
	public ResourceStats getResourceStats() {
		return actuator.getResourceStats();
	}

}
