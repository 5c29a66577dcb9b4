package com.gprinter.udp;

/**
 * A command for printers found over UDP. No port implements the UDP calls yet.
 */
public class UdpCommand {

    public interface ResponseListener<T> {
    }
}
