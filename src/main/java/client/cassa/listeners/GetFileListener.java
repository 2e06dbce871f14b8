/*
 * File fetch callback: a non-null File on success, a non-null Throwable on failure.
 */
package client.cassa.listeners;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface GetFileListener {
    void onGetFile(@NotNull File file);
    void onGetFileFailed(@NotNull Throwable e);
}
