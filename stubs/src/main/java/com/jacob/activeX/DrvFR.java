/*
 * Stand-in: plays the Shtrih-M fiscal register driver (ProgID AddIn.DrvFR) for the JACOB stand-in.
 * It keeps the register's state (shift, open check with its lines and sum, numbers, shift totals,
 * tables; the connection is the object's own), answers the driver methods FiscalRegShtrihM invokes
 * with the driver's ResultCode and ResultCodeDescription, refuses what a register refuses (no
 * connection, a wrong password, a shift opened twice or closed while not open, a check with no open
 * shift, check operations with no open check, a payment below the check total) and prints its
 * documents to kkt.txt and standard output (see Device).
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import report.utils.DateFormats;

final class DrvFR extends Device<DrvFR.State> {

    /** The system administrator's password as the register comes from the factory */
    private static final String PASSWORD = "30";
    /**
     * Every stub object reports this one fixed serial, where a real register reports the factory
     * number of the unit that is connected.
     */
    private static final String SERIAL = "0012345678901234";

    private static final Map<Integer, String> TEXTS = new HashMap<>();
    /** Names of the table fields the register has: "table.field" */
    private static final Map<String, String> FIELDS = new HashMap<>();
    private static final Map<Integer, String> TAGS = new HashMap<>();
    private static final String[] TAXES = {null, "НДС 20%", "НДС 10%", "НДС 0%", "БЕЗ НДС", "НДС 20/120",
            "НДС 10/110", "НДС 5%", "НДС 7%", "НДС 5/105", "НДС 7/107", "НДС 22%", "НДС 22/122"};

    static {
        TEXTS.put(-1, "Нет связи");
        TEXTS.put(0, "Ошибок нет");
        TEXTS.put(0x15, "Смена уже открыта");
        TEXTS.put(0x16, "Смена не открыта");
        TEXTS.put(0x33, "Некорректные параметры в команде");
        TEXTS.put(0x45, "Сумма всех типов оплаты меньше итога чека");
        TEXTS.put(0x4A, "Открыт чек - операция невозможна");
        TEXTS.put(0x4F, "Неверный пароль");
        TEXTS.put(0x73, "Команда не поддерживается в данном режиме");
        FIELDS.put("2.2", "Имя");
        FIELDS.put("17.17", "Формат ФД");
        FIELDS.put("17.25", "Автоматическая печать тегов");
        TAGS.put(1057, "ПРИЗНАК АГЕНТА");
        TAGS.put(1222, "ПРИЗНАК АГЕНТА");
        TAGS.put(1171, "ТЕЛ. ПОСТАВЩИКА");
        TAGS.put(1225, "ПОСТАВЩИК");
        TAGS.put(1226, "ИНН ПОСТАВЩИКА");
    }

    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        boolean shiftOpen;
        int shiftNumber;
        int docNumber;
        int checkNumber;
        /** 0: no check open, 1: sale, 2: return of a sale */
        int checkType;
        BigDecimal checkSum = BigDecimal.ZERO;
        final StringBuilder check = new StringBuilder();
        /** Checks and sums of the shift: sales, returns */
        final int[] shiftChecks = new int[2];
        final BigDecimal[] shiftSums = {BigDecimal.ZERO, BigDecimal.ZERO};
        /** "table.row.field": value; table 17 row 1 field 17 is the FFD format, 4 meaning 1.2 */
        final Map<String, Object> tables = new HashMap<>();
        int tagId;
    }

    /** Set by Connect2, as the driver's connection belongs to the object */
    private boolean connected;

    DrvFR() {
        super("kkt");
    }

    @Override
    State fresh() {
        State s = new State();
        s.tables.put("17.1.17", 4);
        s.tables.put("17.1.25", 1);
        s.tables.put("2.30.2", "СИС. АДМИНИСТРАТОР");
        return s;
    }

    @Override
    Variant get(String name) {
        if (!"ECRMode".equals(name)) return super.get(name);
        State s = load();
        // Mode 2 is reported for any open shift, however long it has run. A real register reports
        // mode 3 once the shift has passed 24 hours, and this stub never does.
        return new Variant(s.checkType != 0 ? 8 : s.shiftOpen ? 2 : 4);
    }

    @Override
    Variant call(String method, Variant[] args) {
        // Only the system administrator's password 30 is accepted here. A real register also takes
        // the passwords of its other operators, which are held in its table 2.
        int code = !connected && !"Connect2".equals(method) ? -1
                : PASSWORD.equals(str("Password")) ? run(method) : 0x4F;
        props.put("ResultCode", new Variant(code));
        props.put("ResultCodeDescription", new Variant(TEXTS.get(code)));
        return new Variant(code);
    }

    private int run(String method) {
        State s = state();
        String field = num("TableNumber") + "." + num("FieldNumber");
        String cell = num("TableNumber") + "." + num("RowNumber") + "." + num("FieldNumber");
        switch (method) {
            case "Connect2":
                connected = true;
                return 0;
            case "WaitForPrinting":
            case "ContinuePrint":
                return 0;
            case "ReadSerialNumber":
                props.put("SerialNumber", new Variant(SERIAL));
                return 0;
            case "GetFieldStruct":
                // The table methods know only the three fields in FIELDS and refuse any other with
                // 0x33, where a real register has many tables.
                if (!FIELDS.containsKey(field)) return 0x33;
                props.put("FieldName", new Variant(FIELDS.get(field)));
                return 0;
            case "ReadTable":
                if (!FIELDS.containsKey(field)) return 0x33;
                Object value = s.tables.get(cell);
                props.put(value instanceof String ? "ValueOfFieldString" : "ValueOfFieldInteger", new Variant(value));
                return 0;
            case "WriteTable":
                if (!FIELDS.containsKey(field)) return 0x33;
                s.tables.put(cell, num("TableNumber") == 2 ? str("ValueOfFieldString") : (Object) num("ValueOfFieldInteger"));
                return 0;
            case "PrintString":
                print(str("StringForPrinting"));
                return 0;
            case "FNOpenSession":
                if (s.shiftOpen) return 0x15;
                s.shiftOpen = true;
                s.shiftNumber++;
                s.shiftChecks[0] = s.shiftChecks[1] = 0;
                s.shiftSums[0] = s.shiftSums[1] = BigDecimal.ZERO;
                document("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ", "");
                return 0;
            case "FNCloseSession":
                if (!s.shiftOpen) return 0x16;
                if (s.checkType != 0) return 0x4A;
                document("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ", "ЧЕКОВ ПРИХОДА " + s.shiftChecks[0] + " НА СУММУ =" + s.shiftSums[0]
                        + "\nЧЕКОВ ВОЗВРАТА ПРИХОДА " + s.shiftChecks[1] + " НА СУММУ =" + s.shiftSums[1] + "\n");
                s.shiftOpen = false;
                return 0;
            case "OpenCheck":
                return openCheck();
            case "FNOperation":
                return operation();
            case "CancelCheck":
                if (s.checkType == 0) return 0x73;
                document("ЧЕК АННУЛИРОВАН", "");
                clearCheck();
                return 0;
            case "FNCloseCheckEx":
                return closeCheck();
            case "FNBeginSTLVTag":
                if (s.checkType == 0) return 0x73;
                props.put("TagID", new Variant(++s.tagId));
                return 0;
            case "FNSendTag":
            case "FNSendTagOperation":
            case "FNAddTag":
                if (s.checkType == 0) return 0x73;
                String tag = TAGS.containsKey(num("TagNumber")) ? TAGS.get(num("TagNumber")) : "ТЕГ " + num("TagNumber");
                s.check.append("  ").append(tag).append(": ")
                        .append(num("TagType") == 7 ? str("TagValueStr") : str("TagValueInt")).append('\n');
                return 0;
            case "FNSendSTLVTagOperation":
                return s.checkType == 0 ? 0x73 : 0;
            default:
                // A method name the stub does not play throws IllegalStateException, where JACOB
                // throws its ComFailException; the real driver has many more methods, Beep among
                // them.
                throw new IllegalStateException("Can't map name to dispid: " + method);
        }
    }

    private int openCheck() {
        State s = state();
        if (!s.shiftOpen) return 0x16;
        if (s.checkType != 0) return 0x4A;
        if (num("CheckType") != 1 && num("CheckType") != 2) return 0x33;
        s.checkType = num("CheckType");
        return 0;
    }

    /** A sale check opens with its first operation; a return check is opened by OpenCheck */
    private int operation() {
        State s = state();
        int code = s.checkType == 0 ? openCheck() : s.checkType == num("CheckType") ? 0 : 0x4A;
        if (code != 0) return code;
        BigDecimal price = money("Price");
        int quantity = num("Quantity");
        int tax = num("Tax1");
        if (price == null || price.signum() < 0 || quantity <= 0 || tax < 1 || tax >= TAXES.length) return 0x33;
        BigDecimal sum = price.multiply(BigDecimal.valueOf(quantity));
        s.checkSum = s.checkSum.add(sum);
        s.check.append(str("StringForPrinting")).append("\n  ").append(quantity).append(" X ").append(price)
                .append(" =").append(sum).append("  ").append(TAXES[tax]).append("  ОТД ").append(num("Department")).append('\n');
        return 0;
    }

    private int closeCheck() {
        State s = state();
        if (s.checkType == 0) return 0x73;
        BigDecimal cash = money("Summ1");
        BigDecimal cashless = BigDecimal.ZERO;
        for (int i = 2; i <= 16; i++) {
            BigDecimal summ = money("Summ" + i);
            if (cash == null || summ == null) return 0x33;
            cashless = cashless.add(summ);
        }
        if (cash.add(cashless).compareTo(s.checkSum) < 0) return 0x45;
        s.shiftChecks[s.checkType - 1]++;
        s.shiftSums[s.checkType - 1] = s.shiftSums[s.checkType - 1].add(s.checkSum);
        document("КАССОВЫЙ ЧЕК №" + ++s.checkNumber + "\n" + (s.checkType == 1 ? "ПРИХОД" : "ВОЗВРАТ ПРИХОДА"), s.check + "ИТОГ =" + s.checkSum
                + "\nНАЛИЧНЫМИ =" + cash + "\nБЕЗНАЛИЧНЫМИ =" + cashless
                + "\nСДАЧА =" + cash.add(cashless).subtract(s.checkSum) + "\n");
        clearCheck();
        return 0;
    }

    private void clearCheck() {
        State s = state();
        s.checkType = 0;
        s.checkSum = BigDecimal.ZERO;
        s.check.setLength(0);
    }

    /** A sum as the driver takes it, "1234,50"; null when it is no number */
    private BigDecimal money(String name) {
        String value = str(name).trim().replace(',', '.');
        try {
            return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void document(String title, String body) {
        State s = state();
        print("======== ШТРИХ-М (стенд) ========\n" + title + "\n" + body
                + "КАССИР: " + s.tables.get("2.30.2") + "\nСМЕНА №" + s.shiftNumber + "  ДОК. №" + ++s.docNumber
                + "\nЗН ККТ " + SERIAL + "  " + DateFormats.EFormatter.ddMMyyyyHHmm.format(LocalDateTime.now()) + "\n");
    }
}
