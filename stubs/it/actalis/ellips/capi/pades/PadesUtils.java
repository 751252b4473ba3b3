// Stand-in for the outside Ellips CAPI library: replaces its PAdES helper with a simple Java2D drawing
// of a signature appearance (only createVisualSignatureImage is needed).
package it.actalis.ellips.capi.pades;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws a preview picture of a visible signature.
 */
public final class PadesUtils {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int MARGIN = 2;
    private static final float MIN_FONT_SIZE = 1f;

    private PadesUtils() {
    }

    /**
     * Draws the appearance as a width x height picture (at least 1x1): a white background, the
     * image (if any) fitted into the left third, then the text lines to its right. Returns the
     * picture as base64 of a BMP file, without any "data:" prefix.
     */
    public static String createVisualSignatureImage(CapiPDFApparence appearance) throws IOException {
        int width = Math.max(1, appearance.getWidth());
        int height = Math.max(1, appearance.getHeight());
        // BMP writing needs an RGB image without alpha.
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            List<String> lines = appearance.isOnly_image() ? List.of() : textLines(appearance);
            int textX = 0;
            BufferedImage image = appearance.getImage();
            if (image != null) {
                // The image gets the whole box when there is no text, otherwise the left third.
                int imageAreaWidth = lines.isEmpty() ? width : width / 3;
                drawFitted(g, image, 0, 0, imageAreaWidth, height);
                textX = imageAreaWidth;
            }
            drawLines(g, lines, appearance, textX + MARGIN, MARGIN, width - textX - 2 * MARGIN, height - 2 * MARGIN);
        } finally {
            g.dispose();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(picture, "bmp", out)) {
            throw new IOException("No BMP writer available");
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static List<String> textLines(CapiPDFApparence appearance) {
        List<String> lines = new ArrayList<>();
        addIfNotEmpty(lines, "", appearance.getName());
        addIfNotEmpty(lines, "", appearance.getOrganization());
        addIfNotEmpty(lines, "", appearance.getTitle());
        if (appearance.isShowDateTime()) {
            lines.add("Date: " + LocalDateTime.now().format(DATE_TIME));
            addIfNotEmpty(lines, "", appearance.getTimeZone());
        }
        addIfNotEmpty(lines, "Location: ", appearance.getLocation());
        addIfNotEmpty(lines, "Reason: ", appearance.getReason());
        return lines;
    }

    private static void addIfNotEmpty(List<String> lines, String label, String value) {
        if (value != null && !value.isEmpty()) {
            lines.add(label + value);
        }
    }

    /** Draws the image scaled to fit the area, keeping its aspect ratio, centred. */
    private static void drawFitted(Graphics2D g, BufferedImage image, int x, int y, int areaWidth, int areaHeight) {
        if (areaWidth <= 0 || areaHeight <= 0 || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }
        double scale = Math.min((double) areaWidth / image.getWidth(), (double) areaHeight / image.getHeight());
        int drawWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int drawHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
        int drawX = x + (areaWidth - drawWidth) / 2;
        int drawY = y + (areaHeight - drawHeight) / 2;
        g.drawImage(image, drawX, drawY, drawWidth, drawHeight, Color.WHITE, null);
    }

    /** Draws the lines top-down; with scaleFont the font shrinks until every line fits the area. */
    private static void drawLines(Graphics2D g, List<String> lines, CapiPDFApparence appearance,
            int x, int y, int areaWidth, int areaHeight) {
        if (lines.isEmpty() || areaWidth <= 0 || areaHeight <= 0) {
            return;
        }
        float size = Math.max(MIN_FONT_SIZE, appearance.getFontSize());
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(size);
        if (appearance.isScaleFont()) {
            while (size > MIN_FONT_SIZE && !fits(g.getFontMetrics(font), lines, areaWidth, areaHeight)) {
                size = Math.max(MIN_FONT_SIZE, size - 0.5f);
                font = font.deriveFont(size);
            }
        }
        g.setFont(font);
        g.setColor(Color.BLACK);
        FontMetrics metrics = g.getFontMetrics();
        int baseline = y + metrics.getAscent();
        for (String line : lines) {
            g.drawString(line, x, baseline);
            baseline += metrics.getHeight();
        }
    }

    private static boolean fits(FontMetrics metrics, List<String> lines, int areaWidth, int areaHeight) {
        if (metrics.getHeight() * lines.size() > areaHeight) {
            return false;
        }
        for (String line : lines) {
            if (metrics.stringWidth(line) > areaWidth) {
                return false;
            }
        }
        return true;
    }
}
