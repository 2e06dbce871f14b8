package client.cassa.pos.sberbank;

/**
 * Список используемых функций для платежной системы Сбербанка
 */
class Functions {

    /**
     * Holds constants only and is never instantiated.
     */
    private Functions() {
        //private constructor
    }

    /**
     * Проверка связи
     */
    public static final int CHECK = 0x0D;

    /**
     * Продажа
     */
    public static final int PAY = 0xFA0;

    /**
     * Возврат
     */
    public static final int RETURN = 0xFA2;

    /**
     * Подтверждение
     */
    public static final int CONFIRMED = 0x1771;

    /**
     * Отмена транзакции
     */
    public static final int UNCONFIRMED = 0x1773;

    /**
     * Откат финансовой транзакции
     */
    public static final int ROLLBACK = 0x1774;

    /**
     * Закрытие смены
     */
    public static final int CLOSE = 0x1770;

    /**
     * Послать чек
     */
    public static final int SEND_CHEQUE = 0x1775;

    /**
     * Получить информацию по операции
     */
    public static final int PAY_INFO = 0x1B5D;

}
