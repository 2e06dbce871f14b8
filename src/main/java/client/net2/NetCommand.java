package client.net2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Команда к серверу: имя, запрос и метка отправителя.
 */
public interface NetCommand<Q, R> {
    @NotNull
    String getCommand();

    /**
     * May be null: a command can be sent without a request.
     */
    @Nullable
    Q getRequest();

    /**
     * @throws IllegalStateException если метку не задали
     */
    @NotNull
    Object getRequiredTag();
}
