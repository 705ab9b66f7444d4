/*
 * Wires the mod together at construction. commonSetup is added to the mod event bus to initialise
 * networking. The command, damage, summon and ability handlers are added as static listeners on
 * the Forge event bus.
 */
package org.test.innatebalance;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.test.innatebalance.commands.InnateBalanceCommands;
import org.test.innatebalance.events.AbilityTracker;
import org.test.innatebalance.events.DamageHandler;
import org.test.innatebalance.events.SummonTracker;
import org.test.innatebalance.network.NetworkHandler;

@Mod(Innatebalance.MODID)
public class Innatebalance {
    public static final String MODID = "innatebalance";

    public Innatebalance() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);

        MinecraftForge.EVENT_BUS.addListener(InnateBalanceCommands::onRegisterCommands);
        // Registered at LOWEST priority with receiveCanceled false, so the damage handler runs
        // after higher-priority listeners and is not called for a hurt event that is already
        // canceled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, DamageHandler::onLivingHurt);
        MinecraftForge.EVENT_BUS.addListener(SummonTracker::onEntityJoin);
        MinecraftForge.EVENT_BUS.addListener(SummonTracker::onEntityLeave);
        MinecraftForge.EVENT_BUS.addListener(AbilityTracker::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(AbilityTracker::onPlayerLogout);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // Network init happens in the common setup event rather than in the constructor.
        NetworkHandler.init();
    }
}
