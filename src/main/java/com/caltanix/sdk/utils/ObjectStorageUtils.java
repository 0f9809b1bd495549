/*
 * Saves and restores one object per file name with Java serialization. The object graph must be
 * Serializable, and reading needs its classes loadable, or ClassNotFoundException is thrown.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java-serialized objects in the app's private files (Context.openFileInput/openFileOutput).
 */
public class ObjectStorageUtils {
    public static Object readState(Context context, String name) throws IOException, ClassNotFoundException {
        // A missing file throws FileNotFoundException, an IOException; try-with-resources closes
        // the stream in every case.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        }
    }

    /**
     * Replaces the file's content with the object.
     */
    public static void writeState(Object state, Context context, String name) throws IOException {
        // MODE_PRIVATE without append truncates the file first, so a write that fails midway may
        // leave a partial file that later reads reject.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }
}
