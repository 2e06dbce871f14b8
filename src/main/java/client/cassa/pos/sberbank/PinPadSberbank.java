/*
 * Runs pin-pad operations (status check, payment, refund and shift close) through a COM server
 * driven with the Jacob library, each submitted as a task to a shared worker executor so the
 * public methods return at once. Each task creates its own COM object, passes inputs through
 * SParam, runs NFun with a function code, reads outputs with GParamString, and in finally calls
 * Clear and safeRelease. Results go back through listener wrappers that repost every callback onto
 * the Swing event thread. Pay and return hand the terminal's cheque to the caller for saving, wait
 * for a boolean reply, then confirm or roll back on the terminal. OPERATION_COUNTER tracks
 * completed operations per shift and feeds isShiftStarted.
 */
package client.cassa.pos.sberbank;

import client.cassa.Executors;
import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.sberbank.listener.PinPadCheckListener;
import client.cassa.pos.sberbank.listener.PinPadListener;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.pos.sberbank.listener.PinPadReturnListener;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class PinPadSberbank {
	
	private static final int CHEQUES_SAVED_MAX_NUMBER = 10;
	@NotNull private static final AtomicInteger SAVED_CHEQUES = new AtomicInteger(0);
	
	/**
	 * Incremented after each confirmed pay or return and reset to zero only by a successful
	 * closeShift; atomic because worker tasks write it while isShiftStarted may read it from
	 * another thread.
	 */
	@NotNull private static final AtomicInteger OPERATION_COUNTER = new AtomicInteger(0);
	
	/**
	 * COM server name passed to the ActiveXComponent constructor in every operation.
	 */
	@NotNull private static final String APP_NAME = "SBRFSRV.Server";
	/**
	 * All public operations run here, never on the caller's thread; results are known only through
	 * the listener.
	 */
	@NotNull private static final ExecutorService pinpadExecutor = Executors.workerExecutor;
	
	/**
	 * Passed to ResultReciever.getResult as the limit on waiting for the caller's save decision.
	 */
	private static final long TSERVER_TIMEOUT = 30000;
	
	/**
	 * Static-only class; no instances are created.
	 */
	private PinPadSberbank()
	{
	
	}
	
	//Проверка статуса пин-пада
	public static void check (@NotNull final PinPadCheckListener listener) {
		// Zero from NFun means ready and goes to onSuccess; any other code goes to onError with
		// that code; an exception, such as failure to create the COM object, goes to
		// onUnexpectedError.
		pinpadExecutor.submit(new Callable<Void>() {
			@Override
			public Void call ()
			{
				ActiveXComponent sbrfOle = null;
				
				// The wrapper reposts callbacks to the event thread, so listener code may touch
				// Swing components directly.
				final PinPadCheckListener listenerWrapper = getListener(listener);
				
				try {
					// If this constructor throws, sbrfOle stays null and the finally block skips
					// Clear and safeRelease.
					sbrfOle = new ActiveXComponent(APP_NAME);
					
					Variant result = sbrfOle.invoke("NFun", Functions.CHECK); //Проверка статуса пин-пада
					if (result.getInt() == 0) {
						listenerWrapper.onSuccess();
					} else {
						listenerWrapper
								.onError(new SberbankException("Пин-пад не готов к работе.\n", result.getInt()));
					}
				} catch (Exception e) {
					listenerWrapper.onUnexpectedError(new SberbankException(
							"Вызов ole-объекта для работы с Пин-падом не удался", e));
					// Returning here still runs the finally block, so the COM object is cleared
					// and released on every exit path.
					return null;
				} finally {
					if (sbrfOle != null) {
						sbrfOle.invoke("Clear");
						sbrfOle.safeRelease();
					}
				}
				return null;
			}
		});
	}
	
	//Оплата пин-падом
	public static void pay (
			@NotNull final PinPadPayListener listener, final long orderId, @NotNull final BigDecimal amount)
	{
		pinpadExecutor.submit(new Callable<Void>() {
			@Override
			public Void call ()
			{
				ActiveXComponent sbrfOle = null;
				
				final PinPadPayListener listenerWrapper = getListener(listener);
				
				try {
					sbrfOle = new ActiveXComponent(APP_NAME);
					
					// Amount must be set before the PAY call, which reads it from the object's
					// parameters.
					setAmount(sbrfOle, amount);
					
					//Оплата
					Variant result = sbrfOle.invoke("NFun", Functions.PAY);
					// A failed PAY is reported with the terminal's code and no save is requested.
					if (result.getInt() != 0) {
						listenerWrapper
								.onError(new SberbankException("Пин-Паду не удалось выполнить оплату.\n", result.getInt()));
						return null;
					}
					
					final String requestId = getParamString(sbrfOle, "RequestID");
					
					// The UNCONFIRMED result is kept and its success is sent to the caller as the
					// confirmPay flag, then reused below to choose confirm, rollback or error.
					result = sbrfOle.invoke("NFun", Functions.UNCONFIRMED);
					
					//запрос на сохранение чека пин-пада
					String cheque = getParamString(sbrfOle, "Cheque1251");
					ResultReciever<Boolean> reciever = new ResultReciever<Boolean>();
					// The save callback runs later on the event thread; the caller must complete
					// reciever there, since this worker thread blocks on it next.
					listenerWrapper.savePayOperation(reciever, (result.getInt() == 0), cheque);
					
					// Four outcomes follow: saved and UNCONFIRMED ok leads to CONFIRMED; saved but
					// UNCONFIRMED failed is an error; not saved but UNCONFIRMED ok leads to
					// ROLLBACK; neither ok is an error with no rollback.
					final boolean savingOperationSuccess = reciever.getResult(TSERVER_TIMEOUT);
					
					if (savingOperationSuccess) {
						
						// 6001 is sent only when the save succeeded and 6003 returned 0. If the
						// save succeeded but 6003 failed, the pay is reported as failed.
						if (result.getInt() == 0) {
							result = sbrfOle.invoke("NFun", Functions.CONFIRMED);
							if (result.getInt() != 0) {
								listenerWrapper.onError(new SberbankException(
										"Пин-Паду не удалось выполнить оплату. Товар не отдаем, если клиент считает, что деньги списаны\n" +
												"предлагаем клиенту написать претензию или сами пишем в Сбербанк с просьбой отменить операцию.\n",
										result.getInt()));
								return null;
							}
							// The counter grows only once CONFIRMED also returned zero, so a
							// failed confirm leaves isShiftStarted unchanged.
							OPERATION_COUNTER.incrementAndGet();
							listenerWrapper.onSuccess();
						} else {
							listenerWrapper.onError(new SberbankException(
									"Пин-Паду не удалось выполнить оплату. Товар не отдаем, если клиент считает, что деньги списаны\n" +
											"предлагаем клиенту написать претензию или сами пишем в Сбербанк с просьбой отменить операцию.\n",
									result.getInt()));
						}
						
					} else if (result.getInt() == 0) {
						
						//Откат операции
						result = sbrfOle.invoke("NFun", Functions.ROLLBACK);
						// Rollback runs because the terminal accepted the payment but the caller
						// did not save it.
						if (result.getInt() != 0) {
							listenerWrapper.onError(new SberbankException(
									"Пин-Паду не удалось выполнить откат платежа. Необходимо обратиться в Сбербанк\n" +
											"с информацией об операциях (чеки, контрольные ленты) c просьбой отменить эту операцию.\n",
									result.getInt()));
							return null;
						} else {
							// A successful rollback is still reported through onError, without a
							// code, because the payment did not go through.
							listenerWrapper.onError(new SberbankException("Выполнен откат платежа, т. к. не удалось сохранить платеж в билетной системе."));
							return null;
						}
					} else {
						// Both the save and UNCONFIRMED failed; the error carries UNCONFIRMED's
						// code.
						listenerWrapper.onError(new SberbankException(
								"Пин-Паду не удалось выполнить оплату. Товар не отдаем, если клиент считает, что деньги списаны\n" +
										"предлагаем клиенту написать претензию или сами пишем в Сбербанк с просьбой отменить операцию.\n",
								result.getInt()));
					}
				} catch (Exception e) {
					// Any exception in the try block, including one from the save wait, reaches
					// the listener as onError with the cause attached.
					listenerWrapper
							.onError(new SberbankException("Вызов ole-объекта для работы с Пин-падом не удался",
									e));
					return null;
				} finally {
					if (sbrfOle != null) {
						sbrfOle.invoke("Clear");
						sbrfOle.safeRelease();
					}
				}
				return null;
			}
		});
	}
	
	//Возврат оплаты пин-падом
	public static void returnPay (
			@NotNull final PinPadReturnListener listener, @NotNull final BigDecimal amount)
	{
		// Refund flow: RETURN, then the caller saves the cheque, then success or ROLLBACK; unlike
		// pay there is no separate confirm step.
		pinpadExecutor.submit(new Callable<Void>() {
			@Override
			public Void call ()
			{
				ActiveXComponent sbrfOle = null;
				
				final PinPadReturnListener listenerWrapper = getListener(listener);
				
				try {
					sbrfOle = new ActiveXComponent(APP_NAME);
					
					setAmount(sbrfOle, amount);
					
					//Возврат
					Variant result = sbrfOle.invoke("NFun", Functions.RETURN);
					if (result.getInt() != 0) {
						listenerWrapper.onError(
								new SberbankException("Пин-Паду не удалось выполнить возврат платежа.\n", result.getInt()));
						return null;
					}
					
					String requestId = getParamString(sbrfOle, "RequestID");
					String cheque = getParamString(sbrfOle, "Cheque1251");
					ResultReciever<Boolean> reciever = new ResultReciever<Boolean>();
					// result is always zero here, because a nonzero RETURN code already returned
					// above, so confirmReturn is always true.
					listenerWrapper.saveReturnOperation(reciever, (result.getInt() == 0), cheque);
					
					// A false reply rolls the refund back on the terminal; the counter grows only
					// on a true reply.
					if (!reciever.getResult(TSERVER_TIMEOUT)) {
						//Откат возврата
						result = sbrfOle.invoke("NFun", Functions.ROLLBACK);
						if (result.getInt() != 0) {
							listenerWrapper.onError(new SberbankException(
									"Пин-Паду не удалось откатить возврат платежа.\n",
									result.getInt()));
							return null;
						} else {
							listenerWrapper.onError(new SberbankException(
									"Выполнен откат возврата платежа, т. к. не удалось сохранить чек или операцию возврата в билетной системе."));
							return null;
						}
					} else {
						OPERATION_COUNTER.incrementAndGet();
						listenerWrapper.onSuccess();
					}
				} catch (Exception e) {
					listenerWrapper
							.onError(new SberbankException("Вызов ole-объекта для работы с Пин-падом не удался",
									e));
					return null;
				} finally {
					if (sbrfOle != null) {
						sbrfOle.invoke("Clear");
						sbrfOle.safeRelease();
					}
				}
				return null;
			}
		});
	}
	
	public static boolean isShiftStarted()
	{
		// True once at least one pay or return completed since the last successful closeShift;
		// false at startup.
		return OPERATION_COUNTER.get() > 0;
	}
	
	/**
	 * Closes the terminal shift; only a zero CLOSE result resets the counter and reports success.
	 */
	public static void closeShift (@NotNull final PinPadListener listener)
	{
		pinpadExecutor.submit(new Callable<Void>() {
			@Override
			public Void call ()
			{
				ActiveXComponent sbrfOle = null;
				
				final PinPadListener listenerWrapper = getListener(listener);
				
				try {
					sbrfOle = new ActiveXComponent(APP_NAME);
					
					Variant result = sbrfOle.invoke("NFun", Functions.CLOSE); //Закрытие смены
					if (result.getInt() != 0) {
						listenerWrapper.onError(new SberbankException("Пин-Паду не удалось закрыть смену.\n", result.getInt()));
						return null;
					}
					// On a failed CLOSE this line is never reached, so isShiftStarted stays true.
					OPERATION_COUNTER.set(0);
					
					String cheque = getParamString(sbrfOle, "Cheque1251");
					listenerWrapper.onSuccess();
				} catch (Exception e) {
					listenerWrapper.onError(new SberbankException("Вызов ole-объекта для работы с Пин-падом не удался",
							e));
					return null;
				} finally {
					if (sbrfOle != null) {
						sbrfOle.invoke("Clear");
						sbrfOle.safeRelease();
					}
				}
				return null;
			}
		});
	}
	
	private static void addPayInfo (
			@NotNull final ActiveXComponent sbrfOle, @NotNull final String payInfo)
	{
		setParam(sbrfOle, "PayInfo", payInfo);
		
		sbrfOle.invoke("NFun", Functions.PAY_INFO);
	}
	
	private static void saveChequeInTerminal (
			@NotNull final ActiveXComponent sbrfOle, @NotNull final String requestId)
	{
		setParam(sbrfOle, "QueryRequestID", requestId);
		Variant result = sbrfOle.invoke("NFun", Functions.SEND_CHEQUE);
		
		if (result.getInt() != 0) {
			sendCheques(sbrfOle);
		}
	}
	
	private static void sendCheques (@NotNull final ActiveXComponent sbrfOle)
	{
		//выполняем запрос на пересылку чеков до тех пор, пока терминал не вернет ноль, но не более 20 раз подряд
		for (int i = 0; i < 20; i++) {
			Variant result = sbrfOle.invoke("NFun", Functions.SEND_CHEQUE);
			if (result.getInt() == 0) {
				SAVED_CHEQUES.set(0);
				break;
			}
		}
	}
	
	/**
	 * Converts to minor units, rounding half up: 10.50 becomes 1050.00 and then "1050"; 123.455
	 * becomes 12345.500 and then "12346".
	 */
	private static void setAmount (@NotNull final ActiveXComponent ole, @NotNull final BigDecimal amount)
	{
		String amountKop = amount.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).toString();
		setParam(ole, "Amount", amountKop);
	}
	
	/**
	 * Both name and value go to SParam as string Variants, so numeric inputs such as Amount are
	 * sent as text.
	 */
	private static void setParam (
			@NotNull final ActiveXComponent ole, @NotNull final String paramName, @NotNull final String paramValue)
	{
		Variant paramNameVar = new Variant(paramName);
		Variant paramValueVar = new Variant(paramValue);
		ole.invoke("SParam", new Variant[] { paramNameVar, paramValueVar });
	}
	
	/**
	 * Reads a named output parameter from the last NFun call as a string.
	 */
	private static String getParamString (
			@NotNull final ActiveXComponent ole, @NotNull final String paramName)
	{
		Variant paramNameVar = new Variant(paramName);
		Variant result = ole.invoke("GParamString", new Variant[] { paramNameVar });
		return result.getString();
	}
	
	/**
	 * Each overload wraps one listener type; every callback is posted with invokeLater, so it
	 * returns at once and callbacks reach the listener in the order they were posted.
	 */
	private static PinPadCheckListener getListener (@NotNull final PinPadCheckListener listener)
	{
		return new PinPadCheckListener() {
			@Override
			public void onSuccess ()
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onSuccess();
					}
				});
			}
			
			@Override
			public void onError (final Exception e)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onError(e);
					}
				});
			}
			
			@Override
			public void onUnexpectedError (final Exception e)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onUnexpectedError(e);
					}
				});
			}
		};
	}
	
	/**
	 * Same event-thread reposting for the plain listener used by closeShift, which has only
	 * success and error callbacks.
	 */
	private static PinPadListener getListener (@NotNull final PinPadListener listener)
	{
		return new PinPadListener() {
			@Override
			public void onSuccess ()
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onSuccess();
					}
				});
			}
			
			@Override
			public void onError (final Exception e)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onError(e);
					}
				});
			}
		};
	}
	
	/**
	 * savePayOperation is reposted too, so the worker cannot get the save result as a return value
	 * and waits on the ResultReciever instead.
	 */
	private static PinPadPayListener getListener (@NotNull final PinPadPayListener listener)
	{
		return new PinPadPayListener() {
			@Override
			public void savePayOperation (
					@NotNull final ResultReciever<Boolean> reciever, final boolean confirmPay,
					@NotNull final String cheque)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.savePayOperation(reciever, confirmPay, cheque);
					}
				});
			}
			
			@Override
			public void onSuccess ()
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onSuccess();
					}
				});
			}
			
			@Override
			public void onError (@NotNull final Exception e)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onError(e);
					}
				});
			}
		};
	}
	
	/**
	 * Refund counterpart of the pay wrapper; saveReturnOperation runs on the event thread while
	 * the worker waits on the ResultReciever.
	 */
	private static PinPadReturnListener getListener (
			@NotNull final PinPadReturnListener listener)
	{
		return new PinPadReturnListener() {
			@Override
			public void saveReturnOperation (
					@NotNull final ResultReciever<Boolean> reciever, final boolean confirmReturn,
					@NotNull final String cheque)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.saveReturnOperation(reciever, confirmReturn, cheque);
					}
				});
			}
			
			@Override
			public void onSuccess ()
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onSuccess();
					}
				});
			}
			
			@Override
			public void onError (@NotNull final Exception e)
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run ()
					{
						listener.onError(e);
					}
				});
			}
		};
	}
}
