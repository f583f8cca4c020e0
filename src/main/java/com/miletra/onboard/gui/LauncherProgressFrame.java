package com.miletra.onboard.gui;

/**
 * Abstract class implement progress bar functionality.
 * 
*/
public abstract class LauncherProgressFrame extends LauncherCommonFrame {

    /**
     * Constructs new object of type LauncherProgressFrame
     * @param title Title of progress window
     */
    public LauncherProgressFrame(String title) 
    {
    	// Subclasses implement update with a fraction from 0 to 1, where 0.5 means half
    	// done.
    	super(title);
    }

    /**
     * Updates window. 
     *
	 * @param fraction fraction of progress in range 0-1
	 * @param msg text message to update
     */
    public abstract void update(final float fraction, final String msg);
}
