/*
 * Stand-in: plays the Sberbank pin pad server (ProgID SBRFSRV.Server) for the JACOB stand-in.
 * SParam/GParamString set and read the object's parameters (Amount in kopecks, RequestID,
 * Cheque1251), Clear drops them. NFun runs an operation: 13 check, 4000 pay, 4002 return,
 * 6003/6001/6004 suspend/commit/rollback of this object's last operation, 6000 close of the shift
 * (totals), 6005 the last cheque again. The sum paid and not returned and the shift totals outlive
 * the object (see Device). Refusals use the pin pad's codes: 4300 no amount set, 4308 a wrong
 * amount or a return above what was paid, 4301 an operation it cannot do now.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import report.utils.DateFormats;

final class SbrfSrv extends Device<SbrfSrv.State> {

    private static final int NO_PARAMS = 4300;
    private static final int BAD_OPERATION = 4301;
    private static final int BAD_AMOUNT = 4308;

    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Kopecks paid and not returned */
        long paid;
        /** Shift totals: payments, their kopecks, returns, their kopecks */
        final long[] shift = new long[4];
        int lastId;
        String cheque;
    }

    /** This object's payment waiting for commit, and its return that a rollback undoes (kopecks) */
    private long payPending;
    private long returnDone;

    SbrfSrv() {
        super("pinpad");
    }

    @Override
    State fresh() {
        return new State();
    }

    @Override
    Variant call(String method, Variant[] args) {
        switch (method) {
            case "SParam":
                props.put(args[0].getString(), args[1]);
                return new Variant(0);
            case "GParamString":
                return new Variant(str(args[0].getString()));
            case "Clear":
                props.clear();
                return new Variant(0);
            case "NFun":
                return new Variant(nFun(args[0].getInt()));
            // An unknown method throws IllegalStateException here; in JACOB an unknown name fails
            // with ComFailException.
            default:
                throw new IllegalStateException("Can't map name to dispid: " + method);
        }
    }

    private int nFun(int function) {
        State s = state();
        long amount;
        switch (function) {
            case 13:
                return 0;
            case 4000:
                amount = amount();
                if (amount <= 0) return amount == 0 ? NO_PARAMS : BAD_AMOUNT;
                payPending = amount;
                cheque("ОПЛАТА", amount);
                return 0;
            case 4002:
                amount = amount();
                if (amount <= 0 || amount > s.paid) return amount == 0 ? NO_PARAMS : BAD_AMOUNT;
                s.paid -= amount;
                s.shift[2]++;
                s.shift[3] += amount;
                returnDone = amount;
                cheque("ВОЗВРАТ ПОКУПКИ", amount);
                return 0;
            case 6003:
                return payPending > 0 ? 0 : BAD_OPERATION;
            case 6001:
                if (payPending == 0) return BAD_OPERATION;
                s.paid += payPending;
                s.shift[0]++;
                s.shift[1] += payPending;
                payPending = 0;
                return 0;
            case 6004:
                if (payPending == 0 && returnDone == 0) return BAD_OPERATION;
                if (returnDone > 0) {
                    s.paid += returnDone;
                    s.shift[2]--;
                    s.shift[3] -= returnDone;
                }
                cheque("ОТМЕНА", payPending + returnDone);
                payPending = returnDone = 0;
                return 0;
            case 6000:
                cheque("СВЕРКА ИТОГОВ\nОПЛАТА: " + s.shift[0] + " НА " + rub(s.shift[1])
                        + "\nВОЗВРАТ: " + s.shift[2] + " НА " + rub(s.shift[3]), -1);
                s.shift[0] = s.shift[1] = s.shift[2] = s.shift[3] = 0;
                return 0;
            case 6005:
                if (s.cheque == null) return BAD_OPERATION;
                props.put("Cheque1251", new Variant(s.cheque));
                return 0;
            default:
                return BAD_OPERATION;
        }
    }

    /** The Amount parameter in kopecks: 0 when it is not set, -1 when it is no positive number */
    private long amount() {
        String amount = str("Amount").trim();
        if (amount.isEmpty()) return 0;
        try {
            return Long.parseLong(amount) > 0 ? Long.parseLong(amount) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String rub(long kopecks) {
        return BigDecimal.valueOf(kopecks, 2).toPlainString() + " руб.";
    }

    /** Makes the cheque of an operation (amount -1: none) and gives it a request id */
    private void cheque(String title, long amount) {
        State s = state();
        s.lastId++;
        s.cheque = "СБЕРБАНК (стенд)\n" + title + "\nТерминал: 00000001  Чек: " + s.lastId + "\n"
                + DateFormats.EFormatter.ddMMyyyyHHmm.format(LocalDateTime.now()) + "\n"
                + (amount < 0 ? "" : "Карта: ************0000\nСумма: " + rub(amount) + "\n") + "ОДОБРЕНО\n";
        props.put("RequestID", new Variant(String.valueOf(s.lastId)));
        props.put("Cheque1251", new Variant(s.cheque));
        print(s.cheque);
    }
}
