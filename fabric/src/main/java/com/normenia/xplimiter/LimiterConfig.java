/*
 * Keeps the limiter's settings in public static fields that the rest of the mod reads directly,
 * and stores them in a properties file in the given config directory. Call initialize first to fix
 * the file path, which also runs load. load reads each setting by its English key or its Spanish
 * alias and repairs bad values by clamping them or falling back to defaults. save writes the
 * current field values back under the English keys only. load and save are synchronized on the
 * class, so a reload and a save cannot interleave.
 */
package com.normenia.xplimiter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

public final class LimiterConfig {
    private static final String FILE_NAME = "xp-limiter-by-time.properties";
    /**
     * Stays null until initialize runs, and while it is null both load and save return false
     * without touching the disk.
     */
    private static Path file;

    /**
     * These defaults stay in force until a load succeeds, and they are what save writes when no
     * file exists yet.
     */
    public static boolean enabled = true;
    public static int maxLevels = 5;
    public static long timeAmount = 1;
    public static TimeUnit timeUnit = TimeUnit.HOURS;
    public static String messageLanguage = "es";
    public static boolean notifyAtLimit = true;
    public static boolean operatorBypass = false;
    public static int adminPermissionLevel = 2;
    public static int saveIntervalSeconds = 30;

    private LimiterConfig() {
    }

    /**
     * Because load runs here, the first start with no file on disk writes a file filled with the
     * defaults.
     */
    public static void initialize(Path configDirectory) {
        file = configDirectory.resolve(FILE_NAME);
        load();
    }

