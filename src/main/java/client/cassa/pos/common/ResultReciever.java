package client.cassa.pos.common;

import org.jetbrains.annotations.Nullable;

public class ResultReciever<Res> {

    private
    @Nullable
    Res res;
    private boolean recieved = false;


    /**
     * Delivers a result, possibly null, and wakes every thread blocked in getResult.
     */
    public synchronized void setResult(@Nullable Res res) {
        this.res = res;
        recieved = true;
        notifyAll();
    }

    /**
     * Blocks until setResult is called, unless a result has already arrived. The single wait has
     * no loop, so a spurious wakeup returns null before any result is set.
     */
    public synchronized Res getResult() {
        if (recieved) {
            return res;
        }
        try {
            wait();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Ожидание результата прервано", e);
        }
        return res;
    }

    /**
     * Like getResult(), but returns null once the timeout in milliseconds runs out; timeout 0
     * means wait without limit.
     */
    public synchronized Res getResult(long timeout) {
        if (recieved) {
            return res;
        }
        try {
            wait(timeout);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Ожидание результата прервано", e);
        }
        return res;
    }


}
