/*
 * Prints or saves ticket PDFs for an order, keeps the printer, template and save-to-file choices
 * in user preferences, and records a print status per order. Static methods work through one
 * lazily created singleton, which resetInstance can replace so that settings are read again from
 * preferences. printOrSave either merges the PDFs on the worker executor and saves them on the
 * Swing thread, or checks and captures the settings and submits a print task. Errors reach the
 * user as dialogs on the Swing thread. An instance-level printing flag lets only one print run at
 * a time and blocks resetInstance while it is set.
 */
package client.cassa.print;

import client.cassa.Executors;
import client.cassa.utils.FileUtil;
import client.cassa.utils.GUICommons;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaFile;

public class TicketPrinting {
    /**
     * Template key meaning plain A4 paper rather than a thermo blank; the print path compares
     * against it to choose portrait shrink-to-fit instead of sizing paper to the PDF page.
     */
    public final static @NotNull String NO_BLANK        = "\u041b\u0438\u0441\u0442 A4";
    @SuppressWarnings("SpellCheckingInspection")
    private final static @NotNull String NO_BLANK_OLD   = "\u0411\u043b\u0430\u043d\u043a A4";

    private final static @NotNull String PRINTER_KEY = "printer";
    private final static @NotNull String BLANK_KEY = "blank";
    private final static @NotNull String SAVE_TO_FILE_KEY = "saveToFile";
    private final static @NotNull String SAVE_TO_FILE_PATH_KEY = "saveToFilePath";
    private final static @NotNull String SAVE_TO_FILE_FOLDER_PATH_KEY = "saveToFileFolderPath";

    /**
     * Shared instance used by every static accessor; replaced only through resetInstance.
     */
    private static @Nullable TicketPrinting instance;

    private final @NotNull File ticketsFolder;

    private final @NotNull Pref config;
    private final @NotNull Pref printStatusProps;

    /**
     * Chosen print service, or null until one is stored, auto-picked or set; print refuses to
     * start while it is null.
     */
    private @Nullable PrintService printer;
    /**
     * Stored template name, null when none is chosen; an empty stored string is also read back as
     * null.
     */
    private @Nullable String blankName;

    private boolean saveToFile;

    /**
     * Per-instance print-in-progress flag, set by printStart and cleared in every exit path of the
     * print method.
     */
    private AtomicBoolean printing;

    /**
     * Builds a fresh instance so settings reload from preferences, but only when the current
     * instance is not printing; otherwise it throws, so settings never change under a running job.
     */
    public static synchronized @NotNull TicketPrinting resetInstance() {
        if (instance == null || !instance.printing.get()) {
            TicketPrinting printing = new TicketPrinting();
            instance = printing;
            return printing;
        } else
            throw new IllegalStateException("Идет печать. Переключение настроек невозможно");
    }

    private static synchronized @NotNull TicketPrinting instance() {
        if (instance == null)
            instance = new TicketPrinting();
        return instance;
    }

    private TicketPrinting() {
        ticketsFolder = new File(FileUtil.getCassaTmpFolder(Pref.getMainPref()), "tickets");
        ticketsFolder.mkdirs();

        config = Pref.getUserSpecificPref("printing");
        printStatusProps = Pref.getUserSpecificPref("printStatus");

        // A stored printer name that no longer matches any installed service yields null here, so
        // the single-service fallback below can apply.
        printer = getPrinterByName(config.get(PRINTER_KEY, null));
        if (printer == null) {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            // With exactly one service installed it is selected and its name persisted, so a
            // one-printer machine needs no setup; with zero or several the printer stays null.
            if (services.length == 1)
                setInstancePrinter(services[0]);
        }

        blankName = config.get(BLANK_KEY, null);
        if (blankName != null && blankName.isEmpty())
            blankName = null;
        // переход со старого названия бланка A4
        if (NO_BLANK_OLD.equals(blankName)) {
            blankName = NO_BLANK;
            config.put(BLANK_KEY, NO_BLANK);
        }

        // parseBoolean gives true only for "true" ignoring case, so any other stored text means
        // printing mode.
        saveToFile = Boolean.parseBoolean(config.get(SAVE_TO_FILE_KEY, String.valueOf(false)));

        this.printing = new AtomicBoolean(false);
    }


