/*
 * Builds the mod's Brigadier command trees. Each of three root names gets the same subcommands,
 * each in an English and a Spanish spelling, for status, reload, reset and set. Handlers call
 * XpLimitManager or change LimiterConfig's static fields, and they reply in whichever language is
 * configured at that moment. Every branch except a player's own status is gated by
 * hasAdminPermission, which reads the configured level each time it is evaluated.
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
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public final class XpLimitCommands {
    private XpLimitCommands() {
    }

    /**
     * Each call to root builds a separate node tree, so the three names behave identically and do
     * not share nodes.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(root("xplimit"));
        dispatcher.register(root("limitadorxp"));
        dispatcher.register(root("limitexp"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> root(String literal) {
        // The root literal has no executes, so a bare root command does nothing. A plain status or
        // estado is open to everyone, but naming another player needs admin permission.
        return Commands.literal(literal)
                .then(Commands.literal("status").executes(context -> status(context.getSource(), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(XpLimitCommands::hasAdminPermission)
                                .executes(context -> status(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("estado").executes(context -> status(context.getSource(), null))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .requires(XpLimitCommands::hasAdminPermission)
                                .executes(context -> status(context.getSource(), EntityArgument.getPlayer(context, "jugador")))))
                .then(Commands.literal("reload")
                        .requires(XpLimitCommands::hasAdminPermission)
                        .executes(context -> reload(context.getSource())))
                .then(Commands.literal("recargar")
                        .requires(XpLimitCommands::hasAdminPermission)
                        .executes(context -> reload(context.getSource())))
                .then(resetBranch("reset", "player", "all"))
                .then(resetBranch("reiniciar", "jugador", "todos"))
                .then(setBranch("set", "max", "time"))
                .then(setBranch("establecer", "maximo", "tiempo"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> resetBranch(
            String resetLiteral,
            String playerArgument,
            String allLiteral
    ) {
        // The permission check sits on the reset literal itself, so non-admins cannot reach either
        // the player form or the "all" form.
        return Commands.literal(resetLiteral)
                .requires(XpLimitCommands::hasAdminPermission)
                .then(Commands.argument(playerArgument, EntityArgument.player())
                        .executes(context -> reset(context.getSource(), EntityArgument.getPlayer(context, playerArgument))))
                .then(Commands.literal(allLiteral)
                        .executes(context -> resetAll(context.getSource())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> setBranch(
            String literal,
            String maxLiteral,
            String timeLiteral
    ) {
        // The argument ranges match the bounds that LimiterConfig.load applies, so a value set
        // here survives a later reload unchanged. Every unit literal, English or Spanish, is
        // accepted under both set and establecer.
        return Commands.literal(literal)
                .requires(XpLimitCommands::hasAdminPermission)
                .then(Commands.literal(maxLiteral)
                        .then(Commands.argument("levels", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(context -> setMax(context.getSource(), IntegerArgumentType.getInteger(context, "levels")))))
                .then(Commands.literal(timeLiteral)
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1_000_000))
                                .then(Commands.literal("minutes")
                                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.MINUTES)))
                                .then(Commands.literal("minutos")
                                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.MINUTES)))
                                .then(Commands.literal("hours")
                                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.HOURS)))
                                .then(Commands.literal("horas")
                                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.HOURS)))
                                .then(Commands.literal("days")
                                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.DAYS)))
                                .then(Commands.literal("dias")
                                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), LimiterConfig.TimeUnit.DAYS)))));
    }

    private static int status(CommandSourceStack source, ServerPlayer selectedPlayer) {
        try {
            // With no player named, the sender must be a player. From the console,
            // getPlayerOrException throws, and the catch below turns that into the "must specify a
            // player" failure.
            ServerPlayer target = selectedPlayer == null ? source.getPlayerOrException() : selectedPlayer;
            XpLimitManager.Status status = XpLimitManager.status(target.getUUID());
            boolean spanish = LimiterConfig.spanish();
            // remainingMillis is truncated to whole seconds before formatting, so 90,500 ms is
            // shown as 90 seconds.
            String message = spanish
                    ? target.getName().getString() + ": " + status.gainedLevels() + "/" + LimiterConfig.maxLevels
                            + " niveles usados; " + status.remainingLevels() + " disponibles; reinicio en "
                            + XpLimitManager.formatDuration(status.remainingMillis() / 1000, true) + "."
                    : target.getName().getString() + ": " + status.gainedLevels() + "/" + LimiterConfig.maxLevels
                            + " levels used; " + status.remainingLevels() + " available; reset in "
                            + XpLimitManager.formatDuration(status.remainingMillis() / 1000, false) + ".";
            // The false flag keeps this feedback private to the sender rather than reporting it to
            // other operators.
            source.sendSuccess(() -> Component.literal(message), false);
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal(LimiterConfig.spanish()
                    ? "Debes indicar un jugador." : "You must specify a player."));
            return 0;
        }
    }

    private static int reload(CommandSourceStack source) {
        // The language is checked only after load returns, so a reload that changes
        // message-language already answers in the new language. A failed reload is still sent
        // through sendSuccess, but it returns 0.
        boolean ok = LimiterConfig.load();
        source.sendSuccess(() -> Component.literal(ok
                ? (LimiterConfig.spanish() ? "Configuración recargada." : "Configuration reloaded.")
                : (LimiterConfig.spanish() ? "No se pudo recargar la configuración." : "Could not reload configuration.")), false);
        return ok ? 1 : 0;
    }

    private static int reset(CommandSourceStack source, ServerPlayer target) {
        XpLimitManager.reset(target.getUUID());
        // The true flag lets the game also report the change to other operators and the server
        // log, as do the other admin actions below.
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Contador reiniciado para " + target.getName().getString() + "."
                : "Counter reset for " + target.getName().getString() + "."), true);
        return 1;
    }

    private static int resetAll(CommandSourceStack source) {
        XpLimitManager.resetAll();
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Se reiniciaron todos los contadores." : "All counters were reset."), true);
        return 1;
    }

    private static int setMax(CommandSourceStack source, int levels) {
        // The new maximum takes effect in memory at once, and the save persists it so the next
        // reload does not undo it.
        LimiterConfig.maxLevels = levels;
        LimiterConfig.save();
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Máximo establecido en " + levels + " niveles."
                : "Maximum set to " + levels + " levels."), true);
        return 1;
    }

    private static int setTime(CommandSourceStack source, int amount, LimiterConfig.TimeUnit unit) {
        // The amount is widened from int to long, and both fields are set before saving so the
        // file never pairs the new amount with the old unit.
        LimiterConfig.timeAmount = amount;
        LimiterConfig.timeUnit = unit;
        LimiterConfig.save();
        source.sendSuccess(() -> Component.literal(LimiterConfig.spanish()
                ? "Periodo establecido en " + amount + " " + unit.display(true) + "."
                : "Period set to " + amount + " " + unit.display(false) + "."), true);
        return 1;
    }

    /**
     * A level of 0 or below opens the admin commands to everyone. load clamps the level to 0..4,
     * where 1 to 3 map to moderator, gamemaster and admin, and 4 or any higher value maps to
     * owner.
     */
    private static boolean hasAdminPermission(CommandSourceStack source) {
        if (LimiterConfig.adminPermissionLevel <= 0) {
            return true;
        }
        Permission permission = switch (LimiterConfig.adminPermissionLevel) {
            case 1 -> Permissions.COMMANDS_MODERATOR;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            case 3 -> Permissions.COMMANDS_ADMIN;
            default -> Permissions.COMMANDS_OWNER;
        };
        return source.permissions().hasPermission(permission);
    }
}
