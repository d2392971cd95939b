// Stand-in for NeoForge SPI: the class annotations of one mod file, read from the class bytes (ASM), as the loader's scan.
package net.neoforged.neoforgespi.language;

import java.lang.annotation.ElementType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.neoforged.fml.jarcontents.JarContents;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ModFileScanData {
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();
    private final List<IModFileInfo> infos = new ArrayList<>();

    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName, Map<String, Object> annotationData) {}

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    public List<IModFileInfo> getIModInfoData() {
        return infos;
    }

    /** Scans the class-level annotations of every class in these contents. */
    public static ModFileScanData scan(JarContents contents, IModFileInfo info) {
        ModFileScanData data = new ModFileScanData();
        data.infos.add(info);
        try {
            for (String f : contents.files()) {
                if (!f.endsWith(".class") || f.contains("-")) continue;
                byte[] bytes = contents.readFile(f);
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    Type self;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        self = Type.getObjectType(name);
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        // Only class-level annotations are recorded in this stub, each with an
                        // empty value map, whereas the real NeoForge scan also records field and
                        // method annotations and their values.
                        data.annotations.add(new AnnotationData(Type.getType(descriptor), ElementType.TYPE, self, self.getClassName(), Map.of()));
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return data;
    }
}
