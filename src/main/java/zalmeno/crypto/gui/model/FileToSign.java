package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file the user is about to sign, with the visible signatures placed on it.
 */
public class FileToSign extends File {

    /**
     * Starts empty and is never null unless a caller passes null to the setter, so a file with no
     * boxes prints no Appearance lines.
     */
    private List<CapiPDFApparence> pdfAppearances = new ArrayList<>();

    public FileToSign(String pathname) {
        super(pathname);
    }

    /**
     * The extension without the dot, in lower case; empty when the name has none.
     */
    public String getFileExtension() {
        String name = getName();
        // lastIndexOf gives -1 when there is no dot, so "archive.tar.gz" gives "gz", "README"
        // gives "" and a name ending in a dot also gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public List<CapiPDFApparence> getPdfAppearances() {
        return pdfAppearances;
    }

    public void setPdfAppearances(List<CapiPDFApparence> pdfAppearances) {
        this.pdfAppearances = pdfAppearances;
    }

}
