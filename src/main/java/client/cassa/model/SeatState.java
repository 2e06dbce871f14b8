package client.cassa.model;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * A seat state as listed beside the plan: its name and the colour the plan's legend gives it.
 */
public class SeatState {
    @NotNull private final String state;
    @NotNull private final Color color;

    /**
     * Both values are fixed at construction, and the class has no setters.
     */
    public SeatState(@NotNull String state, @NotNull Color color) {
        this.state = state;
        this.color = color;
    }

    @NotNull
    public String getState() {
        return state;
    }

    @NotNull
    public Color getColor() {
        return color;
    }
}
