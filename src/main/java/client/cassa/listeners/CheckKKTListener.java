/*
 * Single-method callback with no arguments or result, fired through checkKKT.
 */
package client.cassa.listeners;

public interface CheckKKTListener {
    void checkKKT();
}
