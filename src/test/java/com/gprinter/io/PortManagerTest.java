/*
 * Checks that a PortManager subclass that overrides nothing answers each call made here with a
 * neutral value (false, null, 0, -1 or an empty string), and that its calls with no result return
 * without throwing.
 */
package com.gprinter.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.gprinter.utils.Command;

import org.junit.Test;

import java.util.Vector;

public class PortManagerTest {

    @Test
    public void everyCallOfTheBaseAnswersNotSupported() throws Exception {
        // An anonymous subclass with an empty body, so each call below reaches the base class's
        // own methods, even with null arguments.
        PortManager base = new PortManager() {
        };
        assertFalse(base.openPort(null));
        assertFalse(base.getConnectStatus());
        assertFalse(base.closePort());
        assertNull(base.getInputStream());
        assertNull(base.getOutputStream());
        assertEquals(0, base.readData(new byte[1]));
        assertFalse(base.writeDataImmediately(new byte[1]));
        assertFalse(base.writeDataImmediately(new Vector<Byte>()));
        assertFalse(base.writeBitmapToTsc(null, 576, true, true, true, 100));
        assertFalse(base.writePDFToEsc(null, 576));
        assertFalse(base.writePDFToTsc(null, 576, 2, true, true, true, 0));
        assertFalse(base.writePDFToTscGrayscale(null, 576, 2, true, true, true, 0));
        assertEquals(-1, base.getPrinterStatus(Command.ESC));
        assertEquals(-1, base.getPower());
        assertEquals("", base.getPrinterModel(Command.ESC));
        assertNull(base.getKey());
        assertNull(base.getUuid());
        // Setting TSC and then reading back null shows that the base keeps no command.
        base.setCommand(Command.TSC);
        assertNull(base.getCommand());
        assertNull(base.getPrinterDevices());
        // These calls give no result, so the test only needs them to finish without throwing.
        base.setBlePack(50);
        base.searchUdpPrinter(null);
        assertFalse(base.setUdpPrinter(null));
        base.sendCommand(null, null, 1000);
    }
}
