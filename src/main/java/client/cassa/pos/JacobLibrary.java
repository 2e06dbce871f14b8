/*
 * Extracts the native library for the JACOB COM bridge from the classpath into the cassa temp
 * folder and loads it. It writes the file only when it is not already there, then points the
 * jacob.dll.path property at it before calling the JACOB loader. The static loaded flag records
 * success for isLoaded.
 */
package client.cassa.pos;

import client.cassa.utils.FileUtil;

import com.jacob.com.LibraryLoader;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * класс для загрузки библиотеки jacob-*.dll
 */
public class JacobLibrary {

    /**
     * Set only after the loader returns without error, so a failed load leaves it false.
     */
    private static boolean loaded = false;

    private static final String JACOB_32BIT_NAME = "jacob-1.18-M1-x86.dll";
    private static final String JACOB_64BIT_NAME = "jacob-1.18-M1-x64.dll";

    private JacobLibrary() {
    }

    public static void load() {
        try {
            String libFileName = JACOB_32BIT_NAME;

            System.out.println(libFileName);

            File libFile = new File(FileUtil.getCassaTmpFolder(), libFileName);
            // An existing file is reused as is and is not compared with the bundled copy.
            if (!libFile.exists()) {
                byte[] libBytes;
                // If the resource is absent, getResource returns null and openStream throws a
                // NullPointerException, which the outer catch wraps.
                try (InputStream inputStream = JacobLibrary.class.getResource("/resources/pos/" + libFileName).openStream()) {
                    libBytes = IOUtils.toByteArray(inputStream);
                }
                libFile = FileUtil.writeToFile(FileUtil.getCassaTmpFolder(), libFileName, libBytes);
                if (!libFile.exists()) {
                    throw new IllegalStateException("не удалось записать dll библиотеку для вызова ole-объектов в файл на диске");
                }
            }
            // This must be set before loadJacobLibrary, because the loader reads the path from
            // this property.
            System.setProperty("jacob.dll.path", libFile.getAbsolutePath());
            LibraryLoader.loadJacobLibrary();
            loaded = true;
        } catch (Exception e) {
            throw new IllegalStateException("не удалось загрузить dll библиотеку для вызова ole-объектов", e);
        }
    }

    /**
     * On Windows, the presence of the ProgramFiles(x86) variable marks a 64-bit OS; elsewhere it
     * checks whether os.arch contains "64".
     */
    private static boolean isPlatform64() {
        boolean is64bit = false;
        if (System.getProperty("os.name").contains("Windows")) {
            is64bit = (System.getenv("ProgramFiles(x86)") != null);
        } else {
            is64bit = (System.getProperty("os.arch").contains("64"));
        }
        return is64bit;
    }

    public static boolean isLoaded() {
        return loaded;
    }

}
