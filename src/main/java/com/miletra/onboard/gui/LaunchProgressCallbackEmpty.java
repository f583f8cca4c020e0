/*
 * Implements open, setProgressSupplier, finished and close with empty bodies, so a launch shows no
 * progress window and starts no polling timer.
 */
package com.miletra.onboard.gui;

import com.miletra.onboard.core.command.LaunchProgress;
import com.miletra.onboard.core.command.LaunchProgressCallback;

import java.io.File;
import java.util.function.Supplier;

public class LaunchProgressCallbackEmpty implements LaunchProgressCallback {
	
    public void open(File iconFile, File splashFile) {
    }

    /**
     * The supplier is discarded, so its progress is never read.
     */
    public void setProgressSupplier(Supplier<LaunchProgress> supplier) {
    }

    public void finished() {
    }

    public void close() {
    }
}
