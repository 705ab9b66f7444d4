// Stand-in for Cursed Fate's AbilityReturnDescrisionProcedure: the description lines of the ability a player binds.
package cursedfate.procedures;

import java.util.List;
import java.util.Map;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;

public class AbilityReturnDescrisionProcedure {
    private static final Map<String, List<List<String>>> ABILITIES = Map.of(
            "Limitless", List.of(
                    List.of("§bBlue§r: §7Pulls everything nearby into one point and deals damage.", "§7Chant: a wider pull."),
                    List.of("§cRed§r: §7Repels with a blast.", "§7Flow and §lMaximum Output§r§7 make it larger."),
                    List.of("§5Hollow Purple§r: §7Erases what lies before you.", "§7Maximum Output: longer reach."),
                    List.of("§fInfinity§r: §7Nothing reaches you while it is on.")),
            "Ten Shadows", List.of(
                    List.of("§8Divine Dogs§r: §7Summons two shikigami that bite your foes."),
                    List.of("§8Nue§r: §7A winged shikigami that strikes from above.", "§7Chant to call it faster."),
                    List.of("§6Cursed Inventory§r: §7Stores your tools in a shadow."),
                    List.of("§7Recast to send your shikigami back.")));

    public static String execute(Entity entity, double line) {
        CursedfateModVariables.PlayerVariables vars = entity
                .getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElse(null);
        if (vars == null || !"Innate".equals(vars.Menu)) {
            return "";
        }
        List<List<String>> abilities = ABILITIES.getOrDefault(vars.Technique, List.of());
        int ability = (int) vars.AbilityToBind;
        if (ability < 1 || ability > abilities.size()) {
            return "";
        }
        List<String> lines = abilities.get(ability - 1);
        return line >= 1 && line <= lines.size() ? lines.get((int) line - 1) : "";
    }
}
