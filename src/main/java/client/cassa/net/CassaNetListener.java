/*
 * Turns the generic network callbacks for a cash desk request into one call of onGetResponse or
 * onGetResponseFailed per result or error. A response is passed on only when it reports success
 * and its command equals the name of the subclass's getRequestMethod; in every other case a
 * NetException is built instead. State changes are not forwarded.
 */
package client.cassa.net;

import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;

import org.jetbrains.annotations.NotNull;

import server.protocol2.Request;
import server.protocol2.Response;

/**
 * Лисенер кассы: сводит результат и ошибки сети к onGetResponse / onGetResponseFailed.
 */
abstract class CassaNetListener implements NetListener<Request, Response> {
    /**
     * Empty by default, so state changes reach subclasses only if they override this method.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onState(@NotNull NetEvent<Request, Response> netEvent, @NotNull NetState state) {

    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onResult(@NotNull NetResultEvent<Request, Response> netResultEvent) {
        final Response resp = netResultEvent.getResponse();
        // Server failure is checked first, so a failed response is reported with its user message
        // and stack trace even when its command differs too.
        if (!resp.isSuccess()) {
            final NetException e = new NetException(resp.getErrorForUser(), resp.getExceptionStackTrace());
            onGetResponseFailed(e);
            return;
        }

        // Rejects a reply to another command: a request method named A answered with command B
        // fails with a message naming both.
        if (!getRequestMethod().name().equals(netResultEvent.getCommand())) {
            final NetException e = new NetException("Команда в запросе (" + getRequestMethod().name() + ") и ответе(" + netResultEvent.getCommand() + ") не совпадают", null);
            onGetResponseFailed(e);
            return;
        }

        onGetResponse(netResultEvent.getResponse());
    }

    @Override
    public final void onError(@NotNull NetErrorEvent<Request, Response> netErrorEvent) {
        // Transport failures carry no server text, so getErrorForUser and getExceptionStackTrace
        // return null and the failure is the cause.
        onGetResponseFailed(new NetException(netErrorEvent.getFailure()));
    }

    public abstract void onGetResponse(@NotNull Response response);

    public abstract void onGetResponseFailed(@NotNull NetException failure);

    @NotNull
    public abstract RequestMethod getRequestMethod();
}
