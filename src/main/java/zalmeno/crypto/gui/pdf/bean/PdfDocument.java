/*
 * Tracks, for one FileToSign, the appearances placed on it and, separately, the signed-page
 * appearances grouped under string keys.
 */
package zalmeno.crypto.gui.pdf.bean;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bean per memorizzare le informazioni di un documento
 *
 *
 */
public class PdfDocument {

    private final FileToSign document;
    private final PdfAppearances appearances = new PdfAppearances();
    /**
     * removeSignedPage(key, appearance) drops a key once its list is empty, but addSignedPage(key,
     * list) can still store an empty list.
     */
    private final HashMap<String, ArrayList<CGAppearance>> signedPages = new HashMap<>();

    public PdfDocument(FileToSign document) {
        this.document = document;
    }

    public FileToSign getDocument() {
        return document;
    }

    public PdfAppearances getAppearances() {
        return appearances;
    }

    /**
     * Returns the live map, so changes through it alter this document's state.
     */
    public HashMap<String, ArrayList<CGAppearance>> getSignedPages() {
        return signedPages;
    }

    public void addAppearance(CGAppearance appearance) {
        this.appearances.add(appearance);
    }

    public void removeAppearance(CGAppearance appearance) {
        this.appearances.remove(appearance);
    }

    /**
     * Adding A and then B under "p1" gives "p1" -> [A, B]; the same appearance can be added twice.
     */
    public void addSignedPage(String key, CGAppearance appearance) {
        if (this.signedPages.containsKey(key)) {
            this.signedPages.get(key).add(appearance);
        } else {
            ArrayList<CGAppearance> list = new ArrayList<>();
            list.add(appearance);
            this.signedPages.put(key, list);
        }
    }

    /**
     * Replaces any list already stored for the key, keeping the caller's list itself, so later
     * changes to it show here.
     */
    public void addSignedPage(String key, ArrayList<CGAppearance> list) {
        this.signedPages.put(key, list);
    }

    public void removeSignedPage(String key) {
        this.signedPages.remove(key);
    }

    /**
     * With "p1" -> [A], removing A leaves an empty list, so "p1" is dropped; an unknown key does
     * nothing.
     */
    public void removeSignedPage(String key, CGAppearance appearance) {
        ArrayList<CGAppearance> list = this.signedPages.get(key);
        if (list != null) {
            list.remove(appearance);
            if (list.isEmpty()) {
                this.signedPages.remove(key);
            }
        }
    }

}
