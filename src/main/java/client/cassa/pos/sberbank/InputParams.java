package client.cassa.pos.sberbank;

/**
 * Входящие данные
 */
class InputParams {

    /**
     * Holds parameter names only and is never instantiated.
     */
    private InputParams() {
        //private constructor
    }

    /**
     * Сумма покупки
     */
    public static final String AMOUNT = "Amount";

    /**
     * Идентификатор запрашиваемой операции
     */
    public static final String QUERY_REQUEST_ID = "QueryRequestID";

    /**
     * Информация с внешней системы
     */
    public static final String PAY_INFO = "PayInfo";

}
