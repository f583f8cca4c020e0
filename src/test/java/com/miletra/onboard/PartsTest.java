package com.miletra.onboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.common.util.TaskFutureList;
import com.miletra.onboard.gui.LauncherProgressWindow;
import com.miletra.onboard.logging.CustomConsoleHandler;
import com.miletra.onboard.util.StringToColor;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of single parts that the jobs rest on, where a launch shows too little of them.
 */
class PartsTest {

    @Test
    void taskListOfNoTasksIsCompleteAtOnce() throws Exception {
        TaskFutureList list = new TaskFutureList(List.of());
        assertTrue(list.isComplete());
        assertEquals(list, list.waitUntilComplete());
    }

    /**
     * The splash screen's label-color attribute, as a descriptor writes it.
     */
    @Test
    void colourNamesIgnoreCaseAndSurroundingSpaces() {
        assertEquals(Color.red, StringToColor.convert(" Red "));
        assertEquals(Color.lightGray, StringToColor.convert("lightGray"));
        assertEquals(Color.darkGray, StringToColor.convert("DARKGRAY", Color.black));
    }

    /**
     * A 16-bit grey PNG with alpha is read as an image of a custom type.
     */
    @Test
    void iconOfACustomImageTypeIsScaled() {
        ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
        BufferedImage icon = new BufferedImage(model, model.createCompatibleWritableRaster(64, 64), false, null);
        assertEquals(BufferedImage.TYPE_CUSTOM, icon.getType());

        BufferedImage scaled = LauncherProgressWindow.resizeImage(icon, 48, 48);
        assertEquals(48, scaled.getHeight());
    }

    /**
     * The log manager closes its handlers when it is reset and when the process ends.
     */
    @Test
    void closingTheConsoleHandlerLeavesTheConsoleOpen() {
        PrintStream original = System.out;
        PrintStream console = new PrintStream(new ByteArrayOutputStream());
        System.setOut(console);
        try {
            new CustomConsoleHandler().close();
            console.print("still open");
            assertFalse(console.checkError());
        } finally {
            System.setOut(original);
        }
    }
}
