// Stand-in for Minecraft's Level: client or server side, game time and player look-up.
package net.minecraft.world.level;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public abstract class Level {
    public final boolean f_46443_;
    public long gameTime;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public abstract Player m_46003_(UUID uuid);
}