    public static synchronized boolean load() {
        if (file == null) {
            return false;
        }

        try {
            Files.createDirectories(file.getParent());
            // On a first run nothing is read: the values in memory, normally the defaults, are
            // written out and kept.
            if (Files.notExists(file)) {
                save();
                return true;
            }

            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }

            // Each numeric setting is clamped to its range, and values that cannot be parsed fall
            // back to the default shown in the call. For example max-levels=2000000 becomes
            // 1000000, -3 becomes 0, and abc becomes 5.
            enabled = getBoolean(properties, "enabled", "habilitado", true);
            maxLevels = getInt(properties, "max-levels", "niveles-maximos", 5, 0, 1_000_000);
            timeAmount = getLong(properties, "time-amount", "cantidad-tiempo", 1L, 1L, 1_000_000L);
            timeUnit = TimeUnit.parse(get(properties, "time-unit", "unidad-tiempo", "hours"));
            messageLanguage = normalizeLanguage(get(properties, "message-language", "idioma-mensajes", "es"));
            notifyAtLimit = getBoolean(properties, "notify-at-limit", "avisar-al-limite", true);
            operatorBypass = getBoolean(properties, "operator-bypass", "ignorar-operadores", false);
            adminPermissionLevel = getInt(properties, "admin-permission-level", "nivel-permiso-admin", 2, 0, 4);
            saveIntervalSeconds = getInt(
                    properties,
                    "save-interval-seconds",
                    "intervalo-guardado-segundos",
                    30,
                    5,
                    3_600
            );
            return true;
        } catch (Exception exception) {
            XPLimiterByTime.LOGGER.error("Could not load {}", file, exception);
            return false;
        }
    }

    public static synchronized boolean save() {
        if (file == null) {
            return false;
        }

        try {
            Files.createDirectories(file.getParent());
            // Everything is first written to a sibling ".tmp" file, and the real file is replaced
            // only after the writer has closed. A failure partway through therefore leaves the
            // previous file in place.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                writer.write("# XP Limiter by Time configuration\n");
                writer.write("# Configuración de XP Limiter by Time\n");
                writer.write("#\n");
                writer.write("# English keys are written below. Every key also accepts its Spanish alias:\n");
                writer.write("# Las claves en inglés aparecen abajo. También se acepta cada alias en español:\n");
                writer.write("# enabled / habilitado\n");
                writer.write("# max-levels / niveles-maximos\n");
                writer.write("# time-amount / cantidad-tiempo\n");
                writer.write("# time-unit / unidad-tiempo\n");
                writer.write("# message-language / idioma-mensajes\n");
                writer.write("# notify-at-limit / avisar-al-limite\n");
                writer.write("# operator-bypass / ignorar-operadores\n");
                writer.write("# admin-permission-level / nivel-permiso-admin\n");
                writer.write("# save-interval-seconds / intervalo-guardado-segundos\n");
                writer.write("#\n");
                writer.write("# time-unit accepts minutes, hours, days, minutos, horas or dias.\n");
                writer.write("# unidad-tiempo acepta minutes, hours, days, minutos, horas o dias.\n");
                writer.write("# message-language / idioma-mensajes: en, es, english, ingles, español.\n");
                // Only English keys are written, so after a save any Spanish alias keys in the old
                // file are gone, and the next load finds their values under the English keys.
                writer.write("enabled=" + enabled + "\n");
                writer.write("max-levels=" + maxLevels + "\n");
                writer.write("time-amount=" + timeAmount + "\n");
                writer.write("time-unit=" + timeUnit.english + "\n");
                writer.write("message-language=" + messageLanguage + "\n");
                writer.write("notify-at-limit=" + notifyAtLimit + "\n");
                writer.write("operator-bypass=" + operatorBypass + "\n");
                writer.write("admin-permission-level=" + adminPermissionLevel + "\n");
                writer.write("save-interval-seconds=" + saveIntervalSeconds + "\n");
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            XPLimiterByTime.LOGGER.error("Could not save {}", file, exception);
            return false;
        }
    }

    /**
     * Gives the limit window in milliseconds, for example 3 HOURS is 3 × 3,600,000 = 10,800,000.
     * multiplyExact throws ArithmeticException on overflow. Within the bounds that load and the
     * commands allow, the largest case is 1,000,000 DAYS = 86,400,000,000,000 ms, which fits in a
     * long.
     */
    public static long periodMillis() {
        return Math.multiplyExact(timeAmount, timeUnit.millis);
    }

    /**
     * Only the exact code "es" counts as Spanish, and normalizeLanguage stores either "es" or
     * "en".
     */
    public static boolean spanish() {
        return "es".equals(messageLanguage);
    }

    /**
     * When the English key is present it wins, even if the Spanish alias is also set. The alias is
     * checked only when the English key is absent, and the fallback only when both are absent. The
     * result is trimmed either way.
     */
    private static String get(Properties properties, String english, String spanish, String fallback) {
        String value = properties.getProperty(english);
        return value == null ? properties.getProperty(spanish, fallback).trim() : value.trim();
    }

    /**
     * Matching ignores case, so "SI" becomes "si" and gives true. A word outside both lists, such
     * as "maybe", gives the fallback rather than false.
     */
    private static boolean getBoolean(Properties properties, String english, String spanish, boolean fallback) {
        String value = get(properties, english, spanish, Boolean.toString(fallback))
                .toLowerCase(Locale.ROOT);
        return switch (value) {
            case "true", "on", "yes", "si", "sí", "verdadero", "1" -> true;
            case "false", "off", "no", "falso", "0" -> false;
            default -> fallback;
        };
    }

    /**
     * A parse failure returns the fallback without clamping it. A parsed number is clamped to
     * minimum..maximum, so an out-of-range number is pulled to the nearest bound instead of being
     * rejected.
     */
    private static int getInt(Properties properties, String english, String spanish, int fallback, int minimum, int maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(get(properties, english, spanish, Integer.toString(fallback)))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Works like getInt but with long values; load uses it only for time-amount, with a range of
     * 1..1,000,000.
     */
    private static long getLong(Properties properties, String english, String spanish, long fallback, long minimum, long maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Long.parseLong(get(properties, english, spanish, Long.toString(fallback)))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only the listed Spanish spellings map to "es". Anything else, including "ingles" or a typo
     * of a Spanish name, becomes "en".
     */
    private static String normalizeLanguage(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "es", "spanish", "espanol", "español", "castellano" -> "es";
            default -> "en";
        };
    }

    /**
     * english is the word that save writes to the file, and millis is the length of one unit,
     * which periodMillis uses.
     */
    public enum TimeUnit {
        MINUTES("minutes", 60_000L),
        HOURS("hours", 3_600_000L),
        DAYS("days", 86_400_000L);

        private final String english;
        private final long millis;

        TimeUnit(String english, long millis) {
            this.english = english;
            this.millis = millis;
        }

        public static TimeUnit parse(String value) {
            // Lowercasing and turning "í" into "i" lets "Días" match "dias". Any value not listed,
            // such as "weeks", quietly becomes HOURS.
            return switch (value.toLowerCase(Locale.ROOT).replace("í", "i")) {
                case "minute", "minutes", "minuto", "minutos", "min", "m" -> MINUTES;
                case "day", "days", "dia", "dias", "d" -> DAYS;
                default -> HOURS;
            };
        }

        /**
         * Picks the unit name for chat messages; the Spanish names keep their accents, unlike the
         * words that parse accepts.
         */
        public String display(boolean spanish) {
            if (!spanish) {
                return english;
            }
            return switch (this) {
                case MINUTES -> "minutos";
                case HOURS -> "horas";
                case DAYS -> "días";
            };
        }
    }
}
