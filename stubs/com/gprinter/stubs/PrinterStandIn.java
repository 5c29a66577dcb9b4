/*
 * A stand-in for a network printer (a device, which can't be had here): a TCP server on this
 * machine that speaks one command set (ESC, TSC, CPCL or ZPL). It answers that set's status and
 * model queries, the battery, READ_INFO ID and GS I D queries, stays silent on the other sets'
 * queries, and appends every byte it receives to a capture file.
 *
 * Run by itself: java stubs/com/gprinter/stubs/PrinterStandIn.java <port> <set> <capture file>
 */
package com.gprinter.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrinterStandIn {
    private static final String ID = "STANDIN-0001";
    private final Map<String, byte[]> answers = new LinkedHashMap<>();
    private final File capture;
    private ServerSocket server;
    private volatile Socket client;

    public PrinterStandIn(String set, File capture) {
        this.capture = capture;
        switch (set) {
            case "ESC":
                answer("\u0010\u0004\u0002", new byte[]{0x12});
                answer("\u001dIC", text("STAND-IN ESC"));
                break;
            case "TSC":
                answer("\u001b!?\r\n", new byte[]{0x00});
                answer("~!T\r\n", text("STAND-IN TSC"));
                break;
            case "CPCL":
                answer("\u001bh", new byte[]{0x00});
                answer("\u001bv", text("STAND-IN CPCL"));
                break;
            case "ZPL":
                answer("~HS", text("\u0002030,0,0,1245,000,0,0,0,000,0,0,0\u0003\r\n"
                        + "\u0002001,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n"));
                break;
            default:
                throw new IllegalArgumentException("Unknown command set " + set);
        }
        answer("\u001f\u001b\u001f\u00a8\u0010\u0011\u0012\u0013\u0014\u0015\u0077", text("4"));
        answer("READ_INFO ID\r\n", text(ID));
        answer("\u001dID", text(ID));
    }

    private void answer(String query, byte[] reply) {
        answers.put(query, reply);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free one. Clients are served one after another.
     */
    public PrinterStandIn start(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        client = socket;
                        serve(socket);
                    } catch (IOException e) {
                        // the client left or the server closed
                    }
                }
            }
        }, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        String pending = "";
        int n;
        while ((n = in.read(buffer)) > 0) {
            try (FileOutputStream out = new FileOutputStream(capture, true)) {
                out.write(buffer, 0, n);
            }
            pending += new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
            // Answer each query in the order it arrived, then keep a tail that may start the next.
            while (true) {
                int first = -1;
                String query = null;
                for (String q : answers.keySet()) {
                    int at = pending.indexOf(q);
                    if (at >= 0 && (first < 0 || at < first)) {
                        first = at;
                        query = q;
                    }
                }
                if (query == null) {
                    break;
                }
                send(answers.get(query));
                pending = pending.substring(first + query.length());
            }
            if (pending.length() > 16) {
                pending = pending.substring(pending.length() - 16);
            }
        }
    }

    /**
     * Sends bytes to the connected client, as a printer does on its own.
     */
    public synchronized void send(byte[] data) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * Closes the connection to the client, as a printer that is switched off.
     */
    public void dropClient() throws IOException {
        client.close();
    }

    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: PrinterStandIn <port> <ESC|TSC|CPCL|ZPL> <capture file>");
            System.exit(2);
        }
        PrinterStandIn printer = new PrinterStandIn(args[1], new File(args[2])).start(Integer.parseInt(args[0]));
        System.out.println("Stand-in " + args[1] + " printer on 127.0.0.1:" + printer.getPort() + ", capturing to " + args[2]);
        Thread.currentThread().join();
    }
}
