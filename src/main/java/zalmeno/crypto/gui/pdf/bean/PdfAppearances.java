/*
 * Wraps one ArrayList of CGAppearance appearances so callers can collect, remove and iterate over
 * them.
 */
package zalmeno.crypto.gui.pdf.bean;

import zalmeno.crypto.gui.pdf.guielements.CGAppearance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Oggetto bean per gestire la lista di apparenze per una pagina
 *
 *
 */
public class PdfAppearances implements Iterable<CGAppearance> {

    private final List<CGAppearance> appearances = new ArrayList<>();

    /**
     * Returns the live backing list, so anything added or removed through it changes this object
     * too.
     */
    public List<CGAppearance> getAppearances() {
        return appearances;
    }

    public void add(CGAppearance appearance) {
        this.appearances.add(appearance);
    }

    public int size() {
        return appearances.size();
    }

    public boolean isEmpty() {
        return this.appearances.isEmpty();
    }

    /**
     * List.remove uses equals and drops only the first match; an appearance not in the list is
     * ignored.
     */
    public void remove(CGAppearance appearance) {
        this.appearances.remove(appearance);
    }

    public void clear() {
        this.appearances.clear();
    }

    /**
     * The iterator comes from the backing list, so changing the list during a for-each loop, other
     * than through Iterator.remove, throws ConcurrentModificationException.
     */
    @Override
    public Iterator<CGAppearance> iterator() {
        return this.appearances.iterator();
    }

}
