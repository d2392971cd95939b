/*
 * Unpacks a downloaded runtime bundle: extractBundle reads the first two bytes to pick a format,
 * then either searches a zip for a root-level .tar.gz or gunzips the stream directly, and both
 * paths end in extractTar. extractTar writes each tar entry under the destination, rejecting any
 * entry or link target that normalizes outside it, and makeExecutable carries execute bits over.
 * deleteRecursively is separate and removes a file or tree bottom-up.
 */
package space.webgui.wmc.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded bundle: a {@code .tar.gz}, or a Maven natives JAR holding one at its root.
 */
final class Archives {

    private Archives() {
    }

    /** Deletes a file or a directory tree; nothing happens when it is absent. Links are not followed. */
    static void deleteRecursively(Path path) throws IOException {
        // NOFOLLOW_LINKS makes a dangling symbolic link count as present, so it is still deleted.
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // walkFileTree does not follow links by default, so a link to a directory is deleted as a
        // file and its target is left alone.
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            // A directory is only reached here after all its entries were deleted, which is what
            // lets Files.delete succeed on it.
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Unpacks {@code archive} into {@code intoDirectory}, telling the format by its first bytes. */
    static void extractBundle(Path archive, Path intoDirectory) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archive))) {
            // The mark keeps the two sniffed bytes so reset rewinds the stream, and the chosen
            // extractor still sees the stream from its first byte.
            in.mark(2);
            int first = in.read();
            int second = in.read();
            in.reset();
            // "PK" starts a zip (a natives JAR); 0x1f 0x8b is the gzip magic.
            if (first == 'P' && second == 'K') {
                extractTarGzInZip(in, intoDirectory);
            } else if (first == 0x1f && second == 0x8b) {
                extractTar(new GZIPInputStream(in), intoDirectory);
            } else {
                throw new InstallException("the runtime archive " + archive.getFileName()
                        + " is neither a zip nor a gzip file");
            }
        }
    }

    private static void extractTarGzInZip(InputStream in, Path into) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // Only the first matching entry with no '/' in its name is used; a .tar.gz in a
            // subfolder is skipped.
            if (!entry.isDirectory() && !entry.getName().contains("/") && entry.getName().endsWith(".tar.gz")) {
                // The GZIPInputStream wraps the zip stream, which reads only the current entry's
                // data.
                extractTar(new GZIPInputStream(zip), into);
                return;
            }
        }
        throw new InstallException("the runtime archive holds no .tar.gz at its root");
    }

    private static void extractTar(InputStream in, Path into) throws IOException {
        Path root = into.toAbsolutePath().normalize();
        Tar tar = new Tar(in);
        Tar.Entry entry;
        while ((entry = tar.next()) != null) {
            Path target = inside(root, root.resolve(entry.name()), entry.name());
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else if (entry.isSymbolicLink()) {
                // The link target is resolved against the link's own folder and must also
                // normalize inside the root.
                inside(root, target.getParent().resolve(entry.linkName()), entry.linkName());
                Files.createDirectories(target.getParent());
                // createSymbolicLink fails when the path exists, so any earlier file there is
                // removed first.
                Files.deleteIfExists(target);
                Files.createSymbolicLink(target, Path.of(entry.linkName()));
            } else if (entry.isFile()) {
                Files.createDirectories(target.getParent());
                // The reader itself is passed as the input stream, so the copy reads what it
                // yields for this entry.
                Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
                // Any execute bit sets all three: mode 0755 & 0111 is 0111, while 0644 & 0111 is 0
                // and leaves the file as copied.
                if ((entry.mode() & 0111) != 0) {
                    makeExecutable(target);
                }
            }
        }
    }

    private static Path inside(Path root, Path path, String name) {
        Path normal = path.normalize();
        // A name that normalizes to the root itself, such as ".", is rejected too, as is any "../"
        // that climbs out.
        if (!normal.startsWith(root) || normal.equals(root)) {
            throw new InstallException("the runtime archive has an entry outside its folder: " + name);
        }
        return normal;
    }

    private static void makeExecutable(Path file) throws IOException {
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            permissions.add(PosixFilePermission.GROUP_EXECUTE);
            permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file, permissions);
        } catch (UnsupportedOperationException | NoSuchFileException notPosix) {
            // Fallback when the file system has no POSIX permissions; the false argument grants
            // execute to everyone, not only the owner.
            file.toFile().setExecutable(true, false);
        }
    }
}
