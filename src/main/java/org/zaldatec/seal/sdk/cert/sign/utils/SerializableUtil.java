/*
 * Converts an object to a String and back through Java serialization. Each byte is stored as one
 * ISO-8859-1 character, so the exact bytes survive the round trip.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtil {
    /**
     * Any exception, including the one a null argument causes, yields null.
     */
    public static Object deserializeObject(String data) {
        Object object = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes("ISO-8859-1"));
            ObjectInputStream ois = new ObjectInputStream(bis);
            object = ois.readObject();
        } catch (Exception e) {
            //ignored
        }
        return object;
    }

    /**
     * Returns null when writing fails, for example for a non-Serializable object.
     */
    public static String serializeObject(Object object) {
        String data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            data = bos.toString("ISO-8859-1");
        } catch (Exception e) {
            //ignored
        }
        return data;
    }
}
