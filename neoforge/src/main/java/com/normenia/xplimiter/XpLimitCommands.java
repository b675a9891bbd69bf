/*
 * Builds one Brigadier tree and registers it under three root names. Each root offers status,
 * reload, reset and set subcommands in English and Spanish spellings. Every branch except a
 * player's own status is gated by LimiterConfig.adminPermissionLevel, which is read each time the
 * check runs rather than when the tree is built. Executors call XpLimitManager or assign
 * LimiterConfig fields, then reply in the configured message language. They return 1 on success
 * and 0 on failure as the Brigadier result.
 */
package com.normenia.xplimiter;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brigadier command tree intentionally accepts both English and Spanish subcommands.
 */
public final class XpLimitCommands {
    private XpLimitCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // All three roots get an identical tree from root, so a change to root applies to every
        // alias.
        dispatcher.register(root("xplimit"));
        dispatcher.register(root("limitadorxp"));
        dispatcher.register(root("limitexp"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        // Plain status with no argument needs no permission and reports on the caller; naming a
        // player requires the admin level. Each Spanish literal repeats its English branch under
        // its own argument name.
        return Commands.literal(name)
                .then(Commands.literal("status").executes(context -> status(context.getSource(), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(source -> source.hasPermission(LimiterConfig.adminPermissionLevel))
                                .executes(context -> status(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("estado").executes(context -> status(context.getSource(), null))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .requires(source -> source.hasPermission(LimiterConfig.adminPermissionLevel))
                                .executes(context -> status(context.getSource(), EntityArgument.getPlayer(context, "jugador")))))
                .then(Commands.literal("reload").requires(source -> source.hasPermission(LimiterConfig.adminPermissionLevel))
                        .executes(context -> reload(context.getSource())))
                .then(Commands.literal("recargar").requires(source -> source.hasPermission(LimiterConfig.adminPermissionLevel))
                        .executes(context -> reload(context.getSource())))
                .then(resetBranch("reset", "player", "all"))
                .then(resetBranch("reiniciar", "jugador", "todos"))
                .then(setBranch("set", "max", "time"))
                .then(setBranch("establecer", "maximo", "tiempo"));
    }

    /**
     * The player argument and the all literal sit under one gated literal, so both share a single
     * permission check. When the input matches the literal all, Brigadier picks it over the player
     * argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> resetBranch(String literal, String playerArgument, String allLiteral) {
        return Commands.literal(literal)
                .requires(source -> source.hasPermission(LimiterConfig.adminPermissionLevel))
                .then(Commands.argument(playerArgument, EntityArgument.player())
                        .executes(context -> reset(context.getSource(), EntityArgument.getPlayer(context, playerArgument))))
                .then(Commands.literal(allLiteral).executes(context -> resetAll(context.getSource())));
    }

    /**
     * Levels accept 0..1000000 and amounts 1..1000000, the same ranges load clamps to, so a value
     * set here is kept after a later reload. English and Spanish unit words work under either
     * branch, each mapping to a fixed TimeUnit.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> setBranch(String literal, String maxLiteral, String timeLiteral) {
        return Commands.literal(literal)
                .requires(source -> source.hasPermission(LimiterConfig.adminPermissionLevel))
                .then(Commands.literal(maxLiteral)
                        .then(Commands.argument("levels", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(context -> setMax(context.getSource(), IntegerArgumentType.getInteger(context, "levels")))))
                .then(Commands.literal(timeLiteral)
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1_000_000))
                                .then(Commands.literal("minutes").executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.MINUTES)))
                                .then(Commands.literal("minutos").executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.MINUTES)))
                                .then(Commands.literal("hours").executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.HOURS)))
                                .then(Commands.literal("horas").executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.HOURS)))
                                .then(Commands.literal("days").executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.DAYS)))
                                .then(Commands.literal("dias").executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.DAYS)))));
    }

    private static int status(CommandSourceStack source, ServerPlayer targetArgument) {
        try {
            // With no argument, the caller must be a player. getPlayerOrException throws for the
            // console or a command block, which leads to the catch below and its request for a
            // player name.
            ServerPlayer target = targetArgument == null ? source.getPlayerOrException() : targetArgument;
            XpLimitManager.Status status = XpLimitManager.status(target.getUUID());
            boolean spanish = LimiterConfig.spanish();
            // remainingMillis is cut to whole seconds before formatting; for example, 90,500 ms
            // passes 90 to formatDuration.
            String message = spanish
                    ? target.getName().getString() + ": " + status.gainedLevels() + "/" + LimiterConfig.maxLevels
                    + " niveles usados; " + status.remainingLevels() + " disponibles; reinicio en "
                    + XpLimitManager.formatDuration(status.remainingMillis() / 1000L, true) + "."
                    : target.getName().getString() + ": " + status.gainedLevels() + "/" + LimiterConfig.maxLevels
                    + " levels used; " + status.remainingLevels() + " available; reset in "
                    + XpLimitManager.formatDuration(status.remainingMillis() / 1000L, false) + ".";
            // false keeps the status reply to the caller alone. reset and set pass true, so their
            // changes are also reported to operators and the server log.
            source.sendSuccess(() -> Component.literal(message), false);
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal(LimiterConfig.spanish() ? "Debes indicar un jugador."
                    : "You must specify a player."));
            return 0;
        }
    }

    private static int reload(CommandSourceStack source) {
        // load rereads every setting from disk, so it replaces any values changed in memory but
        // not saved. The reply uses the language just loaded, and the result shows whether the
        // read succeeded.
        boolean loaded = LimiterConfig.load();
        source.sendSuccess(() -> Component.literal(loaded
                ? (LimiterConfig.spanish() ? "Configuración recargada." : "Configuration reloaded.")
                : (LimiterConfig.spanish() ? "No se pudo recargar la configuración." : "Could not reload configuration.")), false);
        return loaded ? 1 : 0;
    }

    private static int reset(CommandSourceStack source, ServerPlayer target) {
        // Only the target's counter is cleared. The player argument resolves only players who are
        // connected.
        XpLimitManager.reset(target.getUUID());
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Contador reiniciado para " + target.getName().getString() + "."
                : "Counter reset for " + target.getName().getString() + "."), true);
        return 1;
    }

    private static int resetAll(CommandSourceStack source) {
        XpLimitManager.resetAll();
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Se reiniciaron todos los contadores."
                : "All counters were reset."), true);
        return 1;
    }

    private static int setMax(CommandSourceStack source, int levels) {
        // The new maximum takes effect at once through the shared static field. save then writes
        // the whole configuration, including every other value currently in memory.
        LimiterConfig.maxLevels = levels;
        LimiterConfig.save();
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Máximo establecido en " + levels + " niveles."
                : "Maximum set to " + levels + " levels."), true);
        return 1;
    }

    private static int setTime(CommandSourceStack source, int amount, LimiterConfig.TimeUnit unit) {
        // Amount and unit are both assigned before saving, so the file and periodMillis agree.
        // Example: set time 2 days gives 2 × 86,400,000 = 172,800,000 ms.
        LimiterConfig.timeAmount = amount;
        LimiterConfig.timeUnit = unit;
        LimiterConfig.save();
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Periodo establecido en " + amount + " " + unit.display(true) + "."
                : "Period set to " + amount + " " + unit.display(false) + "."), true);
        return 1;
    }
}
