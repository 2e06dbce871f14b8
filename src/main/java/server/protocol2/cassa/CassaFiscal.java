package server.protocol2.cassa;

import java.io.Serializable;

/**
 * Фискальные данные фронтенда: id НДС билета и сбора и id типа платёжного агента (id Биллинга,
 * см. CassaUtil.getTaxByBilId и getPaymentAgentByBilId).
 */
public class CassaFiscal implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All three are ids, not rates or amounts; they mean something only through the lookups named
     * above.
     */
    private final int ticketVatId;
    private final int serviceChargeVatId;
    private final int paymentAgentId;

    public CassaFiscal(int ticketVatId, int serviceChargeVatId, int paymentAgentId) {
        this.ticketVatId = ticketVatId;
        this.serviceChargeVatId = serviceChargeVatId;
        this.paymentAgentId = paymentAgentId;
    }

    public int getTicketVatId() {
        return ticketVatId;
    }

    public int getServiceChargeVatId() {
        return serviceChargeVatId;
    }

    public int getPaymentAgentId() {
        return paymentAgentId;
    }
}
