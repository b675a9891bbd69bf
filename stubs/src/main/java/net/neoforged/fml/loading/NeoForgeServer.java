// Stand-in for a NeoForge dedicated server, which no registry serves: finds each mod's
// META-INF/neoforge.mods.toml, constructs the class marked @Mod with its modId as NeoForge does,
// then runs the stand-in server, posting NeoForge's command, lifecycle and tick events on
// NeoForge.EVENT_BUS. The arguments name the players online.
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NeoForgeServer extends MinecraftServer {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private NeoForgeServer(List<String> playerNames) {
        super(playerNames);
    }

    public static void main(String[] arguments) throws Exception {
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystems.newFileSystem(uri, Map.of());
            }
            Path toml = Path.of(uri);
            Matcher modId = MOD_ID.matcher(Files.readString(toml, StandardCharsets.UTF_8));
            while (modId.find()) {
                construct(toml.getParent().getParent(), modId.group(1));
            }
        }
        new NeoForgeServer(List.of(arguments)).run(System.in);
    }

    /** Constructs the class under root marked @Mod(modId), with a mod bus and container. */
    private static void construct(Path root, String modId) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> type = Class.forName(name, false, ClassLoader.getSystemClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    IEventBus modBus = BusBuilder.builder().build();
                    // Only a public constructor taking exactly (IEventBus, ModContainer) works
                    // here, and any other throws NoSuchMethodException, while NeoForge accepts a
                    // constructor taking any mix of its injectable types.
                    type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(modId, modBus));
                }
            }
        }
    }

    @Override
    protected void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    protected void started() {
        // ServerAboutToStartEvent and ServerStartingEvent are never posted here, though NeoForge
        // posts them before ServerStartedEvent.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    @Override
    protected void tickEnded() {
        // Only the end of each tick is posted, while NeoForge also posts ServerTickEvent.Pre
        // before each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    @Override
    protected void stopping() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }
}
