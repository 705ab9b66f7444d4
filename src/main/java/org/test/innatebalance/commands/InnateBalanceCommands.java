/*
 * Registers the innatebalance command with gui and rescan subcommands. Both refresh the executing
 * player's move config store, and gui then sends that player a packet built from the store so
 * their client can open the config screen.
 */
package org.test.innatebalance.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.network.NetworkDirection;

import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;

public final class InnateBalanceCommands {
    private InnateBalanceCommands() {
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The requires predicate sits on the root node, so it gates both subcommands.
        dispatcher.register(Commands.m_82127_("innatebalance")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("gui")
                        .executes(ctx -> openGui(ctx.getSource())))
                .then(Commands.m_82127_("rescan")
                        .executes(ctx -> rescan(ctx.getSource())))
        );
    }

    private static int openGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The store is refreshed before fromStore builds the packet, so the screen data comes from
        // the refreshed store.
        MoveConfigStore.ensureUpToDate(player);

        NetworkHandler.getChannel().sendTo(OpenConfigS2CPacket.fromStore(player),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        // Returning 1 reports one successful execution to Brigadier.
        return 1;
    }

    private static int rescan(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MoveConfigStore.ensureUpToDate(player);
        // rescan does the same refresh without sending anything to the client.
        return 1;
    }
}
