/*
 * Listener on the network pool that prints telemetry for every result and prints server stack
 * traces for failed responses. On a transport error it may ask the user whether to switch to the
 * next address of Env.zone. onError only schedules the question on the Swing event thread; if a
 * modal dialog is open, the question waits until that dialog closes. A yes replaces Env.net with a
 * duplicate built on the new URI, so later NetManager requests use it. A no clears changeUri,
 * which stops further offers from this listener.
 */
package client.cassa.net;

import client.cassa.Env;
import client.component.auth.ZoneURI;
import client.net2.NetCommand;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.listener.TypedNetPoolListener;
import client.utils.Utils;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;

import javax.swing.FocusManager;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

import server.protocol2.Request;
import server.protocol2.Response;

/**
 * Слушатель неудачных запросов NetPool - в случае ошибки, возможно, поможет
 * смена адреса на резервный
 */
public class NetPoolListener implements TypedNetPoolListener<Request, Response> {
	@NotNull
	private final ZoneURI zoneURI;
	/**
	 * Written in showConfirmDialog on the event thread and read in onError; volatile makes that
	 * write visible to whichever thread calls onError.
	 */
	private volatile boolean changeUri = true;

	public NetPoolListener(@NotNull ZoneURI zoneURI) {
		if (zoneURI == null) {
			reportNull(0);
		}

		this.zoneURI = zoneURI;
	}

	/**
	 * Only checks its arguments; state changes trigger nothing else.
	 */
	@Override
	public void onState(@NotNull NetCommand<Request, Response> netCommand, @NotNull NetEvent<Request, Response> event, @NotNull NetState state) {
		if (netCommand == null) {
			reportNull(1);
		}

		if (event == null) {
			reportNull(2);
		}

		if (state == null) {
			reportNull(3);
		}

	}

	@Override
	public void onResult(@NotNull NetCommand<Request, Response> netCommand, @NotNull NetResultEvent<Request, Response> result) {
		if (netCommand == null) {
			reportNull(4);
		}

		if (result == null) {
			reportNull(5);
		}

		// Telemetry is printed for every result, successful or not.
		System.out.println(result.getTelemetry());
		if (!result.getResponse().isSuccess()) {
			String exceptionStackTrace = result.getResponse().getExceptionStackTrace();
			if (exceptionStackTrace != null) {
				// The stack trace is printed only for failed responses that carry one, except when
				// the user-facing error equals this one specific text.
				if (!"Не удалось создать заказ: Ошибка создания заказа. Fan ID недействителен".equals(
						result.getResponse().getErrorForUser()))
				{
					System.err.print(exceptionStackTrace);
				}
			}
		}
	}

	@Override
	public void onError(@NotNull NetCommand<Request, Response> netCommand, @NotNull NetErrorEvent<Request, Response> error) {
		if (netCommand == null) {
			reportNull(6);
		}

		if (error == null) {
			reportNull(7);
		}

		// The failure is printed before any check, so every error is logged even when no address
		// change is offered.
		error.getFailure().printStackTrace();

		if (!changeUri) {
			return;
		}

		if (!zoneURI.hasNext(Env.zone)) {
			return;
		}

		// Failures of LOGOUT and REFRESH commands never lead to the address-change question.
		if (netCommand.getCommand().equals("LOGOUT")
				|| netCommand.getCommand().equals("REFRESH"))
		{
			return;
		}

		// The Swing dialogs must be created on the event dispatch thread, so the question is
		// deferred there.
		SwingUtilities.invokeLater(() -> confirmChangeUri());
	}

	private void confirmChangeUri() {
		// When a modal dialog is active, the question is postponed until it closes; the window
		// listener removes itself, so it fires only once.
		Dialog dialog = Utils.getActiveModalDialog();
		if (dialog != null) {
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					showConfirmDialog();
					dialog.removeWindowListener(this);
				}
			});
		} else {
			showConfirmDialog();
		}
	}

	private void showConfirmDialog() {
		// Checked again because an earlier confirmation may already have moved to the last address
		// before this one runs.
		if (!zoneURI.hasNext(Env.zone)) {
			return;
		}

		Window parent = FocusManager.getCurrentManager().getActiveWindow();
		if (parent == null) {
			parent = Env.mainFrame;
		}

		int res = JOptionPane.showConfirmDialog(parent,
			"Изменить адрес подключения на резервный?", "Вопрос", JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE);

		// Closing the dialog without choosing returns neither option, so nothing changes and later
		// errors may ask again.
		if (res == JOptionPane.NO_OPTION) {
			changeUri = false;
		}

		if (res == JOptionPane.YES_OPTION) {
			URI newUri = zoneURI.setNext(Env.zone);
			// Only the service URI changes; the pool is duplicated around a rebuilt service, and
			// Env.net points to the new pool.
			Env.net = Env.net.duplicate(Env.net.getService().newBuilder().withUri(newUri).build());
			System.out.println("Switched to an alternate URL");

			JOptionPane.showMessageDialog(parent,
					"Адрес подключения изменен. Повторите действие.",
					"Результат", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Maps the numeric codes used above to a parameter name and a method name for the exception
	 * message; unmatched codes fall back to zoneURI and <init>.
	 */
	private static void reportNull(int i) {
		Object[] os = new Object[3];
		switch(i) {
			case 0:
			default:
				os[0] = "zoneURI";
				break;
			case 1:
			case 4:
			case 6:
				os[0] = "netCommand";
				break;
			case 2:
				os[0] = "event";
				break;
			case 3:
				os[0] = "state";
				break;
			case 5:
				os[0] = "result";
				break;
			case 7:
				os[0] = "error";
		}

		os[1] = "client/cassa/net/NetPoolListener";
		switch(i) {
			case 0:
			default:
				os[2] = "<init>";
				break;
			case 1:
			case 2:
			case 3:
				os[2] = "onState";
				break;
			case 4:
			case 5:
				os[2] = "onResult";
				break;
			case 6:
			case 7:
				os[2] = "onError";
		}

		String s = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", os);
		throw new IllegalArgumentException(s);
	}
}
