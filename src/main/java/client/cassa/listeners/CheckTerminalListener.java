/*
 * Single-method callback with no arguments or result, fired through checkTerminal.
 */
package client.cassa.listeners;

public interface CheckTerminalListener {
    void checkTerminal();
}
