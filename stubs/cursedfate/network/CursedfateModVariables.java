// Stand-in for Cursed Fate's CursedfateModVariables: the player variables capability and its fields.
package cursedfate.network;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;

public class CursedfateModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>();

    public static class PlayerVariables {
        public String Technique = "";
        public String Menu = "";
        public double AbilityToBind;
        public double AbilityToCast;
        public double CursedEnegry;
        public double CursedEnegryMax;
        public boolean Chant;
        public boolean Flow;
        public boolean MaximumOutputEnabled;
        public boolean MaximumOutput;
        public boolean SixEyes;
        public boolean PerfectBody;
        public boolean BlessedByTheSparks;
        public boolean FleshArms;

        // Cursed Fate sends the variables to the player's client; in the one integrated game that client shows them at once
        public void syncPlayerVariables(Entity entity) {
            // Here it only prints; nothing is sent.
            System.out.println("[cursedfate] synced " + entity.m_20148_() + ": CursedEnegry " + CursedEnegry + " of " + CursedEnegryMax);
        }
    }
}
