/*
 * Stand-in: what the ticket server stand-in draws - the hall plan of an event as SVG in the format
 * common.svg2.SVGParser describes (with each seat's current state), a blank poster image, and a
 * ticket PDF (PDFBox, with the Liberation Sans font PDFBox carries, for Cyrillic).
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaTariff;

final class Pictures {
    private static final String[] STATE_COLORS = {"#FFFFFF", "#FFFFFF", "#9E9E9E", "#424242"};
    private static final String MY_COLOR = "#43A047";

    private Pictures() {
    }

    /**
     * The hall plan: categories with tariffs in the metadata, one group a row with its seats, the
     * price list and the legend.
     *
     * @param state the seat's sbt:state: 1 free, 2 reserved, 3 sold
     */
    @NotNull
    static byte[] plan(@NotNull Seed.Event event, @NotNull ToIntFunction<Seed.Seat> state) {
        Map<String, List<Seed.Seat>> rows = new LinkedHashMap<>();
        for (Seed.Seat seat : event.seats)
            rows.computeIfAbsent(seat.sector + "|" + seat.row, k -> new ArrayList<>()).add(seat);
        int width = Math.max(460, 120 + 28 * rows.values().stream().mapToInt(List::size).max().orElse(0));
        int height = 90 + 30 * rows.size() + 20 * event.categories.size() + 40;
        StringBuilder svg = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n")
                .append("<svg xmlns='http://www.w3.org/2000/svg' xmlns:sbt='http://www.w3.org/2015/sbt/1.0' width='")
                .append(width).append("' height='").append(height).append("' viewBox='0 0 ").append(width).append(' ').append(height).append("'>\n")
                .append("<style type='text/css'><![CDATA[\n");
        for (Seed.Category category : event.categories)
            if (category.placement) svg.append('.').append(category.index()).append("{fill:").append(category.color).append("}\n");
        for (int i = 1; i < STATE_COLORS.length; i++)
            svg.append(".st").append(i).append("{fill:").append(STATE_COLORS[i]).append("}\n");
        svg.append(".st4{fill:").append(MY_COLOR).append("}\ncircle{stroke:#616161;stroke-width:1}\n]]></style>\n<metadata><sbt:categories>\n");
        for (Seed.Category category : event.categories) {
            if (!category.placement) continue;
            svg.append("<sbt:category sbt:used='1' sbt:id='").append(category.id).append("' sbt:price='").append(category.price)
                    .append("' sbt:color='").append(category.color).append("' sbt:name='").append(esc(category.name))
                    .append("' sbt:index='").append(category.index()).append("'>");
            for (CassaTariff tariff : category.tariffs)
                svg.append("<sbt:tariff sbt:id='").append(tariff.getId()).append("' sbt:name='").append(esc(tariff.getName()))
                        .append("' sbt:price='").append(tariff.getPrice()).append("'/>");
            svg.append("</sbt:category>\n");
        }
        svg.append("</sbt:categories></metadata>\n")
                .append("<rect x='60' y='10' width='").append(width - 120).append("' height='24' fill='#CFD8DC'/>")
                .append("<text x='").append(width / 2).append("' y='27' text-anchor='middle' font-size='14'>Сцена</text>\n");
        int y = 60;
        for (List<Seed.Seat> row : rows.values()) {
            Seed.Seat first = row.get(0);
            svg.append("<text x='10' y='").append(y + 5).append("' font-size='11'>").append(esc(first.sector)).append(", ряд ")
                    .append(esc(first.row)).append("</text>\n<g sbt:sect='").append(esc(first.sector)).append("' sbt:row='").append(esc(first.row)).append("'>");
            int x = 110;
            for (Seed.Seat seat : row) {
                int seatState = state.applyAsInt(seat);
                svg.append("<circle id='s").append(seat.id).append("' cx='").append(x).append("' cy='").append(y)
                        .append("' r='10' class='").append(seat.category.index()).append(seatState > 1 ? " st" + seatState : "")
                        .append("' sbt:seat='").append(seat.number).append("' sbt:id='").append(seat.id)
                        .append("' sbt:cat='").append(seat.category.index()).append("' sbt:state='").append(seatState).append("'/>");
                x += 28;
            }
            svg.append("</g>\n");
            y += 30;
        }
        svg.append("<g id='PriceCategory'>");
        for (Seed.Category category : event.categories) {
            if (!category.placement) continue;
            svg.append("<circle cx='16' cy='").append(y).append("' r='6' fill='").append(category.color).append("'/><text x='28' y='")
                    .append(y + 4).append("' font-size='12'>").append(esc(category.name)).append(" - ").append(category.price).append(" RUB</text>");
            y += 20;
        }
        svg.append("</g>\n<g id='Legend'>");
        String[][] legend = {{"my", MY_COLOR, "мои места"}, {"reserved", STATE_COLORS[2], "забронировано"},
                {"sold", STATE_COLORS[3], "продано"}, {"none", STATE_COLORS[0], "нет в продаже"}};
        int x = 16;
        for (String[] item : legend) {
            svg.append("<circle cx='").append(x).append("' cy='").append(y + 10).append("' r='6' fill='").append(item[1])
                    .append("' sbt:legend='").append(item[0]).append("'/><text x='").append(x + 10).append("' y='").append(y + 14)
                    .append("' font-size='11'>").append(item[2]).append("</text>");
            x += 110;
        }
        return svg.append("</g>\n</svg>\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    /** A blank PNG of the given size (posters, and the barcode and QR-code images of a ticket). */
    @NotNull
    static byte[] blankPng(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @NotNull
    static String pngDataUri(int width, int height) {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(blankPng(width, height));
    }

    /** One ticket on one page, a line of text a line. */
    @NotNull
    static byte[] ticketPdf(@NotNull List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A6);
            document.addPage(page);
            PDFont font;
            try (InputStream in = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                font = PDType0Font.load(document, in);
            }
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(font, 9);
                content.setLeading(14);
                content.newLineAtOffset(16, page.getMediaBox().getHeight() - 28);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