    public static boolean isReady() {
        // Save mode needs nothing else; printing needs both a printer and a template, where
        // NO_BLANK counts as a template.
        return isSaveToFile() || (getPrinter() != null && getThermoTemplateNameOrA4Key() != null);
    }
    public static void printOrSave(long orderId, @NotNull List<CassaFile> pdfList) {
        TicketPrinting instance = instance();
        if (instance.saveToFile) {
            Executors.workerExecutor.submit(() -> {
                try {
                    // Merging runs on the worker thread, while the modal chooser in saveToFile
                    // must open on the Swing thread, hence the hop through invokeLater.
                    byte[] pdfBytes = merge(pdfList);
                    SwingUtilities.invokeLater(() -> {
                        try {
                            instance.saveToFile(orderId, pdfBytes);
                        } catch (IOException e) {
                            TicketPrinting.handleException("не удалось сохранить билеты в файл", e);
                        }
                    });
                } catch (IOException e) {
                    SwingUtilities.invokeLater(() -> TicketPrinting.handleException("не удалось сохранить билеты в файл", e));
                }
            });
        } else
            instance.print(orderId, pdfList);
    }


    /**
     * Checks run on the calling thread before anything is queued, so bad input or missing settings
     * throw straight to the caller instead of appearing later as a dialog.
     */
    private void print(long orderId, @NotNull List<CassaFile> pdfList) {
        final PrintService printer = this.printer;
        final String blankName = this.blankName;
        if (pdfList.isEmpty())
            throw new IllegalArgumentException("Пустой список файлов для печати");
        for (CassaFile file : pdfList)
            if (!file.getName().endsWith(".pdf"))
                throw new IllegalArgumentException("Возможна печать лишь pdf-файлов");

        if (printer == null)
            throw new IllegalStateException("Не определен принтер");

        if (blankName == null)
            throw new IllegalStateException("Не определен шаблон");

        // The task prints with the printer and template checked here, whatever a setter changes
        // before it runs.
        Executors.workerExecutor.submit(() -> {
            try {
                print(orderId, blankName, pdfList, printer);
            } catch (Exception e) {
                // Any failure of the queued job, including printer errors other than an abort,
                // ends up here as an error dialog on the Swing thread.
                SwingUtilities.invokeLater(() -> handleException("не удалось распечатать заказ", e));
            }
        });
    }

    public static byte[] merge(@NotNull List<CassaFile> pdfList) throws IOException {
        if (pdfList.isEmpty())
            throw new IllegalArgumentException("пустой список");
        // A single file is returned as is without PDFBox parsing; two or more are merged in list
        // order into one document.
        if (pdfList.size() == 1)
            return pdfList.get(0).getBytes();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PDFMergerUtility pdfMerger = new PDFMergerUtility();
        for (CassaFile pdf : pdfList)
            pdfMerger.addSource(new ByteArrayInputStream(pdf.getBytes()));
        pdfMerger.setDestinationStream(output);
        // Passing null gives no memory-usage setting, leaving PDFBox to use its default.
        pdfMerger.mergeDocuments(null);
        return output.toByteArray();
    }

    /**
     * Must run on the EDT because it opens a modal chooser. Nothing is written unless the user
     * approves a file. The ".pdf" suffix is added only when missing, so "order" becomes
     * "order.pdf". The last folder is remembered only after a successful write.
     */
    public void saveToFile(long orderId, @NotNull byte[] pdfBytes) throws IOException {
        final String saveToFilePath = config.get(SAVE_TO_FILE_PATH_KEY, null);
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Сохранить");
        if (saveToFilePath != null)
            fileChooser.setCurrentDirectory(new File(saveToFilePath));
        fileChooser.setFileFilter(new FileFilter() {
            @Override public boolean accept(File f) { return f.isDirectory() || f.getName().endsWith(".pdf"); }
            @Override public String getDescription() { return ".pdf"; }
        });
        int result = fileChooser.showSaveDialog(null);
        File selectedFile = fileChooser.getSelectedFile();
        if (result == JFileChooser.APPROVE_OPTION && selectedFile != null) {
            String filename = selectedFile.getName().endsWith(".pdf") ? selectedFile.getName() : selectedFile.getName() + ".pdf";
            writeToFile(selectedFile.getParentFile(), filename, pdfBytes);
            // The status is recorded only after the write returns; if the write throws, the status
            // stays unchanged and the exception reaches the caller.
            saveOrderStatus(orderId, PrintStatus.PRINTED);

            // Stored under the single-file key, separate from the folder key that selectFolder
            // uses for one-by-one saving.
            config.put(SAVE_TO_FILE_PATH_KEY, selectedFile.getParent());
        }
    }

