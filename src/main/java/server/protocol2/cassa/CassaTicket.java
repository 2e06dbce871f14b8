/*
 * Holds a paid ticket for printing: the seat it covers, with that seat's show and category, the
 * face value and total, the holder status and barcode data as strings. Values are stored as given
 * and totalSum is not worked out here. For face value 1000, discount 100 and service charge 50,
 * the sender must supply 950.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import server.protocol2.reporter.TicketObj;

/**
 * Билет оплаченного заказа: место, цены, статус держателя, штрихкод и QR-код для печати.
 */
public class CassaTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final CassaSeatOrder seat;
    /** Номинал билета. */
    @NotNull private final BigDecimal price;
    /** Итог: номинал минус скидка плюс сервисный сбор. */
    @NotNull private final BigDecimal totalSum;
    @NotNull private final TicketObj.HolderStatus status;
    @NotNull private final String barCodeNumber;
    /**
     * Both images are held as strings, unlike the byte array that CassaFile keeps for its content.
     */
    @NotNull private final String barCodeImg;
    @NotNull private final String qrCodeImg;

    public CassaTicket(long id, @NotNull CassaSeatOrder seat, @NotNull BigDecimal price, @NotNull BigDecimal totalSum,
                       @NotNull TicketObj.HolderStatus status,
                       @NotNull String barCodeNumber, @NotNull String barCodeImg, @NotNull String qrCodeImg) {
        this.id = id;
        this.seat = seat;
        this.price = price;
        this.totalSum = totalSum;
        this.status = status;
        this.barCodeNumber = barCodeNumber;
        this.barCodeImg = barCodeImg;
        this.qrCodeImg = qrCodeImg;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public CassaSeatOrder getSeat() {
        return seat;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @NotNull
    public BigDecimal getTotalSum() {
        return totalSum;
    }

    @NotNull
    public TicketObj.HolderStatus getStatus() {
        return status;
    }

    @NotNull
    public String getBarCodeNumber() {
        return barCodeNumber;
    }

    @NotNull
    public String getBarCodeImg() {
        return barCodeImg;
    }

    @NotNull
    public String getQrCodeImg() {
        return qrCodeImg;
    }
}
