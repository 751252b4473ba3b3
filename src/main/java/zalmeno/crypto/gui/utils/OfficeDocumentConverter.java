package zalmeno.crypto.gui.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Turns Office documents into PDF with LibreOffice ({@code soffice}, or the command in the system
 * property {@code zalmeno.soffice}).
 */
public class OfficeDocumentConverter {

    private static final Set<String> OFFICE_EXTENSIONS = Set.of("doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "odt", "ods", "odp", "rtf");

    private OfficeDocumentConverter() {
    }

    /**
     * Whether the file is an Office document, by its extension: Word, Excel, PowerPoint,
     * OpenDocument and RTF files.
     */
    public static boolean needConversion(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The comparison ignores case, so "REPORT.DOCX" matches. A name without a dot never
        // matches.
        return dot >= 0 && OFFICE_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase());
    }

    /**
     * Converts the document into a PDF in a new temporary folder.
     *
     * @return the PDF
     * @throws IOException when LibreOffice cannot be run or makes no PDF of the file
     */
    public static File convert(File file) throws IOException {
        File outDir = Files.createTempDirectory("office2pdf").toFile();
        // deleteOnExit deletes in reverse order of registration, so the PDF registered later is
        // deleted before this folder.
        outDir.deleteOnExit();
        Process process = new ProcessBuilder(System.getProperty("zalmeno.soffice", "soffice"),
                "-env:UserInstallation=" + new File(outDir, "profile").toURI(), "--headless",
                "--convert-to", "pdf", "--outdir", outDir.getAbsolutePath(), file.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(outDir, "soffice.log")).start();
        try {
            // After 3 minutes the process is killed and no PDF is returned.
            if (!process.waitFor(3, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException("Conversion of " + file + " timed out");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new IOException("Conversion of " + file + " interrupted", e);
        }
        String name = file.getName();
        // LibreOffice names the output after the input: "report.docx" becomes "report.pdf". The
        // name must contain a dot, as needConversion requires.
        File pdf = new File(outDir, name.substring(0, name.lastIndexOf('.')) + ".pdf");
        // Both are checked, because a zero exit does not prove that the PDF was written.
        if (process.exitValue() != 0 || !pdf.isFile()) {
            throw new IOException("Conversion of " + file + " failed: " + Files.readString(new File(outDir, "soffice.log").toPath()));
        }
        pdf.deleteOnExit();
        return pdf;
    }

}
