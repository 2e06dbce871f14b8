/*
 * Immutable, serializable pair of a gateway and the id of the order made there, with the id kept
 * as a string.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import server.protocol2.common.GatewayObj;

/**
 * Заказ, созданный у поставщика билетов (ВБС), и его номер там.
 */
public class GatewayOrderObj implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotNull private final GatewayObj gateway;
    /**
     * A string rather than a number, so ids with letters or leading zeros pass through unchanged.
     */
    @NotNull private final String orderId;

    public GatewayOrderObj(@NotNull GatewayObj gateway, @NotNull String orderId) {
        this.gateway = gateway;
        this.orderId = orderId;
    }

    @NotNull
    public GatewayObj getGateway() {
        return gateway;
    }

    @NotNull
    public String getOrderId() {
        return orderId;
    }
}
