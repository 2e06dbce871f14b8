package client.cassa.pos.sberbank;

/**
 * Исходящие данные
 */
class OutputParams {

    /**
     * Holds parameter names only and is never instantiated.
     */
    private OutputParams() {
        //private constructor
    }

    /**
     * Строка с чеком
     */
    public static final String CHEQUE = "Cheque1251";

    /**
     * Уникальный индификатор операции
     */
    public static final String REQUEST_ID = "RequestID";

}
