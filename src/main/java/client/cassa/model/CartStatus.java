/*
 * Two-value enum naming the cart's state, RESERVE or ORDER, as passed to CartListener.
 */
package client.cassa.model;

public enum CartStatus {
    RESERVE, ORDER
}
