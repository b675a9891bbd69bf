// Stand-in for Minecraft's dedicated server, which no registry serves. The game folder is the
// working directory and the world is its world/ folder. The players named at start are online,
// with offline-mode UUIDs derived from their names. The console reads typed lines: a line runs as
// the console, and "<player>: <command>" runs as that player typing it in chat. Every message
// prints on stdout as "[recipient] text". The loader stand-ins subclass it to fire their events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private boolean running = true;

    protected MinecraftServer(List<String> playerNames) {
        for (String name : playerNames) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            playerList.add(new ServerPlayer(this, new GameProfile(id, name)));
        }
    }

    protected abstract void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    protected abstract void started();

    protected abstract void tickEnded();

    protected abstract void stopping();

    public static void print(String recipient, String text) {
        System.out.println("[" + recipient + "] " + text);
    }

    public Path getWorldPath(LevelResource resource) {
        return Path.of("world").toAbsolutePath().resolve(resource.path()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * Runs 20 ticks a second and the console's lines between them, on this thread, until stop or
     * the end of the input.
     */
    public void run(InputStream console) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(console, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // A closed console stops the server like the end of its input.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);

        registerHostCommands();
        registerCommands(dispatcher);
        started();
        print("console", "Done! Online: " + String.join(", ", playerList.getPlayers().stream().map(p -> p.getGameProfile().name()).toList()));
        reader.start();
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            // Lines run between ticks, and a tick runs only when no line is waiting at its
            // deadline, so a burst of input postpones ticks. nextTick then lies in the past, the
            // wait clamps to zero, and the late ticks run back to back until it catches up.
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                execute(line);
            } else {
                tickEnded();
                nextTick += TICK_NANOS;
            }
        }
        stopping();
    }

    private void execute(String line) {
        String command = line.strip();
        int colon = command.indexOf(':');
        ServerPlayer player = colon > 0 ? playerList.getPlayerByName(command.substring(0, colon)) : null;
        if (player != null) {
            command = command.substring(colon + 1).strip();
        }
        if (command.isEmpty()) {
            return;
        }
        CommandSourceStack source = new CommandSourceStack(this, player);
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private void registerHostCommands() {
        // Only add and query exist here, each with a single online target, while Minecraft's xp
        // command also has set and takes several targets.
        dispatcher.register(Commands.literal("xp").requires(source -> source.hasPermission(2))
                .then(Commands.literal("add").then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(Integer.MIN_VALUE, Integer.MAX_VALUE))
                                .executes(context -> addExperience(context, true))
                                .then(Commands.literal("points").executes(context -> addExperience(context, true)))
                                .then(Commands.literal("levels").executes(context -> addExperience(context, false))))))
                .then(Commands.literal("query").then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.literal("points").executes(context -> queryExperience(context, true)))
                        .then(Commands.literal("levels").executes(context -> queryExperience(context, false))))));
        // Unlike Minecraft, op and deop succeed and announce the change even when the operator
        // status is already as asked, and only online players can be named.
        dispatcher.register(Commands.literal("op").requires(source -> source.hasPermission(3))
                .then(Commands.argument("target", EntityArgument.player()).executes(context -> setOperator(context, true))));
        dispatcher.register(Commands.literal("deop").requires(source -> source.hasPermission(3))
                .then(Commands.argument("target", EntityArgument.player()).executes(context -> setOperator(context, false))));
        dispatcher.register(Commands.literal("stop").requires(source -> source.hasPermission(4)).executes(context -> {
            running = false;
            context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            return 1;
        }));
    }

    private static int addExperience(CommandContext<CommandSourceStack> context, boolean points) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        if (points) {
            target.giveExperiencePoints(amount);
        } else {
            target.giveExperienceLevels(amount);
        }
        String what = points ? " experience points to " : " experience levels to ";
        context.getSource().sendSuccess(() -> Component.literal("Gave " + amount + what + target.getGameProfile().name()), true);
        return 1;
    }

    private static int queryExperience(CommandContext<CommandSourceStack> context, boolean points) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        // Math.round differs from Minecraft's floor: at level 0, a bar needs 7 points, so progress
        // 0.5 gives 3.5, which reports 4 here and 3 in the game.
        int amount = points ? Math.round(target.experienceProgress * target.getXpNeededForNextLevel()) : target.experienceLevel;
        String what = points ? " experience points" : " experience levels";
        context.getSource().sendSuccess(() -> Component.literal(target.getGameProfile().name() + " has " + amount + what), false);
        return amount;
    }

    private static int setOperator(CommandContext<CommandSourceStack> context, boolean operator) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        NameAndId id = new NameAndId(target.getGameProfile());
        PlayerList players = context.getSource().getServer().getPlayerList();
        if (operator) {
            players.op(id);
        } else {
            players.deop(id);
        }
        String name = target.getGameProfile().name();
        context.getSource().sendSuccess(() -> Component.literal(operator
                ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator"), true);
        return 1;
    }
}
