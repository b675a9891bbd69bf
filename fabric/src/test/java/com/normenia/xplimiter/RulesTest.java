package com.normenia.xplimiter;

import static com.normenia.xplimiter.JobsTest.assertContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the jobs: parsing the settings, trimming at the cap, damaged data, admin levels. */
class RulesTest {
    @TempDir
    Path game;

    private String run(String... lines) throws Exception {
        return StandInServer.run(StandInServer.FABRIC, game, lines);
    }

    private void write(String file, String... lines) throws Exception {
        Files.createDirectories(game.resolve(file).getParent());
        Files.write(game.resolve(file), List.of(lines));
    }

    @Test
    void settingsAreClampedOrFallBackAndAcceptBothLanguages() throws Exception {
        // initialize is given the folder that holds the file, so here the file sits at the
        // folder's root rather than under config/.
        LimiterConfig.initialize(game);
        write("xp-limiter-by-time.properties", "max-levels=-3", "cantidad-tiempo=abc", "unidad-tiempo=DÍAS",
                "idioma-mensajes=ingles", "nivel-permiso-admin=9", "intervalo-guardado-segundos=99999999999",
                "habilitado=quizas", "notify-at-limit=", "avisar-al-limite=no", "ignorar-operadores=Sí");
        assertTrue(LimiterConfig.load());
        assertEquals(0, LimiterConfig.maxLevels);
        assertEquals(1L, LimiterConfig.timeAmount);
        assertEquals(LimiterConfig.TimeUnit.DAYS, LimiterConfig.timeUnit);
        assertFalse(LimiterConfig.spanish());
        assertEquals(4, LimiterConfig.adminPermissionLevel);
        // Out-of-range values differ: -3 is raised to 0 and admin level 9 lowered to 4, but an
        // interval too big for an int falls back to 30, as the unreadable amount falls back to 1.
        assertEquals(30, LimiterConfig.saveIntervalSeconds);
        // An unknown word and a blank English key both give the default, not false.
        assertTrue(LimiterConfig.enabled && LimiterConfig.notifyAtLimit && LimiterConfig.operatorBypass);

        // A file that cannot be read keeps every value from before.
        write("xp-limiter-by-time.properties", "max-levels=9", "broken=\\uZZZZ");
        assertFalse(LimiterConfig.load());
        assertEquals(0, LimiterConfig.maxLevels);
    }

    @Test
    void pointsAreTrimmedExactlyAtTheCap() throws Exception {
        write("config/xp-limiter-by-time.properties", "max-levels=1");
        // Level 0's bar holds 7 points and level 1's 9, so 15 points are the most that one level allows.
        String output = run("xp add Alice 15 points", "xp add Bob 16 points", "xp query Alice levels", "xp query Alice points",
                "xp query Bob levels", "xp query Bob points");
        // A 16th point would fill level 1's bar and make level 2, so Bob is cut to Alice's 15
        // points.
        assertContains(output, "Alice has 1 experience levels", "Alice has 8 experience points",
                "Bob has 1 experience levels", "Bob has 8 experience points");
    }

    @Test
    void damagedPlayerDataIsSkippedEntryByEntryOrWhole() throws Exception {
        // This is the name-based id that offline servers give a player named Bob, and it is what
        // ties the saved entry to him.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        write("world/data/xp-limiter-by-time.json", "{\"players\": {\"not-a-uuid\": {\"windowStart\": 0, \"gainedLevels\": 1},",
                "\"" + bob + "\": {\"windowStart\": " + System.currentTimeMillis() + ", \"gainedLevels\": 4}}}");
        // Only the bad key is skipped, so Bob's entry still loads with 4 levels used.
        assertContains(run("xplimit status Bob"), "Bob: 4/5 niveles usados");

        write("world/data/xp-limiter-by-time.json", "{\"players\": ");
        // A truncated file is dropped as a whole, so Bob starts from zero and receives the full
        // cap of 5.
        assertContains(run("xp add Bob 10 levels", "xp query Bob levels"), "Bob has 5 experience levels");
    }

    @Test
    void adminPermissionLevelZeroAdmitsEveryoneAndFourAdmitsOperators() throws Exception {
        write("config/xp-limiter-by-time.properties", "admin-permission-level=0");
        // At level 0, even Bob, who is not an operator, may reset everyone.
        assertContains(run("Bob: xplimit reset all"), "[Bob chat] Se reiniciaron todos los contadores.");

        write("config/xp-limiter-by-time.properties", "admin-permission-level=4");
        // At level 4, Bob is refused but Alice passes once she is made an operator.
        assertContains(run("Bob: xplimit reset all", "op Alice", "Alice: xplimit reset all"),
                "[Bob chat] failure: Unknown or incomplete command", "[Alice chat] Se reiniciaron todos los contadores.");
    }
}
