/*
 * Turns a Serializable object into a string of lowercase letters, by Java serialization followed
 * by letter-per-nibble encoding, and turns such a string back into an object. Failures are
 * swallowed in both directions.
 */
package com.midalia.tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HexSerializer {

    // Each byte is written as two letters 'a'..'p', one per nibble
    private String encodeHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            buf.append((char) (((data[i] >> 4) & 0xF) + 'a'));
            buf.append((char) (((data[i]) & 0xF) + 'a'));
        }
        return buf.toString();
    }

    /**
     * Rebuilds each byte from a pair of letters: "bc" gives (1 << 4) + 2 = 18. An odd-length
     * string makes charAt throw on the last pair, which deserialize swallows.
     */
    private byte[] decodeHex(String str) {
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            data[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            data[i / 2] += (c - 'a');
        }
        return data;
    }

    public Object deserialize(String objString) {
        if (objString == null || objString.length() == 0) return null;
        Object objInstance = "";
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(decodeHex(objString));
            ObjectInputStream objStream = new ObjectInputStream(inStream);
            objInstance = objStream.readObject();
        } catch (Exception ignored) {
        }
        // Gives null for null or empty input and an empty String when decoding or reading fails.
        // Otherwise it gives the stored object, which the caller must cast.
        return objInstance;
    }

    public String serialize(Serializable obj) {
        String retVal = "";
        // A null object, or a failure while writing, gives an empty string.
        if (obj == null) {
            retVal = "";
        } else {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                ObjectOutputStream objStream = new ObjectOutputStream(byteStream);
                objStream.writeObject(obj);
                objStream.close();
                retVal = encodeHex(byteStream.toByteArray());
            } catch (Exception ignored) {
            }
        }
        return retVal;
    }
}
