/*
 * Stand-in for JACOB's LibraryLoader: nothing native is loaded here. It accepts the file that the
 * jacob.dll.path property names (the placeholder DLL that JacobLibrary extracts) and fails, as the
 * real loader does, when there is no such file.
 */
package com.jacob.com;

import java.io.File;

public final class LibraryLoader {

    private LibraryLoader() {
    }

    public static void loadJacobLibrary() {
        String path = System.getProperty("jacob.dll.path");
        // Only checks that the file exists; JACOB's loader also loads it with System.load.
        if (path == null || !new File(path).isFile()) {
            throw new UnsatisfiedLinkError("jacob dll not found: " + path);
        }
    }
}
