/*
 * Callback pair for creating ticket PDFs: on success it gets a list of CassaFile, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;

import server.protocol2.cassa.CassaFile;

public interface CreateOrderTicketPdfListener {
    void onCreateOrderTicketPdf(List<CassaFile> cassaFileList);

    void onCreateOrderTicketPdfFailed(NetException exception);
}
