/*
 * Counts a twenty-minute reservation down once per second on a caller-supplied scheduler and sends
 * the remaining minutes and seconds to registered listeners on the Swing event thread. start
 * schedules the tick, stop cancels it and resets to full time, update replaces the count with an
 * outside value, and refresh re-sends the current count. Listener adds and removes pass through a
 * single-thread executor. Every touch of the listener list holds the instance monitor, which also
 * orders ticks against update and stop.
 */
package client.cassa.utils;

import client.cassa.listeners.ReservationChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class ReservationUtils {
	private static final int availableReservationTimeSeconds = 20 * 60;
	private final List<ReservationChangedListener> listeners;
	private final ExecutorService singleExecutor;
	private final ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture currentDecreasingReservationTimeTask;
	private AtomicInteger lastValue;

	private boolean isRunning;

	/**
	 * Pads one-character strings to two, so 5 gives "05" and 12 stays "12"; -5 is already two
	 * characters and is returned as "-5".
	 */
	public static String minPairDigits(long value){
		String sValue = String.valueOf(value);
		if(sValue.length() == 1)
			sValue = "0"+sValue;
		return sValue;
	}

	public ReservationUtils(ScheduledExecutorService scheduledExecutorService){
		this.scheduledExecutorService = scheduledExecutorService;
		singleExecutor =  Executors.newSingleThreadExecutor();
		lastValue = new AtomicInteger(availableReservationTimeSeconds);
		listeners = new ArrayList<>();
	}

	public synchronized void addListener(@NotNull ReservationChangedListener listener) {
		// Registration runs later on singleExecutor, so a notification already queued when this
		// returns may not reach the new listener.
		singleExecutor.submit(()-> {
			synchronized (ReservationUtils.this) {
				listeners.add(listener);
			}
		});
	}

	public void removeListener(@NotNull ReservationChangedListener listener) {
		singleExecutor.submit(()-> {
			synchronized (ReservationUtils.this) {
				listeners.remove(listener);
			}
		});
	}

	public synchronized void start(){
		if(!isRunning){
			// Resetting before scheduling makes each start count from 1200 seconds; with zero
			// initial delay the first tick runs at once and shows 19:59.
			lastValue.set(availableReservationTimeSeconds);
			isRunning = true;
			currentDecreasingReservationTimeTask = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					// Ticks do not stop at zero. The counter can go negative, and negative values
					// are shown as 00:00. The tick holds the lock update takes, so a new value is
					// not overwritten by the old one minus one.
					synchronized (ReservationUtils.this) {
						lastValue.set(lastValue.get() - 1);
						refreshLeftReservationTime(lastValue.get());
					}
				}
			}, 0,1, TimeUnit.SECONDS);
		}
	}

	public synchronized void stop(){
		if(currentDecreasingReservationTimeTask != null){
			// After cancelling, listeners are told the full time again, so the display reads 20:00
			// while stopped.
			currentDecreasingReservationTimeTask.cancel(true);
			lastValue.set(availableReservationTimeSeconds);
			refreshLeftReservationTime(availableReservationTimeSeconds);
			isRunning = false;
		}
	}

	public void refresh(){
		refreshLeftReservationTime(lastValue.get());
	}

	public synchronized void update(long newValue){
		lastValue.set((int) newValue);
		// update(0) on a running countdown goes through stop, which resets to 1200 and shows
		// 20:00; when not running, the count stays 0 and nothing is sent. The int cast keeps only
		// the low 32 bits of the long.
		if(newValue == 0){
			if(isRunning)
				stop();
		}else{
			refreshLeftReservationTime((int) newValue);
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	private void refreshLeftReservationTime(int leftSeconds){
		int leftWholeMinutes;
		int leftWholeSeconds;
		// A value above the current count is replaced by the count, so the time shown never rises
		// through this method.
		if(leftSeconds <= lastValue.get()){
			lastValue.set(leftSeconds);
		}else{
			leftSeconds = lastValue.get();
		}

		// Example: 1199 seconds gives 19 minutes and 59 seconds; zero and negative counts show 0
		// and 0.
		if(leftSeconds > 0){
			leftWholeMinutes = leftSeconds/60;
			leftWholeSeconds = leftSeconds - leftWholeMinutes*60;
		}else{
			leftWholeMinutes = 0;
			leftWholeSeconds = 0;
		}

		// Delivery runs on the event dispatch thread with the instance lock held, so listener
		// changes and ticks wait until all listeners have been called.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (ReservationUtils.this) {
					for (ReservationChangedListener listener : listeners) {
						listener.onReservationChanged(leftWholeMinutes, leftWholeSeconds);
					}
				}
			}
		});
	}
}
