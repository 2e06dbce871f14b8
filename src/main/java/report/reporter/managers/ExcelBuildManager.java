package report.reporter.managers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.exceptions.ValidationException;
import report.forms.AFormFilter;
import report.forms.Form24;
import report.forms.Form25;
import report.forms.Form26;
import report.forms.Form27;
import report.forms.Form5;
import report.models.Filter;

import server.protocol2.reporter.OrderObj;

/**
 * Строит формы программы по фильтру {@link FilterManager} и заданному списку заказов и сохраняет их
 * в .xlsx в папке {@code reports} домашней папки пользователя (user.home); путь печатается в консоль.
 */
public final class ExcelBuildManager {
    @NotNull
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Static state shared by every build; it must be set before build. A null order list makes the
     * form's generateData throw ValidationException.
     */
    @Nullable
    private static String sign;
    @Nullable
    private static List<OrderObj> orderListFilter;

    private ExcelBuildManager() {
    }

    /** Подпись под таблицей форм, см. {@link report.utils.StaticMethods#generateSign}. */
    public static void setSign(@Nullable String sign) {
        ExcelBuildManager.sign = sign;
    }

    /** Заказы, выбранные по фильтру, из которых строятся формы. */
    public static void setOrderListFilter(@Nullable List<OrderObj> orderList) {
        ExcelBuildManager.orderListFilter = orderList;
    }

    /**
     * Строит форму и пишет ее в файл «Форма N_дата_время.xlsx».
     * @return записанный файл
     * @throws ValidationException если нет списка заказов или фильтр не подходит форме
     * @throws IOException         если файл не записать
     */
    @NotNull
    public static File build(@NotNull EForm form) throws ValidationException, IOException {
        // The form is built before any folder or file is created, so a ValidationException leaves
        // nothing on disk.
        XSSFWorkbook workbook = createForm(form).build();
        File folder = new File(System.getProperty("user.home"), "reports");
        // mkdirs runs only when the folder is absent. If it cannot be created, nothing is written.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Не удалось создать папку " + folder);
        File file = new File(folder, form.getName() + '_' + LocalDateTime.now().format(FILE_TIME) + ".xlsx");
        // The workbook is closed in finally even when the write fails. A failed write can leave a
        // partial file.
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } finally {
            workbook.close();
        }
        System.out.println(form.getTitle() + ": отчет сохранен в " + file.getAbsolutePath());
        return file;
    }

    @NotNull
    private static AFormFilter<?> createForm(@NotNull EForm form) throws ValidationException {
        Filter filter = FilterManager.getFilter();
        // The system default zone is read anew on every build.
        ZoneId zoneId = ZoneId.systemDefault();
        switch (form) {
            case FORM_5:
                return new Form5(sign, filter, zoneId).generateData(orderListFilter);
            case FORM_24:
                return new Form24(sign, filter, zoneId).generateData(orderListFilter, null);
            case FORM_25:
                return new Form25(filter, zoneId).generateData(orderListFilter);
            case FORM_26:
                return new Form26(sign, filter, zoneId).generateData(orderListFilter, null);
            case FORM_27:
                return new Form27(sign, filter, zoneId, null, null).generateData(orderListFilter, null);
            default:
                // Reached for EForm values that have no form here.
                throw new IllegalArgumentException(form.name());
        }
    }
}
