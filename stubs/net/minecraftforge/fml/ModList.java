// Stand-in for Forge's ModList: one mod file for each jar in the game's mods/.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModFileInfo> getModFiles() {
        // Rescans the folder on every call and throws on a read error, unlike Forge's fixed list.
        try (Stream<Path> files = Files.list(FMLPaths.MODSDIR.get())) {
            return files.filter(path -> path.toString().endsWith(".jar")).sorted()
                    .map(path -> (IModFileInfo) () -> () -> path).toList();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