    public void saveToFilesOneByOne(
            long orderId,
            @NotNull List<CassaFile> pdfList,
            @Nullable IDo ido
    ) {
        final File selectedFolder;
        try {
            // Opens a modal chooser, so this method is meant to be called on the Swing thread;
            // only the file writes move to the worker executor.
            selectedFolder = selectFolder();
        } catch (IllegalStateException e) {
            if (ido != null)
                SwingUtilities.invokeLater(ido::fail);
            GUICommons.showErrorDialog(null, "Не удалось сохранить билеты в файлы", e);
            return;
        }
        // даже в случае null нужно вызвать ido.success()
        if (selectedFolder != null) {
            Executors.workerExecutor.submit(() -> {
                try {
                    // Each ticket goes to its own file named by getFSName, replacing any file of
                    // that name; if one write fails, files written before it remain and no status
                    // is saved.
                    for (CassaFile ticketPdf : pdfList)
                        writeToFile(selectedFolder, ticketPdf.getFSName(), ticketPdf.getBytes());

                    saveOrderStatus(orderId, PrintStatus.PRINTED);

                    if (ido != null)
                        SwingUtilities.invokeLater(ido::success);
                } catch (Exception e) {
                    if (ido != null)
                        SwingUtilities.invokeLater(ido::fail);
                    SwingUtilities.invokeLater(() -> GUICommons.showErrorDialog(null, "Не удалось сохранить билеты в файлы", e));
                }
                // Returning a value makes the lambda a Callable, so the checked exceptions of the
                // writes are allowed inside it.
                return null;
            });
        } else {
            // Cancelling the chooser counts as success, so a caller waiting on ido is always
            // released.
            if (ido != null)
                SwingUtilities.invokeLater(ido::success);
        }

    }

