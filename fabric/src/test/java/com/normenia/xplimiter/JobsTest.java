package com.normenia.xplimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job, typed on a stand-in server's console; each build runs them on its own host. */
abstract class JobsTest {
    /**
     * JUnit gives each test its own empty folder, so every test starts with no settings and no
     * saved counters unless it writes them.
     */
    @TempDir
    Path game;

    /**
     * The main class handed to StandInServer, one of its FABRIC or NEOFORGE names.
     */
    abstract String server();

    /**
     * Each call starts a new process on the same folder and closes its input to stop it, so files
     * written by one call are read by the next.
     */
    String run(String... lines) throws Exception {
        return StandInServer.run(server(), game, lines);
    }

    Path settingsFile() {
        return game.resolve("config/xp-limiter-by-time.properties");
    }

    /**
     * Creates config/ first so settings can be written before any server has run, and replaces the
     * whole file, so unlisted keys start from their defaults.
     */
    void settings(String... lines) throws Exception {
        Files.createDirectories(settingsFile().getParent());
        Files.write(settingsFile(), List.of(lines));
    }

    static void assertContains(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), () -> "missing \"" + text + "\" in:\n" + output);
        }
    }

    @Test
    void startWritesTheDefaultsThenUsesTheEditedFile() throws Exception {
        // A run with no lines only starts and stops the server, which is enough for it to write
        // the default file.
        run();
        assertContains(Files.readString(settingsFile()), "enabled=true\n", "max-levels=5\n", "time-amount=1\n",
                "time-unit=hours\n", "message-language=es\n", "admin-permission-level=2\n", "save-interval-seconds=30\n");

        settings("max-levels=2", "cantidad-tiempo=2", "unidad-tiempo=dias", "idioma-mensajes=english");
        String output = run("xp add Alice 1000 points", "xp query Alice levels", "Alice: xplimit status");
        assertContains(output, "Alice has 2 experience levels", "[Alice chat] Alice: 2/2 levels used; 0 available; reset in ");
        // Just under two days remain when status is asked, so the countdown may read either way
        // depending on how it is rounded.
        assertTrue(output.contains("reset in 1d 23h.") || output.contains("reset in 2d 0h."), output);
    }

    @Test
    void pointsStopShortOfTheLevelPastTheCapWithOneNotice() throws Exception {
        String output = run("xp add Alice 1000 points", "xp query Alice levels", "xp query Alice points", "xp add Alice 1 levels");
        // Level 5's bar holds 17 points, so 16 is as full as it gets without a sixth level.
        assertContains(output, "Alice has 5 experience levels", "Alice has 16 experience points");
        // Splitting on the notice yields one more piece than it has occurrences, and the later
        // level add must not repeat the notice.
        assertEquals(1, output.split("\\[Alice action bar] Límite de XP alcanzado", -1).length - 1, output);
    }

    @Test
    void operatorBypassAndDisablingLetAllPointsThrough() throws Exception {
        settings("ignorar-operadores=sí");
        // Alice is made an operator first, so with the bypass on all 1000 points land (997 reach
        // level 26), while Bob is still capped at 5.
        String output = run("op Alice", "xp add Alice 1000 points", "xp add Bob 1000 points", "xp query Alice levels", "xp query Bob levels");
        assertContains(output, "Alice has 26 experience levels", "Bob has 5 experience levels");

        settings("enabled=false");
        assertContains(run("xp add Bob 1000 points", "xp query Bob levels"), "Bob has 26 experience levels");
    }

    @Test
    void levelsAreCappedAndLevelUpsFromPointsAreChargedOnce() throws Exception {
        // 7 points are one level-up, charged once, so 4 of the 10 levels still fit.
        String output = run("xp add Alice 7 points", "xp add Alice 10 levels", "xp query Alice levels", "xp add Bob 10 levels", "xp query Bob levels");
        // Bob starts from zero, so all 10 of his levels count and are cut to the cap of 5.
        assertContains(output, "Alice has 5 experience levels", "Bob has 5 experience levels");
    }

    @Test
    void statusIsOpenForOneselfAndForAdminsForOthers() throws Exception {
        settings("message-language=en");
        // Bob is refused the form that names another player until he is made an operator, and the
        // console must always name a player.
        String output = run("Alice: xplimit status", "Bob: limitadorxp estado", "Bob: limitexp status Alice", "op Bob",
                "Bob: limitexp estado Alice", "xplimit status", "xplimit estado Bob");
        assertContains(output, "[Alice chat] Alice: 0/5 levels used; 5 available; reset in ", "[Bob chat] Bob: 0/5 levels used",
                "[Bob chat] failure: Unknown or incomplete command", "[Bob chat] Alice: 0/5 levels used",
                "[console] failure: You must specify a player.", "[console] Bob: 0/5 levels used");
    }

    @Test
    void reloadAppliesTheEditedFile() throws Exception {
        // Waiting for "Done!" ensures the new file is written only after start-up has read the old
        // one, so only the reload can apply it.
        StandInServer server = new StandInServer(server(), game).awaitStarted();
        settings("max-levels=1", "message-language=en");
        String output = server.type("xplimit recargar", "xp add Alice 10 levels", "xp query Alice levels").stop();
        assertContains(output, "[console] Configuration reloaded.", "Alice has 1 experience levels");
    }

    @Test
    void resetClearsOnePlayerOrAll() throws Exception {
        String output = run("xp add Alice 5 levels", "xp add Bob 5 levels", "xplimit reset Alice", "xp add Alice 5 levels",
                "xp add Bob 5 levels", "limitadorxp reiniciar todos", "xp add Bob 1 levels", "xp query Alice levels", "xp query Bob levels");
        // Alice's reset lets her second 5 levels through (10 in all) while Bob's are blocked at 5;
        // after resetting everyone, one more level brings Bob to 6.
        assertContains(output, "Contador reiniciado para Alice.", "Se reiniciaron todos los contadores.",
                "Alice has 10 experience levels", "Bob has 6 experience levels");
    }

    @Test
    void setMaxAndTimeTakeEffectAndAreWrittenForAdminsOnly() throws Exception {
        String output = run("Alice: xplimit set max 9", "xplimit set max 2", "limitexp establecer tiempo 3 dias",
                "xp add Alice 10 levels", "xp query Alice levels");
        // Alice is no admin, so her set is refused; the console's cap of 2 applies at once, and
        // Spanish keywords are accepted.
        assertContains(output, "[Alice chat] failure: Unknown or incomplete command", "Máximo establecido en 2 niveles.",
                "Periodo establecido en 3 días.", "Alice has 2 experience levels");
        // The values are written back with English keys and units, even when they were typed in
        // Spanish.
        assertContains(Files.readString(settingsFile()), "max-levels=2\n", "time-amount=3\n", "time-unit=days\n");
    }

    @Test
    void countersAreSavedPeriodicallyAndOnStopThenReadBack() throws Exception {
        // A 5-second interval makes a periodic save happen while the server is still running.
        settings("save-interval-seconds=5");
        Path data = game.resolve("world/data/xp-limiter-by-time.json");
        StandInServer server = new StandInServer(server(), game).type("xp add Alice 2 levels");
        // Passing here proves that Alice's 2 levels were saved before the stop.
        StandInServer.await(data, "\"gainedLevels\": 2");
        // Bob's level comes after that save, so only the save at stop can record it.
        server.type("xp add Bob 1 levels").stop();

        // Alice's window is moved two hours back, past its one-hour period.
        JsonObject players = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonObject("players");
        players.entrySet().stream().map(entry -> entry.getValue().getAsJsonObject())
                .filter(entry -> entry.get("gainedLevels").getAsInt() == 2)
                .forEach(entry -> entry.addProperty("windowStart", System.currentTimeMillis() - 7_200_000L));
        // Entries are keyed by player id, not by name, which is why Alice's entry is found by its
        // count; the file is rewritten holding only the players object.
        Files.writeString(data, "{\"players\": " + players + "}");
        // Alice's expired window reads as nothing used, while Bob's window is still open and keeps
        // its 1 level.
        assertContains(run("xplimit status Alice", "xplimit status Bob"), "Alice: 0/5 niveles usados", "Bob: 1/5 niveles usados");
    }
}
