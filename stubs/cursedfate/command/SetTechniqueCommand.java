// Stand-in for Cursed Fate's SetTechniqueCommand: its only string constants are the techniques a player can be given.
package cursedfate.command;

import java.util.List;

public final class SetTechniqueCommand {
    public static final List<String> TECHNIQUES = List.of("Limitless", "Ten Shadows");

    private SetTechniqueCommand() {
    }
}
