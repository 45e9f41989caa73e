package hk.teldato.util;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of one folder, stored flat by file name, and unzips such a zip into a folder.
 */
public class ZipHelper {

    public static void zip(String folder, String zipFile) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // Only plain files go in, under bare names; subfolders are skipped.
            for (File file : new File(folder).listFiles()) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Writes each entry into the folder under its file name. Returns false when the file holds no
     * entry or cannot be read as a zip.
     */
    public static boolean unzip(String folder, String zipFile) {
        boolean hasEntry = false;
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Dropping any directory part puts every entry directly in the folder; a
                    // repeated file name overwrites the earlier file.
                    OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
                    try {
                        ByteStreams.copy(zip, out);
                    } finally {
                        out.close();
                    }
                    hasEntry = true;
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // Files already written before the failure stay in the folder.
            return false;
        }
        // An input that is not a zip yields no entry rather than an exception, so it also returns
        // false.
        return hasEntry;
    }
}
