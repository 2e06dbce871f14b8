/*
 * Command-line harness that sets the test zone and loads the JACOB library, then runs one pin-pad
 * operation. The operation is chosen by the first flag present among -check, -pay, -return and
 * -closeShift, checked in that order. Each operation hands PinPadSberbank an anonymous listener
 * that prints the outcome and shows a dialog. The save callbacks for pay and return always set
 * true on the receiver. With no recognized flag, main returns without doing anything.
 */
package client.cassa.pos.sberbank;

import client.cassa.pos.JacobLibrary;
import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.sberbank.listener.PinPadCheckListener;
import client.cassa.pos.sberbank.listener.PinPadListener;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.pos.sberbank.listener.PinPadReturnListener;
import client.cassa.utils.GUICommons;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Класс с методами для быстрого теста работы с методами Sberbank Pin-pad.
 */
public class Test {

	private Test() {
		//private constructor
	}

	public static void main(String[] args) {
		// Zone and native library are set up before any branch, so every operation runs with them
		// already in place.
		Pref.setZone(AuthZone.TEST, "bil24");
		JacobLibrary.load();

		// Fixed order id passed with every -pay run.
		final long orderId = 1011;

		BigDecimal amount = BigDecimal.valueOf(0.01);

		//Проверка связи
		if (isArgPresent("-check", args)) {
			check();
			return;
		}

		//Покупка
		if (isArgPresent("-pay", args)) {
			// Reads the token after -pay, e.g. "-pay 10" gives 10. A missing value or one starting
			// with '-' falls back to 0.01. A non-numeric value makes Double.parseDouble throw
			// NumberFormatException.
			amount = BigDecimal.valueOf(Double.parseDouble(getArgValue("-pay", "0.01", args)));
			pay(orderId, amount);
			return;
		}

		//Возврат
		if (isArgPresent("-return", args)) {
			// -return reads its amount the same way as -pay but sends no order id.
			amount = BigDecimal.valueOf(Double.parseDouble(getArgValue("-return", "0.01", args)));
			returnPay(amount);
			return;
		}

		//Закрытие смены
		if (isArgPresent("-closeShift", args)) {
			closeShift();
			return;
		}
	}

	private static void check() {
		PinPadSberbank.check(new PinPadCheckListener() {
			@Override
			public void onSuccess() {
				System.out.println("Success!");
				GUICommons.showMessageDialog(null, "Success!");
			}

			@Override
			public void onError(Exception e) {
				System.err.println("Pin-Pad Error!");
				e.printStackTrace();
				GUICommons.showErrorStackTraceDialog(null, "Pin-Pad Error!", e);
			}

			@Override
			public void onUnexpectedError(Exception e) {
				System.err.println("Fail!");
				e.printStackTrace();
				GUICommons.showErrorStackTraceDialog(null, "Fail!", e);
			}
		});
	}

	private static void pay(long orderId, @NotNull BigDecimal amount) {
		PinPadSberbank.pay(new PinPadPayListener() {

			@Override
			public void savePayOperation(@NotNull ResultReciever<Boolean> reciever, boolean confirmPay, @NotNull String cheque) {
				// Sets true on the receiver whatever confirmPay and the cheque text are.
				reciever.setResult(true);
			}

			@Override
			public void onSuccess() {
				System.out.println("Success!");
				GUICommons.showMessageDialog(null, "Success!");
			}

			@Override
			public void onError(@NotNull Exception e) {
				System.err.println("Fail!");
				e.printStackTrace();
				GUICommons.showErrorStackTraceDialog(null, "Fail!", e);
			}
		}, orderId, amount);
	}

	private static void returnPay(@NotNull BigDecimal amount) {
		PinPadSberbank.returnPay(new PinPadReturnListener() {

			@Override
			public void saveReturnOperation(@NotNull ResultReciever<Boolean> reciever, boolean confirmReturn, @NotNull String cheque) {
				reciever.setResult(true);
			}

			@Override
			public void onSuccess() {
				System.out.println("Success!");
				GUICommons.showMessageDialog(null, "Success!");
			}

			@Override
			public void onError(@NotNull Exception e) {
				System.err.println("Fail!");
				e.printStackTrace();
				GUICommons.showErrorStackTraceDialog(null, "Fail!", e);
			}
		}, amount);
	}

	private static void closeShift() {
		PinPadSberbank.closeShift(new PinPadListener() {
			@Override
			public void onSuccess() {
				System.out.println("Success!");
				GUICommons.showMessageDialog(null, "Success!");
			}

			@Override
			public void onError(Exception e) {
				System.err.println("Pin-Pad Error!");
				e.printStackTrace();
				GUICommons.showErrorStackTraceDialog(null, "Pin-Pad Error!", e);
			}
		});
	}

	/**
	 * keyName   ex:"-check"
	 */
	private static boolean isArgPresent(@NotNull String keyName, @NotNull String[] args) {
		// Exact, case-sensitive match against each argument in turn.
		for (String arg : args) {
			if (keyName.equals(arg)) return true;
		}
		return false;
	}

	/**
	 * Ключ с зачением, типа: "-pay 10"
	 */
	@NotNull
	private static String getArgValue(@NotNull String keyName,
									  @NotNull String defaultValue,
									  String[] args) {
		String value = null;
		// The loop stops one short of the end because the value is read from i + 1, so a key given
		// as the last argument yields the default. If the key repeats, its last occurrence decides
		// the result.
		for (int i = 0; i < args.length - 1; i++) {
			if (keyName.equals(args[i])) {

				//если следующим идет другой аргумент, значение не задано
				value = args[i + 1].startsWith("-") ? null : args[i + 1];
			}
		}
		return value == null ? defaultValue : value;
	}
}
