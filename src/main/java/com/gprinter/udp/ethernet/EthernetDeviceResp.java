package com.gprinter.udp.ethernet;

/**
 * A network printer found by a UDP search. No port implements the UDP calls yet.
 */
public class EthernetDeviceResp {
}
