/*
 * Callback interface with one method for success and one for failure.
 */
package client.cassa.utils;

public interface IDo {
    void success();
    void fail();
}
