/*
 * Provides a manual test entry point for the fiscal register. It selects the test zone, loads the
 * COM bridge library, sets the cashier and port settings on FiscalRegShtrihM, optionally opens a
 * shift, shows the device serial number and then prints a sale check built from a bundled order.
 * Every device call reports back through a listener, whose callbacks show the outcome or the stack
 * trace in a dialog. The settings and Env.fiscal are static state that each call reads, so they
 * are assigned before any device call.
 */
package client.cassa.pos.kkt.shtrihm;

import client.cassa.Env;
import client.cassa.pos.JacobLibrary;
import client.cassa.pos.kkt.shtrihm.listener.CloseCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.GetSerialListener;
import client.cassa.pos.kkt.shtrihm.listener.OpenCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.PrintCheckListener;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.GUICommons;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;

public class Test {
    private Test() {
    }

    public static void main(String[] args) {
        Pref.setZone(AuthZone.TEST, "bil24");

        // If the load fails it throws IllegalStateException, which ends main before any device
        // setting is made.
        JacobLibrary.load();

        FiscalRegShtrihM.setPasswordCashier("30");
        FiscalRegShtrihM.setPasswordAdmin("30");
        FiscalRegShtrihM.setCashierName("Тестовый кассир");
        // Port 3 and department 1 are fixed for this test run.
        FiscalRegShtrihM.setComPort(3);
        FiscalRegShtrihM.setDepartment(1);
        // НДС 20% (id 5 в Биллинге), как у чеков ниже; без платёжного агента (id 0)
        Env.fiscal = new CassaFiscal(5, 5, 0);


        // The -open flag may appear anywhere in args and needs an exact match.
        if (isArgPresent("-open", args)) {
            openCashierShift();
        }
        showSerialNumber();




        // The order is read from the classpath at /resources/order_kopeyki.
        printCheckSale("order_kopeyki");

    }

    private static void printCheckSale(@NotNull final String ordername) {
        try {
            // A missing resource makes getResource return null, so openStream throws; the catch
            // below turns that into an error dialog.
            CassaOrder order = CassaUtil.load(Test.class.getResource("/resources/" + ordername).openStream());
            FiscalRegShtrihM.printCheckSale(new PrintCheckListener() {
                @Override
                public void onCheckPrinted() {
                    GUICommons.showMessageDialog(null, "Чек распечатан");
                }

                @Override
                public void onError(@NotNull Exception e) {
                    GUICommons.showErrorStackTraceDialog(null, null, e);
                }
            }, order, false, null, null, CassaUtil.getPaymentAgentByBilId(Env.fiscal.getPaymentAgentId()), FiscalRegShtrihM.Tax.TAX20, FiscalRegShtrihM.Tax.TAX20, false); // Pref.getCheckGrouping() требует пользователя Кассы
        } catch (Exception e) {
            GUICommons.showErrorStackTraceDialog(null, null, e);
        }
    }

    private static void printCheckSaleReturn(@NotNull final String ordername) {
        try {
            CassaOrder order = CassaUtil.load(Test.class.getResource("/resources/" + ordername).openStream());
            // A return takes only the order's ticket list, not the whole order.
            FiscalRegShtrihM.printCheckSaleReturn(new PrintCheckListener() {
                @Override
                public void onCheckPrinted() {
                    GUICommons.showMessageDialog(null, "Чек распечатан");
                }

                @Override
                public void onError(@NotNull Exception e) {
                    GUICommons.showErrorStackTraceDialog(null, null, e);
                }
            }, order.getTicketList(), true, false, null, CassaUtil.getPaymentAgentByBilId(Env.fiscal.getPaymentAgentId()), FiscalRegShtrihM.Tax.TAX20, FiscalRegShtrihM.Tax.TAX20);

        } catch (Exception e) {
            GUICommons.showErrorStackTraceDialog(null, null, e);
        }
    }

    private static void showSerialNumber() {
        FiscalRegShtrihM.getSerialNumber(new GetSerialListener() {
            @Override
            public void onGetSerial(@NotNull String serialNumber) {
                GUICommons.showMessageDialog(null, serialNumber);
            }

            @Override
            public void onError(@NotNull Exception e) {
                GUICommons.showErrorStackTraceDialog(null, null, e);
            }
        });
    }

    private static void openCashierShift() {
        FiscalRegShtrihM.openCashierShift(new OpenCashierShiftListener() {
            @Override
            public void onCashierShiftOpened() {
                GUICommons.showMessageDialog(null, "Смена открыта");
            }

            @Override
            public void onError(@NotNull Exception e) {
                GUICommons.showErrorStackTraceDialog(null, null, e);
            }
        });
    }

    private static void closeCashierShift() {
        FiscalRegShtrihM.closeCashierShift(new CloseCashierShiftListener() {
            @Override
            public void onCashierShiftClosed() {
                GUICommons.showMessageDialog(null, "Смена закрыта");
            }

            @Override
            public void onError(@NotNull Exception e) {
                GUICommons.showErrorStackTraceDialog(null, null, e);
            }
        });
    }

    /**
     * Matches whole arguments only and is case-sensitive, so "-OPEN" does not match "-open".
     */
    private static boolean isArgPresent(@NotNull String keyName, @NotNull String[] args) {
        for (String arg : args) {
            if (keyName.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private static String getArgValue(@NotNull String keyName, @NotNull String defaultValue, String[] args) {
        String value = null;
        // The loop stops before the last element, so args[i + 1] always exists, and a key given as
        // the last argument falls back to the default. Later matches overwrite earlier ones. For
        // example, {"-port", "5"} yields "5", while {"-port", "-open"} yields the default, because
        // the next argument starts with "-".
        for (int i = 0; i < args.length - 1; i++) {
            if (keyName.equals(args[i])) {
                value = args[i + 1].startsWith("-") ? null : args[i + 1];
            }
        }
        return value != null ? value : defaultValue;
    }
}
