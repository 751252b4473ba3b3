package zalmeno.crypto.gui.utils.swt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Pictures for the page, as data URIs: the bundled images, a user's picture file and the system
 * icon of a file type.
 */
public class ImageHandler {

    /**
     * The leading slash makes the path absolute in the class path, not relative to this class's
     * package.
     */
    private static final String IMAGES = "/zalmeno/crypto/gui/images/";

    private ImageHandler() {
    }

    /**
     * A bundled image as a data URI.
     */
    public static String retrieveBase64Image(String name) {
        try (InputStream in = open(name)) {
            // A bundled image is expected to be there, so its absence is an unchecked error rather
            // than null.
            return dataUri(name, in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException("Bundled image missing: " + name, e);
        }
    }

    /**
     * A picture file as a data URI, or null when it cannot be read as a picture.
     */
    public static String retrieveBase64ImageFromFile(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // ImageIO.read returns null when no installed reader recognises the bytes. The
            // original bytes are kept, not re-encoded.
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                return null;
            }
            // The type comes from the file name, not the content: "photo.JPG" gives image/jpeg.
            return dataUri(file.getName(), bytes);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a bundled image into the given file.
     */
    public static void retrieveImageFromResourcesToFile(String name, File file) throws IOException {
        try (InputStream in = open(name)) {
            // An existing file at the target is overwritten.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The icon the system shows for files of this extension, or the bundled generic one.
     */
    public static String retrieveSystemIconByExt(File file, String extension) throws IOException {
        AtomicReference<ImageData> icon = new AtomicReference<>();
        // SWT Program calls must run on the display thread. syncExec waits for it, and the
        // AtomicReference carries the result out of the lambda.
        Display.getDefault().syncExec(() -> {
            Program program = Program.findProgram(extension);
            if (program != null) {
                icon.set(program.getImageData());
            }
        });
        // No program for the extension, or one without image data, gives the generic file icon.
        if (icon.get() == null) {
            return retrieveBase64Image("file.svg");
        }
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{icon.get()};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Re-encoded as PNG, and ".png" is appended to the name so dataUri picks image/png:
        // "a.pdf" becomes "a.pdf.png".
        loader.save(png, SWT.IMAGE_PNG);
        return dataUri(file.getName() + ".png", png.toByteArray());
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = ImageHandler.class.getResourceAsStream(IMAGES + name);
        if (in == null) {
            throw new IOException("Not found: " + name);
        }
        return in;
    }

    private static String dataUri(String name, byte[] bytes) {
        // Without a dot, lastIndexOf gives -1 and the whole name is used as the type.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // Only svg and jpg are mapped: "svg" gives image/svg+xml and "jpg" gives image/jpeg.
        // Others pass through, so "png" gives image/png.
        String type = extension.equals("svg") ? "svg+xml" : extension.equals("jpg") ? "jpeg" : extension;
        return "data:image/" + type + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

}
