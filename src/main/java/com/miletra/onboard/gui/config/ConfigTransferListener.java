package com.miletra.onboard.gui.config;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drop listener that accepts .icews files dropped onto the Config Window
 * and passes them on to a consumer.
 */
class ConfigTransferListener implements DropTargetListener {

    private static final Logger logger = LoggerFactory.getLogger("ConfigTransferHandler");

    private final Consumer<Collection<File>> followOnConsumer;

    /**
     * Used to limit the rate of error logging.
     */
    private long lastErrorLogTime;

    /**
     * Construct a ConfigTransferListener object.
     * @param followOnConsumer Used for handling the new icews files.
     */
    public ConfigTransferListener(Consumer<Collection<File>> followOnConsumer) {
        this.followOnConsumer = followOnConsumer;
        lastErrorLogTime = 0;
    }

    /**
     * Rejects the drag unless at least one dropped item is a file whose name ends in ".icews".
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        Collection<File> files = getFiles(dtde.getTransferable());
        if(files.isEmpty()) dtde.rejectDrag();
        else dtde.acceptDrag(DnDConstants.ACTION_COPY);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // Not handled
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        // Not handled
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        // Not handled
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // The drop is always accepted. The consumer is called only if some .icews files were
        // found.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        Collection<File> files = getFiles(dtde.getTransferable());
        if(!files.isEmpty()) followOnConsumer.accept(files);
        dtde.dropComplete(true);
    }

    /**
     * Returns an empty list if no file list is offered. Otherwise it returns a TreeSet, which
     * sorts the files and drops duplicates.
     */
    private Collection<File> getFiles(Transferable transferable) {
        Collection<File> retVal = Collections.emptyList();
        if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            retVal = new TreeSet<>();
            try {
                @SuppressWarnings("unchecked")
                List<Object> transferData = (List<Object>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                for(Object object: transferData) {
                    if(object instanceof File) {
                        File file = (File)object;
                        // The suffix match is case-sensitive.
                        if(file.getName().endsWith(".icews")) retVal.add(file);
                    }
                }
            }
            catch (Throwable th) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastErrorLogTime;
                // Errors 10 s or less after the last logged one are dropped. Errors at 100 s, 105
                // s and 111 s log the first and third. The first error is always logged, since
                // lastErrorLogTime starts at 0.
                if(elapsed > 10000) {  // We need this code so only one in a group of errors from drag-n-drop gets logged.
                    lastErrorLogTime = now;
                    logger.error("Error getting files from drag-n-drop", th);
                }
            }
        }
        return retVal;
    }


}
