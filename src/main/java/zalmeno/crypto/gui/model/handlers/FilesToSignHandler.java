/*
 * Keeps one shared list of files to sign, reached through getInstance; additions and removals go
 * straight to that list, which getFilesToSign hands out as is.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.FileToSign;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program's list of files to sign.
 */
public class FilesToSignHandler {

    private static final FilesToSignHandler instance = new FilesToSignHandler();

    /**
     * Copy-on-write: a loop over this list runs over a snapshot, so adds or removes made meanwhile
     * neither throw nor show up in it.
     */
    private final List<FileToSign> filesToSign = new CopyOnWriteArrayList<>();

    private FilesToSignHandler() {
    }

    public static FilesToSignHandler getInstance() {
        return instance;
    }

    public void add(FileToSign file) {
        filesToSign.add(file);
    }

    public void remove(FileToSign file) {
        filesToSign.remove(file);
    }

    public void removeAll(Collection<FileToSign> files) {
        filesToSign.removeAll(files);
    }

    /**
     * The live list, in the order the files were added.
     */
    public List<FileToSign> getFilesToSign() {
        return filesToSign;
    }

}
