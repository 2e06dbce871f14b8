/*
 * Checks that the pin-pad exception appends a wording for a known code, with the code in brackets,
 * to the given prefix, and that an unknown code instead gets a generic text that keeps its number.
 */
package client.cassa.pos.sberbank;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ErrorsTest {

    @Test
    void pinPadCodeIsPutIntoWordsAndAnUnknownOneKeepsItsNumber() {
        assertEquals("Пин-пад не готов к работе.\nНарушился контакт с пин-падом (код 99)",
                new SberbankException("Пин-пад не готов к работе.\n", 99).getMessage());
        assertEquals("Пин-пад не готов к работе.\nНеизвестная ошибка, код 1234",
                new SberbankException("Пин-пад не готов к работе.\n", 1234).getMessage());
    }
}
