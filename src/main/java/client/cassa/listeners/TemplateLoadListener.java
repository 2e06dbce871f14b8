/*
 * Template load callback: templateLoaded on success, loadingFailed with the Exception otherwise.
 */
package client.cassa.listeners;

public interface TemplateLoadListener {
    void templateLoaded();
    void loadingFailed(Exception e);
}
