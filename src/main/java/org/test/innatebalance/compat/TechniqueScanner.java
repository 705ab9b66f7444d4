/*
 * Finds technique names by reading the bytecode of installed mod jars. Every string constant
 * loaded in any method of a SetTechniqueCommand or SetTechniqueProcedure class becomes a
 * candidate, except a few exact-match blacklisted words. Each name is mapped to the jar it came
 * from, and scanTechniques returns just the names.
 */
package org.test.innatebalance.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class TechniqueScanner {
    /**
     * Compared case-insensitively but as whole strings, so 'CursedFate' is blocked while
     * 'cursedfate:x' is not.
     */
    private static final String[] BLACKLIST = {"cursedfate", "settechnique", "name", "trueorfalse"};

    private TechniqueScanner() {
    }

    public static Set<String> scanTechniques() {
        // The key set is a view of a freshly built map, so each call rescans every jar.
        return scanTechniqueSources().keySet();
    }

    public static Map<String, Path> scanTechniqueSources() {
        Map<String, Path> sources = new HashMap<>();
        for (IModFileInfo info : ModList.get().getModFiles()) {
            Path path = info.getFile().getFilePath();
            // Directories and missing paths are skipped, and so is any file not ending in .jar in
            // any case.
            if (path == null || !Files.isRegularFile(path)) {
                continue;
            }
            String lower = path.toString().toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".jar")) {
                continue;
            }
            scanJarForTechniques(path, sources);
        }
        return sources;
    }

    private static void scanJarForTechniques(Path jarPath, Map<String, Path> sources) {
        // A jar that fails to open is skipped silently, so its techniques are absent from the
        // result.
        try (ZipFile zipFile = new ZipFile(jarPath.toFile())) {
            zipFile.stream()
                    .filter(entry -> isTechniqueClass(entry.getName()))
                    .forEach(entry -> readTechniqueStrings(zipFile, entry, sources, jarPath));
        } catch (IOException ignored) {
        }
    }

    private static boolean isTechniqueClass(String entryName) {
        if (entryName == null) {
            return false;
        }
        // Matches by name suffix, so a class in any package of the jar qualifies.
        return entryName.endsWith("SetTechniqueCommand.class")
                || entryName.endsWith("SetTechniqueProcedure.class");
    }

    private static void readTechniqueStrings(ZipFile zipFile, ZipEntry entry, Map<String, Path> sources, Path jarPath) {
        try (InputStream stream = zipFile.getInputStream(entry)) {
            ClassReader reader = new ClassReader(stream);
            reader.accept(new TechniqueClassVisitor(sources, jarPath), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException ignored) {
        }
    }

    private static boolean isBlacklisted(String value) {
        String lowered = value.toLowerCase(Locale.ROOT);
        for (String blocked : BLACKLIST) {
            if (lowered.equals(blocked)) {
                return true;
            }
        }
        return false;
    }

    private static final class TechniqueClassVisitor extends ClassVisitor {
        private final Map<String, Path> sources;
        private final Path jarPath;

        private TechniqueClassVisitor(Map<String, Path> sources, Path jarPath) {
            super(Opcodes.ASM9);
            this.sources = sources;
            this.jarPath = jarPath;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Only LDC constants are seen, and every method of the class contributes.
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitLdcInsn(Object value) {
                    if (value instanceof String stringValue) {
                        String trimmed = stringValue.trim();
                        if (!trimmed.isEmpty() && !isBlacklisted(trimmed)) {
                            // putIfAbsent keeps the first jar seen for a name. Mod files are
                            // visited in ModList order and entries in zip order, so a later jar
                            // with the same name is ignored.
                            sources.putIfAbsent(trimmed, jarPath);
                        }
                    }
                }
            };
        }
    }
}
