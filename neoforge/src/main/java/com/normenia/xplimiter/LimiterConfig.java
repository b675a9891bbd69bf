/*
 * Holds the limiter's settings in public static fields and keeps them in step with a UTF-8
 * properties file in the config directory. initialize fixes the file path and loads once; until
 * then load and save both return false. load reads each setting by its English key, then its
 * Spanish alias, then a built-in default, and clamps numbers to fixed ranges. save always writes
 * English keys from the current field values. Commands and other code read and assign the fields
 * directly, and save persists whatever they hold at that moment.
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

/**
 * Raw Java properties configuration with English keys and Spanish aliases.
 */
public final class LimiterConfig {
    /**
     * These values apply until a file is read. When the file exists, load replaces every field
     * with the parsed value or with these same defaults, never with the previous value.
     */
    public static boolean enabled = true;
    public static int maxLevels = 5;
    public static long timeAmount = 1L;
    public static TimeUnit timeUnit = TimeUnit.HOURS;
    public static String messageLanguage = "es";
    public static boolean notifyAtLimit = true;
    public static boolean operatorBypass = false;
    public static int adminPermissionLevel = 2;
    public static int saveIntervalSeconds = 30;

    private static final String FILE_NAME = "xp-limiter-by-time.properties";
    /**
     * Null until initialize runs; load and save check for this and return false.
     */
    private static Path file;

    private LimiterConfig() {
    }

    /**
     * Must run before any load or save. The first load creates the file when it does not exist.
     */
    public static void initialize(Path configDir) {
        file = configDir.resolve(FILE_NAME);
        load();
    }

    public static synchronized boolean load() {
        if (file == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            // A missing file is not an error: the current field values are written out as the
            // initial file, and this counts as a successful load.
            if (Files.notExists(file)) {
                save();
                return true;
            }

            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(reader);
            }

            // Each setting falls back on its own, so one bad value does not stop the others from
            // loading.
            enabled = getBoolean(values, "enabled", "habilitado", true);
            // Example: max-levels=2000000 is clamped to 1000000, -3 becomes 0, and abc falls back
            // to 5.
            maxLevels = getInt(values, "max-levels", "niveles-maximos", 5, 0, 1_000_000);
            timeAmount = getLong(values, "time-amount", "cantidad-tiempo", 1L, 1L, 1_000_000L);
            timeUnit = TimeUnit.parse(get(values, "time-unit", "unidad-tiempo", "hours"));
            messageLanguage = normalizeLanguage(get(values, "message-language", "idioma-mensajes", "es"));
            notifyAtLimit = getBoolean(values, "notify-at-limit", "avisar-al-limite", true);
            operatorBypass = getBoolean(values, "operator-bypass", "ignorar-operadores", false);
            adminPermissionLevel = getInt(values, "admin-permission-level", "nivel-permiso-admin", 2, 0, 4);
            saveIntervalSeconds = getInt(values, "save-interval-seconds", "intervalo-guardado-segundos", 30, 5, 3_600);
            return true;
        } catch (Exception exception) {
            XPLimiterbytime.LOGGER.error("Could not load {}", file, exception);
            return false;
        }
    }

    public static synchronized boolean save() {
        if (file == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            // The data goes first to a sibling .tmp file, which is then moved over the target. If
            // a write fails, the previous file is left in place.
            Path temporaryFile = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporaryFile, StandardCharsets.UTF_8)) {
                writer.write("""
                        # XP Limiter by Time configuration
                        # Configuración de XP Limiter by Time
                        #
                        # English keys are written below. Every key also accepts its Spanish alias:
                        # Las claves en inglés aparecen abajo. También se acepta cada alias en español:
                        # enabled / habilitado
                        # max-levels / niveles-maximos
                        # time-amount / cantidad-tiempo
                        # time-unit / unidad-tiempo
                        # message-language / idioma-mensajes
                        # notify-at-limit / avisar-al-limite
                        # operator-bypass / ignorar-operadores
                        # admin-permission-level / nivel-permiso-admin
                        # save-interval-seconds / intervalo-guardado-segundos
                        #
                        # time-unit accepts minutes, hours, days, minutos, horas or dias.
                        # unidad-tiempo acepta minutes, hours, days, minutos, horas o dias.
                        # message-language / idioma-mensajes: en, es, english, ingles, español.
                        """);
                // Only English keys are written. A hand-edited file that uses Spanish aliases or
                // its own comments is rewritten with English keys under this header.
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
            Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            XPLimiterbytime.LOGGER.error("Could not save {}", file, exception);
            return false;
        }
    }

    /**
     * Example: 1 HOURS gives 3,600,000 ms. The largest accepted value, 1,000,000 DAYS, gives
     * 86,400,000,000,000 ms, which fits in a long, so multiplyExact does not overflow for values
     * within range.
     */
    public static long periodMillis() {
        return Math.multiplyExact(timeAmount, timeUnit.millis);
    }

    /**
     * True only for the exact value es, which normalizeLanguage produces for every Spanish
     * spelling.
     */
    public static boolean spanish() {
        return "es".equals(messageLanguage);
    }

    /**
     * The English key wins when both keys are present; the Spanish alias is read only when the
     * English one is absent. The result is trimmed, so "max-levels= 10 " reads as 10.
     */
    private static String get(Properties p, String en, String es, String fallback) {
        String value = p.getProperty(en);
        if (value != null) {
            return value.trim();
        }
        return p.getProperty(es, fallback).trim();
    }

    private static boolean getBoolean(Properties p, String en, String es, boolean fallback) {
        // Matching ignores case. Any word not listed, such as maybe, yields the fallback rather
        // than false.
        String value = get(p, en, es, Boolean.toString(fallback)).toLowerCase(Locale.ROOT);
        return switch (value) {
            case "true", "yes", "on", "si", "sí", "verdadero", "1" -> true;
            case "false", "no", "off", "falso", "0" -> false;
            default -> fallback;
        };
    }

    /**
     * A non-numeric value returns the fallback without clamping, and each fallback used here
     * already lies inside its range. A numeric value is clamped to min..max.
     */
    private static int getInt(Properties p, String en, String es, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(get(p, en, es, Integer.toString(fallback)))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long getLong(Properties p, String en, String es, long fallback, long min, long max) {
        try {
            return Math.max(min, Math.min(max, Long.parseLong(get(p, en, es, Long.toString(fallback)))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Every value that is not one of the Spanish spellings maps to en, including english and
     * ingles.
     */
    private static String normalizeLanguage(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "es", "spanish", "espanol", "español", "castellano" -> "es";
            default -> "en";
        };
    }

    /**
     * Each unit carries the key name that save writes and its length in milliseconds, which
     * periodMillis uses.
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
            // The value is lowercased and í is replaced by i, so Días becomes dias and selects
            // DAYS. Anything not recognised becomes HOURS rather than an error.
            return switch (value.toLowerCase(Locale.ROOT).replace("í", "i")) {
                case "minute", "minutes", "minuto", "minutos", "min", "m" -> MINUTES;
                case "day", "days", "dia", "dias", "d" -> DAYS;
                default -> HOURS;
            };
        }

        /**
         * The Spanish names are spelled with accents here, even though parse also accepts dias
         * without one.
         */
        public String display(boolean spanish) {
            if (!spanish) {
                return this.english;
            }
            return switch (this) {
                case MINUTES -> "minutos";
                case HOURS -> "horas";
                case DAYS -> "días";
            };
        }
    }
}
