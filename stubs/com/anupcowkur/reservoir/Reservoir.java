// Stand-in for the Reservoir library (com.anupcowkur:reservoir): a small disk cache keeping each key as a Gson JSON file.
package com.anupcowkur.reservoir;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

public final class Reservoir {

    private static final Gson GSON = new Gson();
    private static File dir;

    private Reservoir() {
    }

    /**
     * Opens the folder "reservoir" under the app's cache dir. The size limit is not enforced.
     */
    public static synchronized void init(Context context, long maxSize) {
        dir = new File(context.getCacheDir(), "reservoir");
        dir.mkdirs();
    }

    public static synchronized boolean contains(String key) {
        return file(key).exists();
    }

    public static synchronized <T> T get(String key, Class<T> classOfT) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file(key)), "UTF-8")) {
            return GSON.fromJson(reader, classOfT);
        }
    }

    public static synchronized <T> T get(String key, Type typeOfT) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file(key)), "UTF-8")) {
            return GSON.fromJson(reader, typeOfT);
        }
    }

    public static synchronized void put(String key, Object object) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(key)), "UTF-8")) {
            GSON.toJson(object, writer);
        }
    }

    public static synchronized void delete(String key) throws IOException {
        File file = file(key);
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + key);
        }
    }

    /**
     * Before init runs, dir is null, so the file resolves against the working directory, whereas
     * Reservoir throws IllegalStateException until init is called.
     */
    private static File file(String key) {
        return new File(dir, key + ".json");
    }
}
