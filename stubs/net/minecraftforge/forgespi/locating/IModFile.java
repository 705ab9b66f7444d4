// Stand-in for Forge's IModFile: where a mod file lies.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
