/*
 * Response codes are looked up in a table filled once when the class loads. getMessage adds the
 * code in brackets after a known text, or builds an unknown-error text from the code alone. Codes
 * 444 and 507 share one text. The private constructor leaves the static method as the only way in.
 */
package client.cassa.pos.sberbank;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Тексты кодов ответа пин-пада Сбербанка
 */
class Errors {

    /**
     * The map is written only in the static block and only read afterwards.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(99, "Нарушился контакт с пин-падом");
        MESSAGES.put(361, "Нарушился контакт с чипом карты");
        MESSAGES.put(403, "Клиент ошибся при вводе ПИН");
        MESSAGES.put(405, "ПИН клиента заблокирован");
        MESSAGES.put(444, "Истек срок действия карты");
        MESSAGES.put(507, "Истек срок действия карты");
        MESSAGES.put(521, "На карте недостаточно средств");
        MESSAGES.put(574, "Карта заблокирована");
        MESSAGES.put(2000, "Операция прервана нажатием клавиши ОТМЕНА");
        MESSAGES.put(2002, "Клиент слишком долго вводил ПИН");
        MESSAGES.put(4100, "Нет связи с банком");
        MESSAGES.put(4113, "Превышен лимит, допустимый без связи с банком");
        MESSAGES.put(4117, "Клиент отказался от ввода ПИН");
        MESSAGES.put(4119, "Нет связи с банком, повторите позже");
        MESSAGES.put(4132, "Операция отклонена картой");
        MESSAGES.put(4134, "Слишком долго не выполнялась сверка итогов");
        MESSAGES.put(4300, "Недостаточно параметров для операции (не задана сумма)");
        MESSAGES.put(4301, "Операция не может быть выполнена");
        MESSAGES.put(4308, "Неверная сумма операции");
    }

    private Errors() {
        //private constructor
    }

    /**
     * Описание кода ответа пин-пада; неизвестный код называется своим номером.
     */
    @NotNull
    static String getMessage(int errCode) {
        String message = MESSAGES.get(errCode);
        // getMessage(521) gives "На карте недостаточно средств (код 521)", while an unlisted code
        // such as 1 gives "Неизвестная ошибка, код 1".
        return message == null ? "Неизвестная ошибка, код " + errCode : message + " (код " + errCode + ")";
    }
}
