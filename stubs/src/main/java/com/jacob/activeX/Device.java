/*
 * Stand-in: base of the devices that the JACOB stand-in plays. The COM properties belong to the
 * object; the device's own state lives in a file, so that it outlives the object and the program
 * as on a real device: <dir>/<name>.state, and what the device prints goes to <dir>/<name>.txt and
 * to standard output. <dir> is the stub.devices.dir property, by default cassa-stub-devices in the
 * temp folder; deleting it resets the devices.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

abstract class Device<S extends Serializable> {

    final Map<String, Variant> props = new HashMap<>();
    private final String name;
    /** The device's state while a method runs, read from its file when the method first needs it */
    private S state;

    Device(String name) {
        this.name = name;
    }

    abstract S fresh();

    abstract Variant call(String method, Variant[] args);

    final Variant invoke(String method, Variant[] args) {
        synchronized (Device.class) {
            try {
                return call(method, args);
            } finally {
                if (state != null) save();
                state = null;
            }
        }
    }

    S state() {
        if (state == null) state = load();
        return state;
    }

    Variant get(String name) {
        Variant value = props.get(name);
        return value != null ? value : new Variant((Object) null);
    }

    String str(String name) {
        return get(name).getString();
    }

    int num(String name) {
        return get(name).getInt();
    }

    void print(String text) {
        System.out.println(text);
        try {
            Files.write(file(".txt").toPath(), (text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    S load() {
        synchronized (Device.class) {
            File file = file(".state");
            if (file.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
                    return (S) in.readObject();
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    System.err.println("device state " + file + " unreadable, starting afresh: " + e);
                }
            }
            return fresh();
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file(".state").toPath()))) {
            out.writeObject(state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File file(String suffix) {
        File dir = new File(System.getProperty("stub.devices.dir",
                new File(System.getProperty("java.io.tmpdir"), "cassa-stub-devices").getPath()));
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, name + suffix);
    }
}
