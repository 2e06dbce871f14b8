/*
 * Two print outcomes, each holding the text that toString returns and getPrintStatus parses back.
 */
package client.cassa.print;

import org.jetbrains.annotations.NotNull;

public enum PrintStatus {
    PRINTED("printed"),
    NOTPRINTED("not printed");

    @NotNull
    private final String status;

    PrintStatus(@NotNull String status) {
        this.status = status;
    }

    @Override
    @NotNull
    public String toString() {
        return status;
    }

    // Matches by prefix, so extra text after the status value is allowed.
    @NotNull
    public static PrintStatus getPrintStatus(@NotNull String status) {
        for (PrintStatus printStatus : PrintStatus.values()) {
            // "not printed, no paper" fails the PRINTED test, then matches NOTPRINTED.
            if (status.startsWith(printStatus.status)) {
                return printStatus;
            }
        }
        // Empty or unrecognised text matches no prefix and ends here.
        throw new IllegalArgumentException("status is not found: " + status);
    }
}
