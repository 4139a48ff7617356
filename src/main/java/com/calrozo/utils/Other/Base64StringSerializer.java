/*
 * Converts a Serializable object to a Base64 string and back through Java object streams;
 * fromString reverses toString.
 */
package com.calrozo.utils.Other;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores a Serializable as a Base64 string of its Java serialization, e.g. for SharedPreferences.
 */
public class Base64StringSerializer {

    public static Object fromString(String string) throws IOException, ClassNotFoundException {
        // DEFAULT decoding accepts the unwrapped NO_WRAP text that toString produces.
        byte[] data = Base64.decode(string, Base64.DEFAULT);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    public static String toString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes its buffered data, so the bytes are read only after
        // this block ends.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
