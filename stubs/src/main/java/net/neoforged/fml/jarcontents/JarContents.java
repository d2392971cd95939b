// Stand-in for FML's jar contents: reads files from a mod jar or class folder.
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class JarContents {
    private final Path root;

    public JarContents(Path root) {
        this.root = root;
    }

    public byte[] readFile(String relative) throws IOException {
        if (Files.isDirectory(root)) return Files.readAllBytes(root.resolve(relative));
        try (FileSystem fs = FileSystems.newFileSystem(root); InputStream in = Files.newInputStream(fs.getPath(relative))) {
            return in.readAllBytes();
        }
    }

    /** Paths of every file inside, relative and '/'-separated. */
    public List<String> files() throws IOException {
        List<String> out = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> s = Files.walk(root)) {
                s.filter(Files::isRegularFile).forEach(p -> out.add(root.relativize(p).toString().replace('\\', '/')));
            }
        } else {
            try (FileSystem fs = FileSystems.newFileSystem(root); Stream<Path> s = Files.walk(fs.getPath("/"))) {
                s.filter(Files::isRegularFile).forEach(p -> out.add(p.toString().substring(1)));
            }
        }
        return out;
    }
}
