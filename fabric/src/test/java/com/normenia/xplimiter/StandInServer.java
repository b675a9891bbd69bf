package com.normenia.xplimiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.MixinAgent;

/**
 * Starts a stand-in server in its own JVM, as the README's start command does, with the players
 * Alice and Bob online and the given game folder. Everything it prints is kept in console.log.
 */
final class StandInServer {
    static final String FABRIC = "net.fabricmc.loader.impl.FabricServer";
    static final String NEOFORGE = "net.neoforged.fml.loading.NeoForgeServer";

    private final Process process;
    private final Path output;

    StandInServer(String server, Path gameFolder) throws Exception {
        output = gameFolder.resolve("console.log");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        if (server.equals(FABRIC)) {
            command.add("-javaagent:" + Path.of(MixinAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), server, "Alice", "Bob"));
        process = new ProcessBuilder(command).directory(gameFolder.toFile())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    static String run(String server, Path gameFolder, String... lines) throws Exception {
        return new StandInServer(server, gameFolder).type(lines).stop();
    }

    StandInServer type(String... lines) throws IOException {
        for (String line : lines) {
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().flush();
        return this;
    }

    /** Waits until the file holds the text, for at most 20 seconds. */
    static void await(Path file, String text) throws Exception {
        for (int tries = 0; tries < 200 && !(Files.exists(file) && Files.readString(file).contains(text)); tries++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(file).contains(text), () -> file + " never held " + text);
    }

    StandInServer awaitStarted() throws Exception {
        await(output, "Done!");
        return this;
    }

    /** Ends the console's input, which stops the server, and returns what it printed. */
    String stop() throws Exception {
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
        return Files.readString(output);
    }
}
