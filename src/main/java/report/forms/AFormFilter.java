package report.forms;

import excel.enums.EStyle;
import excel.wraps.WrapSheet;

import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.enums.EHeader;
import report.exceptions.ValidationException;
import report.models.ExcelPeriod;
import report.models.Filter;
import report.utils.DateFormats;

/**
 * Форма по фильтру: лист с заголовком, шапкой из условий фильтра, таблицей данных формы и подписью.
 * Данные задает generateData формы, лист строит {@link #build()}.
 * @param <T> данные, из которых форма заполняет таблицу
 */
public abstract class AFormFilter<T> {
    /** Title and header lines are merged over this many columns, so autoSizeColumn does not widen column A for them. */
    private static final int HEADER_COLUMNS = 8;

    @NotNull
    private final EForm form;
    @Nullable
    private final String title;
    @Nullable
    private final String sign;
    @NotNull
    private final Filter filter;
    @NotNull
    private final ZoneId zoneId;
    private final boolean charge;
    private final boolean discount;
    @NotNull
    private final Header header = new Header();
    @Nullable
    private T data;

    /**
     * @param title    заголовок вместо заголовка формы
     * @param sign     подпись под таблицей
     * @param charge   суммы с сервисным сбором; null — без
     * @param discount суммы за вычетом скидки; null — без
     * @throws ValidationException если нет фильтра или часового пояса
     */
    protected AFormFilter(@NotNull EForm form, @Nullable String title, @Nullable String sign, @Nullable Filter filter,
                          @Nullable ZoneId zoneId, @Nullable Boolean charge, @Nullable Boolean discount) throws ValidationException {
        // Both are checked here, so build and the forms can use getFilter and getZoneId without
        // null checks.
        if (filter == null) throw ValidationException.absent("Фильтр");
        if (zoneId == null) throw ValidationException.absent("Часовой пояс");
        this.form = form;
        this.title = title;
        this.sign = sign;
        this.filter = filter;
        this.zoneId = zoneId;
        // A null flag means off, the same as FALSE.
        this.charge = Boolean.TRUE.equals(charge);
        this.discount = Boolean.TRUE.equals(discount);
    }

    /**
     * Заполняет шапку условиями фильтра; формы убирают лишние и добавляют свои.
     */
    protected void fillHeader() {
        ExcelPeriod period = filter.getPeriod();
        if (period != null) {
            // Both bounds are printed as stored, as local times of the form's zone, with no zone
            // conversion.
            header.add(EHeader.PERIOD, "с " + DateFormats.EFormatter.ddMMyyyyHHmm.format(period.getFrom())
                    + " по " + DateFormats.EFormatter.ddMMyyyyHHmm.format(period.getTo()));
        }
        // addSet skips conditions that are not set, so they get no header line.
        addSet(EHeader.PERIOD_TYPE, filter.getPeriodType(), t -> t.getTitle());
        addSet(EHeader.ORGANIZER, filter.getOrganizer(), o -> o.getName());
        addSet(EHeader.CITY, filter.getCity(), c -> c.getName());
        addSet(EHeader.VENUE, filter.getVenue(), v -> v.getName());
        addSet(EHeader.ACTION, filter.getAction(), a -> a.getName());
        addSet(EHeader.ACTION_EVENT, filter.getActionEvent(), e -> e.getStringView());
        addSet(EHeader.AGENT, filter.getAgent(), a -> a.getName());
        addSet(EHeader.FRONTEND, filter.getFrontend(), f -> f.getName());
        addSet(EHeader.ACQUIRING, filter.getAcquiring(), a -> a.getFullName());
        addSet(EHeader.GATEWAY, filter.getGateway(), g -> g.getFullName());
        // The two flags always get a line, shown as да or нет, even when false.
        header.add(EHeader.FULL_REPORT, filter.isFullReport()).add(EHeader.ALL_STATUSES, filter.isAllStatuses());
    }

    /**
     * The view function is called only for a non-null value.
     */
    private <V> void addSet(@NotNull EHeader key, @Nullable V value, @NotNull Function<V, String> view) {
        if (value != null) header.add(key, view.apply(value));
    }

    /** Заполняет лист таблицей формы, начиная с текущей строки. */
    protected abstract void fillSheet(@NotNull WrapSheet sheet, @NotNull T data);

    /**
     * Строит книгу формы.
     * @throws ValidationException если данные не заданы
     */
    @NotNull
    public XSSFWorkbook build() throws ValidationException {
        // The data must be set by the form's generateData before build.
        if (data == null) throw ValidationException.absent("Данные формы");
        XSSFWorkbook workbook = new XSSFWorkbook();
        WrapSheet sheet = new WrapSheet(workbook, form.getName());
        // The title is always row 0; the form's own title is used when no title was passed.
        sheet.createRow().setHeightInPoints(20).createCell(title != null ? title : form.getTitle(), EStyle.TITLE);
        // The title is merged over columns A to H (0 to 7).
        sheet.addMergedRegion(0, 0, 0, HEADER_COLUMNS - 1);

        // Clearing first keeps a repeated build from carrying over lines of the previous call;
        // subclasses may remove or add lines in fillHeader.
        header.clear();
        fillHeader();
        for (Map.Entry<EHeader, String> entry : header.entrySet()) {
            // The region is merged at the current index before createRow moves past that row, so
            // the merge covers the row created next.
            sheet.addMergedRegion(sheet.getRowCurrentIndex(), sheet.getRowCurrentIndex(), 0, HEADER_COLUMNS - 1);
            sheet.createRow().createCell(entry.getKey().getTitle() + ": " + entry.getValue(), EStyle.TEXT);
        }
        // Leaves one empty row between the header and the table.
        sheet.incRowCurrentIndex();

        fillSheet(sheet, data);

        if (sign != null) {
            // Leaves one empty row between the table and the signature.
            sheet.incRowCurrentIndex();
            sheet.addMergedRegion(sheet.getRowCurrentIndex(), sheet.getRowCurrentIndex(), 0, HEADER_COLUMNS - 1);
            sheet.createRow().createCell(sign, EStyle.TEXT);
        }
        return workbook;
    }

    @NotNull
    protected Header getHeader() {
        return header;
    }

    protected void setData(@NotNull T data) {
        this.data = data;
    }

    @NotNull
    protected Filter getFilter() {
        return filter;
    }

    @NotNull
    protected ZoneId getZoneId() {
        return zoneId;
    }

    protected boolean isCharge() {
        return charge;
    }

    protected boolean isDiscount() {
        return discount;
    }

    /**
     * Строки шапки по порядку добавления; да/нет для флагов.
     */
    protected static final class Header extends LinkedHashMap<EHeader, String> {
        private static final long serialVersionUID = 1L;

        @NotNull
        public Header add(@NotNull EHeader key, @NotNull Object value) {
            // A Boolean becomes да or нет. Adding a key again replaces its value but keeps its
            // first position.
            put(key, value instanceof Boolean ? ((Boolean) value ? "да" : "нет") : value.toString());
            return this;
        }
    }
}
