/*
 * Opens each .aar in the source folder as a zip and streams its inner classes.jar without writing
 * it to disk. Every .class entry of that jar is copied into the output tree at the entry's own
 * path.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Copies the classes.jar entries of every AAR in a folder into a class folder, since Maven keeps
 * AARs off the class path. Usage: java UnpackAars.java AAR_DIR CLASSES_DIR
 */
public class UnpackAars {

    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        Path out = Path.of(args[1]);
        // listFiles returns null when the folder is missing or is not a directory; the empty array
        // then makes the run copy nothing.
        for (File aar : aars == null ? new File[0] : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) {
                    continue;
                }
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        // An entry whose normalized path leaves the output folder, such as
                        // ../x.class, fails the startsWith check and is skipped.
                        Path target = out.resolve(e.getName()).normalize();
                        if (e.isDirectory() || !e.getName().endsWith(".class") || !target.startsWith(out)) {
                            continue;
                        }
                        Files.createDirectories(target.getParent());
                        // Copies from the jar stream only up to the end of the current entry;
                        // REPLACE_EXISTING lets a later AAR overwrite a class of the same name.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
