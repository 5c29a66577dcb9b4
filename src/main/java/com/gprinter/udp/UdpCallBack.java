package com.gprinter.udp;

/**
 * The answer to a UdpCommand. No port implements the UDP calls yet.
 */
public interface UdpCallBack {
}
