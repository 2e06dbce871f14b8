/*
 * Wraps another command listener and passes every state, result and error event straight through
 * to it, while letting a thread block until the command has ended. The latch is counted down in a
 * finally block after the wrapped onResult or onError, so a waiting thread is released even when
 * the wrapped listener throws. onState events never release it.
 */
package client.net2.listener;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

/**
 * Передает события другому слушателю и дает дождаться конца команды.
 */
public class LatchNetListener<Q, R> implements NetListener<Q, R> {
    private final NetListener<Q, R> listener;
    /**
     * Count of one: the first onResult or onError opens the latch for good, and any later call
     * changes nothing.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public LatchNetListener(@NotNull NetListener<Q, R> listener) {
        this.listener = listener;
    }

    @Override
    public void onState(@NotNull NetEvent<Q, R> event, @NotNull NetState state) {
        listener.onState(event, state);
    }

    @Override
    public void onResult(@NotNull NetResultEvent<Q, R> result) {
        try {
            listener.onResult(result);
        } finally {
            latch.countDown();
        }
    }

    @Override
    public void onError(@NotNull NetErrorEvent<Q, R> error) {
        try {
            listener.onError(error);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Ждет onResult или onError, не прерываясь.
     */
    public void awaitUninterruptibly() {
        // An interrupt during the wait is remembered and the loop waits again, so only a result or
        // an error ends it. Afterwards the interrupt flag is set again so the caller can still see
        // that an interrupt happened.
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
