/*
 * Date highlight policy for LGoodDatePicker calendars. The calendar asks about each date it shows;
 * only the date equal to LocalDate.now() in the default time zone gets a highlight, with a pale
 * yellow background, black text and the tooltip "Сегодня". Every other date gets null, meaning no
 * highlight.
 */
package client.utils;

import com.github.lgooddatepicker.optionalusertools.DateHighlightPolicy;
import com.github.lgooddatepicker.zinternaltools.HighlightInformation;

import java.awt.Color;
import java.time.LocalDate;

import org.jetbrains.annotations.Nullable;

/**
 * Highlights today's date in the calendars of LGoodDatePicker.
 */
public class TodayHighlightPolicy implements DateHighlightPolicy {
    private static final Color TODAY_BACKGROUND = new Color(0xFFE08A);

    @Nullable
    @Override
    public HighlightInformation getHighlightInformationOrNull(LocalDate date) {
        // LocalDate.now() is read on every call rather than cached; a null date is never equal to
        // it and so returns null.
        return LocalDate.now().equals(date) ? new HighlightInformation(TODAY_BACKGROUND, Color.BLACK, "Сегодня") : null;
    }
}
