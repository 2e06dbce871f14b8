/*
 * Holds the client's process-wide state in static fields that other code reads and assigns. The
 * static block builds the constant parts: six frame icons, the date and time formatters, and a
 * template of date picker settings. The zone, platform, network pool, console frame, login user
 * and main frame are set elsewhere as the client starts, so they stay null until then. Cashier,
 * shift, fiscal and cart fields are public and plainly meant to be filled later.
 * getRequestDatePickerSettings hands each caller its own copy of the template. Every field starts
 * unset unless the static block, an initializer or startup code gives it a value.
 */
package client.cassa;

import client.component.ConsoleFrame;
import client.component.auth.AuthZone;
import client.net2.service.TypedNetPool;
import client.utils.TodayHighlightPolicy;

import com.github.lgooddatepicker.components.DatePickerSettings;

import java.awt.Image;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaUser;
import server.protocol2.common.LoginUser;

public class Env {
    public static final String ver = "2.5";
    /**
     * Six icons from 16 to 256 pixels, wrapped unmodifiable in the static block, so adding to the
     * list throws.
     */
    public static final List<Image> frameIcons;
    public static final Currency RUB = Currency.getInstance("RUB");
    public static AuthZone zone;
    public static String platform;
    public static boolean posReady;
    public static boolean kktReady;
    /**
     * Assigned in the TCassa constructor; the shutdown hook checks it for null because startup can
     * fail before it is set.
     */
    public static TypedNetPool<Request, Response> net;
    public static ConsoleFrame consoleFrame;
    public static LoginUser loginUser;
    public static List<CassaUser> frontendUserList;
    public static CassaUser cassaUser;
    public static CassaCashierWorkShift actualWorkShift;
    @Nullable
    public static CassaFiscal fiscal;
    public static String serialNumberKKT;
    @NotNull
    public static Set<String> templateSet = Collections.emptySet();
    public static Currency cartCurrency;
    public static final DateTimeFormatter requestDateFormatter;
    public static final DateTimeFormatter eventDateFormatter;
    public static final DateTimeFormatter eventTimeFormatter;
    public static final DateTimeFormatter eventDateTimeFormatter;
    private static final DatePickerSettings requestDatePickerSettings;
    private static final TodayHighlightPolicy todayHighlightPolicy = new TodayHighlightPolicy();
    public static JFrame mainFrame;
    public static ZoneId zoneId;

    static {
        List<Image> icons = new ArrayList<>(6);
        icons.add(new ImageIcon(Env.class.getResource("/resources/icon16.png")).getImage());
        icons.add(new ImageIcon(Env.class.getResource("/resources/icon32.png")).getImage());
        icons.add(new ImageIcon(Env.class.getResource("/resources/icon48.png")).getImage());
        icons.add(new ImageIcon(Env.class.getResource("/resources/icon64.png")).getImage());
        icons.add(new ImageIcon(Env.class.getResource("/resources/icon128.png")).getImage());
        icons.add(new ImageIcon(Env.class.getResource("/resources/icon256.png")).getImage());
        frameIcons = Collections.unmodifiableList(icons);

        String requestDatePattern = "dd.MM.yyyy";
        // Strict, case-insensitive parsing: a date typed in part ("13.12.2") is not read as the
        // year 2. ERA defaults to 1 so that a year read through "yyyy"
        // (year-of-era) always resolves to a common-era date.
        DateTimeFormatterBuilder requestDateBuilder = new DateTimeFormatterBuilder().parseStrict().parseCaseInsensitive().parseDefaulting(ChronoField.ERA, 1L);
        // The pattern is a non-empty literal, so the localized MEDIUM date style is only a
        // fallback for an empty pattern.
        if(requestDatePattern.isEmpty())
            requestDateBuilder.appendLocalized(FormatStyle.MEDIUM, null);
        else
            requestDateBuilder.appendPattern(requestDatePattern);
        requestDateFormatter = requestDateBuilder.toFormatter();

        String eventDatePattern = "dd.MM.yyyy";
        // Lenient parsing, unlike the request formatter, so event dates accept looser input; the
        // ERA default is kept for the same year-of-era reason.
        DateTimeFormatterBuilder eventDateBuilder = new DateTimeFormatterBuilder().parseLenient().parseCaseInsensitive().parseDefaulting(ChronoField.ERA, 1L);
        if(eventDatePattern.isEmpty())
            eventDateBuilder.appendLocalized(FormatStyle.MEDIUM, null);
        else
            eventDateBuilder.appendPattern(eventDatePattern);
        eventDateFormatter = eventDateBuilder.toFormatter();

        String eventTimePattern = "HH:mm";
        // No ERA default here, since a time of day has no year field.
        DateTimeFormatterBuilder eventTimeBuilder = new DateTimeFormatterBuilder().parseLenient().parseCaseInsensitive();
        if(eventTimePattern.isEmpty())
            eventTimeBuilder.appendLocalized(null, FormatStyle.SHORT);
        else
            eventTimeBuilder.appendPattern(eventTimePattern);
        eventTimeFormatter = eventTimeBuilder.toFormatter();

        String eventDateTimePattern = "dd.MM.yyyy HH:mm";
        // Built straight from the pattern, without any of the builder settings above; an empty
        // pattern would fall back to MEDIUM date with SHORT time.
        eventDateTimeFormatter = eventDateTimePattern.isEmpty() ?
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT) :
        DateTimeFormatter.ofPattern(eventDateTimePattern);

        requestDatePickerSettings = new DatePickerSettings();
        // Pickers both show and read dates with the strict request formatter, so "13.12.2" is
        // rejected in the picker as well.
        requestDatePickerSettings.setFormatForDatesCommonEra(requestDateFormatter);
        requestDatePickerSettings.setGapBeforeButtonPixels(0);
        requestDatePickerSettings.setVisibleClearButton(false);
        // A cleared or unfinished date keeps the last valid one, so no picker hands on null; only
        // the request format reads a typed date.
        requestDatePickerSettings.setAllowEmptyDates(false);
        requestDatePickerSettings.setFormatsForParsing(new ArrayList<>());

        // Read once at class load, so a later change of the system default zone is not picked up.
        zoneId = ZoneId.systemDefault();
    }

    @NotNull
    public static DatePickerSettings getRequestDatePickerSettings() {
        // Each caller gets its own copy, so changes one picker makes do not reach the shared
        // template; all copies share one highlight policy instance.
        DatePickerSettings settings = requestDatePickerSettings.copySettings();
        settings.setHighlightPolicy(todayHighlightPolicy);
        return settings;
    }

    private Env() {}
}
