/*
 * Checks that Office and OpenDocument files are recognised by their last extension, in any letter
 * case, and that other names, including a bare "docx", are not.
 */
package zalmeno.crypto.gui.utils;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OfficeDocumentConverterTest {

    @Test
    void officeDocumentsAreKnownByTheirExtension() {
        for (String name : new String[]{"a.doc", "a.docx", "a.xls", "a.xlsx", "a.ppt", "a.pptx", "a.odt", "a.ods", "a.odp", "a.rtf", "b.DOCX"}) {
            assertTrue(OfficeDocumentConverter.needConversion(new File(name)), name);
        }
        // Only the last extension counts, so a.docx.pdf needs no conversion, and "docx" with no
        // dot is not an extension.
        for (String name : new String[]{"a.pdf", "a.txt", "docx", "a.docx.pdf"}) {
            assertFalse(OfficeDocumentConverter.needConversion(new File(name)), name);
        }
    }

}
