package server.protocol2.cassa;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Файл с сервера (PDF билета): имя для показа, имя для файловой системы и содержимое.
 */
public class CassaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotNull private final String name;
    @NotNull private final String fsName;
    /**
     * The array is stored and returned without copying, so writing to it changes this file's
     * content.
     */
    @NotNull private final byte[] bytes;

    public CassaFile(@NotNull String name, @NotNull String fsName, @NotNull byte[] bytes) {
        this.name = name;
        this.fsName = fsName;
        this.bytes = bytes;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** Имя, допустимое в файловой системе (без '/', ':' и т.п.). */
    @NotNull
    public String getFSName() {
        return fsName;
    }

    @NotNull
    public byte[] getBytes() {
        return bytes;
    }
}
