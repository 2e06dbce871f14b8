/*
 * Callback invoked when a PaymentDialog is cancelled, given that dialog and a CassaReserve.
 */
package client.cassa.listeners;

import client.cassa.frames.PaymentDialog;

import server.protocol2.cassa.CassaReserve;

public interface PaymentCancelledListener {
    void paymentDialogCancelled(PaymentDialog dialog, CassaReserve reserve);
}
