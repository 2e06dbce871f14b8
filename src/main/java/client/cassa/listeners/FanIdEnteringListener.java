/*
 * Argument-less callback signalling that fan id entry is in progress.
 */
package client.cassa.listeners;

public interface FanIdEnteringListener {
    void fanIdIsEntering();
}
