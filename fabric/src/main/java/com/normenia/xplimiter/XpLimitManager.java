/*
 * Caps how many experience levels each player may gain within a repeating time window, and keeps
 * the per-player counters in a JSON file under the world's data folder. start must run before the
 * other methods, because it sets the server and file path and loads saved entries; tick saves on a
 * countdown, and stop saves and then clears all state. Point grants are trimmed by simulating
 * level-ups with countCrossings and binary-searching the largest amount that fits the remaining
 * levels, while level grants are clamped directly. Every public method is synchronized on the
 * class because they all share the static entry map and timer.
 */
package com.normenia.xplimiter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.storage.LevelResource;

public final class XpLimitManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by player UUID; each entry is mutated in place by currentEntry and the filter methods.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private static MinecraftServer server;
    private static Path dataFile;
    private static int ticksUntilSave;

    private XpLimitManager() {
    }

    public static synchronized void start(MinecraftServer startedServer) {
        server = startedServer;
        dataFile = server.getWorldPath(LevelResource.ROOT)
                .resolve("data")
                .resolve("xp-limiter-by-time.json");
        load();
        resetSaveTimer();
    }

    public static synchronized void stop(MinecraftServer stoppedServer) {
        save();
        ENTRIES.clear();
        dataFile = null;
        server = null;
    }

    public static synchronized void tick(MinecraftServer tickingServer) {
        // Pre-decrement, so with a 30 second interval (600 ticks) the save happens on the 600th
        // call.
        if (--ticksUntilSave > 0) return;
        save();
        resetSaveTimer();
    }

    public static synchronized int filterExperiencePoints(ServerPlayer player, int requestedPoints) {
        if (requestedPoints <= 0 || bypasses(player)) return requestedPoints;

        Entry entry = currentEntry(player.getUUID());
        // Clamped at zero so that a maxLevels lowered below the levels already gained does not
        // give a negative budget.
        int remainingLevels = Math.max(0, LimiterConfig.maxLevels - entry.gainedLevels);
        int allowedPoints = largestAllowedPointAmount(player, requestedPoints, remainingLevels);

        // allowedPoints fits the budget, so this count is the exact number of level-ups it will
        // cause, and stopAfter is never reached early.
        int admittedCrossings = countCrossings(player, allowedPoints, remainingLevels + 1);
        entry.gainedLevels += admittedCrossings;

        // The notice is sent both when points were cut and when the cap is hit exactly, so the
        // player learns of the limit at the moment it is reached.
        if (allowedPoints < requestedPoints || entry.gainedLevels >= LimiterConfig.maxLevels) {
            notifyLimit(player, entry);
        }
        return allowedPoints;
    }

    public static synchronized int filterExperienceLevels(ServerPlayer player, int requestedLevels) {
        if (requestedLevels <= 0 || bypasses(player)) return requestedLevels;

        Entry entry = currentEntry(player.getUUID());
        int remainingLevels = Math.max(0, LimiterConfig.maxLevels - entry.gainedLevels);
        // For example, with maxLevels 30, 28 already gained and 5 requested, 2 are accepted,
        // gainedLevels becomes 30 and the notice is sent.
        int accepted = Math.min(requestedLevels, remainingLevels);
        entry.gainedLevels += accepted;
        if (accepted < requestedLevels || entry.gainedLevels >= LimiterConfig.maxLevels) notifyLimit(player, entry);
        return accepted;
    }

    /**
     * Level-ups the given points will cause at the player's current level and progress, so the
     * NeoForge build can let those level changes pass unfiltered.
     */
    public static synchronized int predictedCrossings(ServerPlayer player, int points) {
        // Integer.MAX_VALUE disables the early stop, so the full count is returned.
        return countCrossings(player, points, Integer.MAX_VALUE);
    }

    public static synchronized Status status(UUID playerId) {
        // Going through currentEntry means a status query also rolls over an expired window.
        Entry entry = currentEntry(playerId);
        long elapsed = System.currentTimeMillis() - entry.windowStart;
        long remaining = Math.max(0L, LimiterConfig.periodMillis() - elapsed);
        return new Status(entry.gainedLevels, Math.max(0, LimiterConfig.maxLevels - entry.gainedLevels), remaining);
    }

    public static synchronized void reset(UUID playerId) {
        // Starts a fresh window at the current time instead of removing the entry, and persists it
        // at once.
        ENTRIES.put(playerId, new Entry(System.currentTimeMillis(), 0, false));
        save();
    }

    public static synchronized void resetAll() {
        ENTRIES.clear();
        save();
    }

    private static boolean bypasses(ServerPlayer player) {
        // The limit is skipped when it is disabled, or when operator bypass is on and the player
        // is an operator.
        return !LimiterConfig.enabled
                || (LimiterConfig.operatorBypass
                && player.level().getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile())));
    }

    private static Entry currentEntry(UUID playerId) {
        long now = System.currentTimeMillis();
        Entry entry = ENTRIES.computeIfAbsent(playerId, ignored -> new Entry(now, 0, false));
        long period = LimiterConfig.periodMillis();
        // The window also restarts if the clock moved backwards. With a one-hour period, a window
        // started 61 minutes ago resets here, together with its notice flag.
        if (now < entry.windowStart || now - entry.windowStart >= period) {
            entry.windowStart = now;
            entry.gainedLevels = 0;
            entry.notified = false;
        }
        return entry;
    }

    private static int largestAllowedPointAmount(ServerPlayer player, int requestedPoints, int remainingLevels) {
        // Because stopAfter is remainingLevels + 1, any over-budget amount reports exactly
        // remainingLevels + 1, which is enough for this comparison. The whole request is returned
        // when it fits.
        if (countCrossings(player, requestedPoints, remainingLevels + 1) <= remainingLevels) {
            return requestedPoints;
        }

        // Binary search for the largest amount that stays within the remaining levels.
        int low = 0;
        int high = requestedPoints;
        while (low < high) {
            // The sum is taken in long so that low + high cannot overflow int. Rounding the
            // midpoint up keeps the loop moving when low = middle.
            int middle = (int)(((long)low + high + 1L) / 2L);
            if (countCrossings(player, middle, remainingLevels + 1) <= remainingLevels) low = middle;
            else high = middle - 1;
        }
        return low;
    }

    // Simulates how many level-ups the given points would cause, stopping early once stopAfter is reached.
    private static int countCrossings(ServerPlayer player, int points, int stopAfter) {
        // Progress is a fraction of the current level's bar. Points are converted into that
        // fraction. Each crossing turns the leftover back into points and divides it by the next
        // level's requirement. For example, at level 0 (7 needed) with progress 0.5, 10 points
        // give about 1.93, leaving about 6.5 points, which is 0.72 of level 1's 9, so there is one
        // crossing.
        int level = player.experienceLevel;
        int maxProgress = xpNeeded(level);
        float progress = player.experienceProgress + points / (float) maxProgress;
        int crossings = 0;
        while (progress >= 1.0F) {
            progress = (progress - 1.0F) * maxProgress;
            level++;
            crossings++;
            if (crossings >= stopAfter) return crossings;
            maxProgress = xpNeeded(level);
            progress /= maxProgress;
        }
        return crossings;
    }

    private static int xpNeeded(int level) {
        // Piecewise linear requirement: level 10 needs 27 points, level 20 needs 62 and level 35
        // needs 157.
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    private static void notifyLimit(ServerPlayer player, Entry entry) {
        // The notice is sent once per window; currentEntry clears the flag when the window rolls
        // over.
        if (!LimiterConfig.notifyAtLimit || entry.notified) return;
        entry.notified = true;

        boolean spanish = LimiterConfig.spanish();
        // Clamped at zero, and the division by 1000 truncates to whole seconds.
        long remainingSeconds = Math.max(
                0L,
                LimiterConfig.periodMillis() - (System.currentTimeMillis() - entry.windowStart)
        ) / 1000L;
        String duration = formatDuration(remainingSeconds, spanish);
        String message = spanish
                ? "Límite de XP alcanzado. Podrás subir niveles otra vez en " + duration + "."
                : "XP level limit reached. You can gain levels again in " + duration + ".";
        player.sendOverlayMessage(Component.literal(message));
    }

    public static String formatDuration(long totalSeconds, boolean spanish) {
        // Only the two largest units are shown. For example, 90061 gives "1d 1h", 3725 gives "1h
        // 2m" and 45 gives "45s".
        long days = totalSeconds / 86_400L;
        long hours = (totalSeconds % 86_400L) / 3_600L;
        long minutes = (totalSeconds % 3_600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (days > 0L) return days + "d " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        if (minutes > 0L) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }

    private static void resetSaveTimer() {
        // At 20 ticks per second, with a floor of 100 ticks, so a 2 second setting still waits 100
        // ticks.
        ticksUntilSave = Math.max(100, LimiterConfig.saveIntervalSeconds * 20);
    }

    private static void load() {
        ENTRIES.clear();
        // When there is no file, the map simply stays empty.
        if (dataFile == null || Files.notExists(dataFile)) return;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject players = root.getAsJsonObject("players");
            if (players == null) return;
            players.entrySet().forEach(entry -> {
                // Each entry has its own try, so a bad UUID or a missing field skips only that
                // player. When "notified" is absent it defaults to false.
                try {
                    JsonObject value = entry.getValue().getAsJsonObject();
                    ENTRIES.put(UUID.fromString(entry.getKey()), new Entry(
                            value.get("windowStart").getAsLong(),
                            value.get("gainedLevels").getAsInt(),
                            value.has("notified") && value.get("notified").getAsBoolean()
                    ));
                } catch (RuntimeException ignored) {
                    XPLimiterByTime.LOGGER.warn("Ignoring invalid XP limiter entry for {}", entry.getKey());
                }
            });
        } catch (Exception exception) {
            // An unreadable file or a root that is not an object is logged, and any entries read
            // before the failure are kept.
            XPLimiterByTime.LOGGER.error("Could not load XP limiter player data", exception);
        }
    }

    private static void save() {
        if (dataFile == null) return;
        try {
            Files.createDirectories(dataFile.getParent());
            JsonObject players = new JsonObject();
            // Gson writes the Entry fields under their own names, which match the keys that load
            // reads back.
            ENTRIES.forEach((uuid, entry) -> players.add(uuid.toString(), GSON.toJsonTree(entry)));
            JsonObject root = new JsonObject();
            root.addProperty("formatVersion", 1);
            root.add("players", players);

            // The data is written to a sibling .tmp file first, so the existing file is replaced
            // only after the whole write has succeeded.
            Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception exception) {
            XPLimiterByTime.LOGGER.error("Could not save XP limiter player data", exception);
        }
    }

    private static final class Entry {
        private long windowStart;
        private int gainedLevels;
        private boolean notified;

        private Entry(long windowStart, int gainedLevels, boolean notified) {
            this.windowStart = windowStart;
            this.gainedLevels = gainedLevels;
            this.notified = notified;
        }
    }

    /**
     * remainingMillis is the time until the player's current window resets.
     */
    public record Status(int gainedLevels, int remainingLevels, long remainingMillis) {
    }
}
