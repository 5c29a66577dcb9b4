package com.gprinter.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SDKUtils {

    public static byte[] convertVectorByteToBytes(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    /**
     * @return a copy of length bytes of src from start
     */
    public static byte[] subBytes(byte[] src, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(src, start, bytes, 0, length);
        return bytes;
    }

    /**
     * Splits data into consecutive packets of size bytes, the last one shorter when data does not
     * divide evenly. The list is mutable.
     */
    public static List<byte[]> getListByteArray(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int start = 0; start < data.length; start += size) {
            list.add(subBytes(data, start, Math.min(size, data.length - start)));
        }
        return list;
    }
}
