/*
 * Holds the printable data of one ticket as thirteen strings, set once by the constructor and read
 * back through getters, with value equality over every field.
 */
package client.cassa.model;

/**
 * Билет
 */
public class Ticket {
    private final String ticketNumber;  //Номер чека для возврата
    private final String venue;         //Площадка, где проходит мероприятие
    private final String actionName;    //Наименование мероприятия
    private final String day;           //Дата мероприятия
    private final String time;          //Время мероприятия
    private final String seatData;      //Местоположение покупателя
    private final String price;         //Стоимость билета
    private final String barcodeNumber; //Номер штрихкода
    private final String barCodeImg;    //Картинка штрихкода
    private final String afishaImg;     //Картинка "Билет"
    private final String qrCodeImg;     //Qr-код
    private final String tParam;        //Код транзакции
    private final String fio;           //ФИО покупателя

    /**
     * The constructor makes no null checks; equals and hashCode call methods on the fields, so
     * every argument must be non-null or those calls throw NullPointerException.
     */
    public Ticket(String ticketNumber, String venue, String actionName, String day, String time,
                  String seatData, String price, String barcodeNumber, String barCodeImg,
                  String afishaImg, String qrCodeImg, String tParam, String fio) {
        this.ticketNumber = ticketNumber;
        this.venue = venue;
        this.actionName = actionName;
        this.day = day;
        this.time = time;
        this.seatData = seatData;
        this.price = price;
        this.barcodeNumber = barcodeNumber;
        this.barCodeImg = barCodeImg;
        this.afishaImg = afishaImg;
        this.qrCodeImg = qrCodeImg;
        this.tParam = tParam;
        this.fio = fio;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getVenue() {
        return venue;
    }

    public String getActionName() {
        return actionName;
    }

    public String getDay() {
        return day;
    }

    public String getTime() {
        return time;
    }

    public String getSeatData() {
        return seatData;
    }

    public String getPrice() {
        return price;
    }

    public String getBarcodeNumber() {
        return barcodeNumber;
    }

    public String getBarCodeImg() {
        return barCodeImg;
    }

    public String getAfishaImg() {
        return afishaImg;
    }

    public String getQrCodeImg() {
        return qrCodeImg;
    }

    public String getTParam() {
        return tParam;
    }

    public String getFio() {
        return fio;
    }

    /**
     * Compares all thirteen fields in declaration order and stops at the first mismatch; an
     * instance of any subclass also passes the instanceof check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof Ticket)) return false;

        Ticket that = (Ticket) o;

        if (!ticketNumber.equals(that.ticketNumber)) return false;
        if (!venue.equals(that.venue)) return false;
        if (!actionName.equals(that.actionName)) return false;
        if (!day.equals(that.day)) return false;
        if (!time.equals(that.time)) return false;
        if (!seatData.equals(that.seatData)) return false;
        if (!price.equals(that.price)) return false;
        if (!barcodeNumber.equals(that.barcodeNumber)) return false;
        if (!barCodeImg.equals(that.barCodeImg)) return false;
        if (!afishaImg.equals(that.afishaImg)) return false;
        if (!qrCodeImg.equals(that.qrCodeImg)) return false;
        if (!tParam.equals(that.tParam)) return false;
        return fio.equals(that.fio);

    }

    /**
     * Combines eleven fields with the usual multiplier of 31 and leaves out venue and price. This
     * stays consistent with equals, since equal tickets agree on every field, but tickets that
     * differ only in those two fields share a hash.
     */
    @Override
    public int hashCode() {
        int result = ticketNumber.hashCode();
        result = 31 * result + actionName.hashCode();
        result = 31 * result + day.hashCode();
        result = 31 * result + time.hashCode();
        result = 31 * result + seatData.hashCode();
        result = 31 * result + barcodeNumber.hashCode();
        result = 31 * result + barCodeImg.hashCode();
        result = 31 * result + afishaImg.hashCode();
        result = 31 * result + qrCodeImg.hashCode();
        result = 31 * result + tParam.hashCode();
        result = 31 * result + fio.hashCode();
        return result;
    }
}
