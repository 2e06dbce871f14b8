/*
 * One-shot handoff of a result between threads: a producer calls setResult, which stores the value
 * and wakes every thread blocked in getResult on the same monitor.
 */
package client.cassa.pos.common;

import org.jetbrains.annotations.Nullable;

public class ResultReciever<Res> {

    private
    @Nullable
    Res res;
    /**
     * Separates "no result yet" from a result that is null.
     */
    private boolean recieved = false;


    public synchronized void setResult(@Nullable Res res) {
        this.res = res;
        recieved = true;
        notifyAll();
    }

    /**
     * Blocks until setResult is called, unless a result has already arrived.
     */
    public synchronized Res getResult() {
        if (recieved) {
            return res;
        }
        try {
            // The loop re-checks the flag after each wakeup, so a spurious wakeup does not return
            // early.
            while (!recieved)
                wait();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Ожидание результата прервано", e);
        }
        return res;
    }

    public synchronized Res getResult(long timeout) {
        if (recieved) {
            return res;
        }
        try {
            // For example, with timeout 500 and no result, it waits for what is left of the 500 ms
            // and then returns res, which is still null. A timeout of 0 waits without limit, like
            // getResult().
            long end = System.currentTimeMillis() + timeout;
            for (long left = timeout; !recieved && (timeout == 0 || left > 0); left = end - System.currentTimeMillis())
                wait(timeout == 0 ? 0 : left);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Ожидание результата прервано", e);
        }
        return res;
    }


}
