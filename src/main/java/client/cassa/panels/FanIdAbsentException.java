/*
 * Checked exception with no members of its own; only its type and stack trace are carried.
 */
package client.cassa.panels;

public class FanIdAbsentException extends Exception {
}