    private @Nullable File selectFolder() {
        final String saveToFilePath = config.get(SAVE_TO_FILE_FOLDER_PATH_KEY, null);
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Выберите папку");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        if (saveToFilePath != null)
            fileChooser.setCurrentDirectory(new File(saveToFilePath));

        // Returns null on cancel or on a chooser error; the last folder is stored only when an
        // existing directory is chosen.
        int result = fileChooser.showSaveDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // A typed path that does not exist is not a directory and throws here; the caller
            // reports it.
            if (!selectedFile.isDirectory())
                throw new IllegalStateException("Выбранный файл не является директорией: " + selectedFile.getAbsolutePath());
            config.put(SAVE_TO_FILE_FOLDER_PATH_KEY, selectedFile.getAbsolutePath());
            return selectedFile;
        }
        return null;
    }

    /**
     * Synchronized so that check and set happen as one step: two jobs racing here cannot both see
     * the flag clear, and the second gets null.
     */
    private synchronized @Nullable TicketPrinting printStart() {
        if (printing.get())
            return null;
        printing.set(true);
        return this;
    }

    private void print(long orderId, @NotNull String blank, @NotNull List<CassaFile> pdfList, @NotNull PrintService printer) throws PrinterException, IOException {
        // A second job arriving while one prints is dropped with a message, not queued.
        if (printStart() == null) {
            SwingUtilities.invokeLater(() -> GUICommons.showMessageDialog(null, "Идет печать. Подождите"));
            return;
        }

        PDDocument pdfDoc;
        try {
            byte[] pdfBytes = merge(pdfList);
            pdfDoc = PDDocument.load(pdfBytes);
        } catch (IOException | RuntimeException e) {
            // The flag has to be cleared here because the finally block below only covers failures
            // after the document is loaded.
            printing.set(false);
            throw e;
        }

        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(printer);

            PageFormat pf = new PageFormat();
            Scaling scaling;
            // For NO_BLANK the default PageFormat is kept in portrait and pages are only ever
            // scaled down; for a thermo blank the paper takes the first page's crop box size, in
            // 1/72-inch points like java.awt Paper, so a 200 by 100 point page gives 200 by 100
            // paper, printed landscape and scaled up or down to fit.
            if (blank.equals(NO_BLANK)) {
                pf.setOrientation(PageFormat.PORTRAIT);
                scaling = Scaling.SHRINK_TO_FIT;
            } else {
                PDRectangle cropBox = pdfDoc.getPage(0).getCropBox();
                Paper paper = new Paper();
                paper.setSize(cropBox.getWidth(), cropBox.getHeight());
                pf.setPaper(paper);
                pf.setOrientation(PageFormat.LANDSCAPE);
                scaling = Scaling.SCALE_TO_FIT;
            }

            // The third argument turns off page borders and the fourth renders pages at 300 dpi.
            PDFPrintable printable = new PDFPrintable(pdfDoc, scaling, false, 300);

            job.setPrintable(printable, pf);
            job.print();

            // The order is marked printed once print returns normally, which means the job was
            // handed to the print service.
            saveOrderStatus(orderId, PrintStatus.PRINTED);
        } catch (PrinterAbortException e) {
            // An abort is reported here and not rethrown; other printer exceptions pass through
            // the finally block to the caller, which shows its own dialog.
            SwingUtilities.invokeLater(() -> TicketPrinting.handleException("проверьте работоспособность принтера!", e));
        } finally {
            printing.set(false);
            pdfDoc.close();
        }
    }

    public static boolean isPrinting() { return instance().printing.get(); }

    public static @Nullable PrintService getPrinter() { return instance().printer; }
    public static void setPrinter(@NotNull PrintService printer) { instance().setInstancePrinter(printer); }
    /**
     * Persists the printer's name, not the service, so the constructor finds it again by name on
     * the next start.
     */
    private void setInstancePrinter(@NotNull PrintService printer) {
        this.printer = printer;
        config.put(PRINTER_KEY, printer.getName());
    }

    public static void setThermoTemplateName(@Nullable String blankName) {
        TicketPrinting instance = instance();
        instance.blankName = blankName;
        // A null template is stored as an empty string, which the constructor reads back as null.
        instance.config.put(BLANK_KEY, blankName == null ? "" : blankName);
    }
    /**
     * Returns any chosen template including NO_BLANK, so callers can tell whether a choice was
     * made at all.
     */
    public static @Nullable String getThermoTemplateNameOrA4Key() {
        String blankName = instance().blankName;
        if (blankName == null || blankName.isEmpty())
            return null;
        return blankName;
    }
    public static @Nullable String getThermoTemplateNameOrNull() {
        String blankName = instance().blankName;
        if (blankName == null || blankName.isEmpty())
            return null;
        // Maps NO_BLANK to null so callers get a name only when a thermo template is selected.
        return NO_BLANK.equals(blankName) ? null : blankName;
    }

    public static void setSaveToFile(boolean saveToFile) {
        TicketPrinting instance = instance();
        instance.saveToFile = saveToFile;
        instance.config.put(SAVE_TO_FILE_KEY, Boolean.toString(saveToFile));
    }
    public static boolean isSaveToFile() { return instance().saveToFile; }

    static private @Nullable PrintService getPrinterByName(@Nullable String name) {
        if (name == null)
            return null;
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        // Names must match exactly; the first service with that name wins.
        for (PrintService printer : services)
            if (printer.getName().equals(name))
                return printer;
        return null;
    }

    private void saveOrderStatus(long orderId, @NotNull PrintStatus status) {
        // Keys are the decimal order id, so order 42 is stored under "42".
        printStatusProps.put(Long.toString(orderId), status.toString());
    }
    public static @NotNull PrintStatus getOrderStatus(long orderId) {
        String printStatusStr = instance().printStatusProps.get(Long.toString(orderId), null);
        // An order with no stored entry reads as NOTPRINTED; a stored entry is parsed back from
        // the text that saveOrderStatus wrote.
        return printStatusStr == null ? PrintStatus.NOTPRINTED : PrintStatus.getPrintStatus(printStatusStr);
    }

    /**
     * Serializes the whole document into memory and returns its bytes.
     */
    public static @NotNull byte[] getPdfBytes(@NotNull PDDocument pdfDoc) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        pdfDoc.save(byteStream);
        byteStream.close();
        return byteStream.toByteArray();
    }

    private static @NotNull byte[] readFile(@NotNull File folder, @NotNull String filename) throws IOException {
        File file = new File(folder, filename);
        return Files.readAllBytes(file.toPath());
    }

    private static void writeToFile(@NotNull File folder, @NotNull String filename, @NotNull byte[] bytes) throws IOException {
        File file = new File(folder, filename);
        // Files.write creates the file or truncates an existing one before writing.
        Files.write(file.toPath(), bytes);
    }
    private static void writeToFile(@NotNull File file, @NotNull byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    private static void handleException(@NotNull String message, @NotNull Exception e) {
        // Shows the dialog without a parent window; callers run it on the Swing thread.
        GUICommons.showErrorDialog(null, message, e);
    }

}
