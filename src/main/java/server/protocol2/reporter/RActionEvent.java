package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Сеанс для фильтра отчетов, как он показан пользователю.
 */
public class RActionEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotNull private final String stringView;

    /**
     * Private: instances come only from withStringView; the text is the whole content, with no id
     * behind it.
     */
    private RActionEvent(@NotNull String stringView) {
        this.stringView = stringView;
    }

    /** Сеанс, заданный только текстом, например «Сеанс: любой». */
    @NotNull
    public static RActionEvent withStringView(@NotNull String stringView) {
        return new RActionEvent(stringView);
    }

    @NotNull
    public String getStringView() {
        return stringView;
    }
}
