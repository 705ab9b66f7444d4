/*
 * Reads the move-balancing config JSON in either of two layouts and normalises its numeric
 * settings. parseRootElement picks the layout by checking for a top-level "techniques" key, binds
 * the element with Gson into the nested data classes, and returns a ParsedRoot holding
 * insertion-ordered copies of the technique and trait maps plus a sanitised global multiplier. The
 * sanitize helpers clamp non-finite or negative numbers, and isExcludedMoveName filters move names
 * by case-insensitive substrings.
 */
package org.test.innatebalance.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class MoveConfigFormat {
    /**
     * Gson type for the legacy layout, where the whole root is a map from technique key to that
     * technique's settings.
     */
    private static final Type LEGACY_ROOT_TYPE = new TypeToken<LinkedHashMap<String, TechniqueConfigData>>() {
    }.getType();

    private MoveConfigFormat() {
    }

    static ParsedRoot parseRootElement(JsonElement rootElement, Gson gson) {
        if (isNewRootFormat(rootElement)) {
            RootConfigData root = gson.fromJson(rootElement, RootConfigData.class);
            Map<String, TechniqueConfigData> techniques = new LinkedHashMap<>();
            if (root != null && root.techniques != null) {
                techniques.putAll(root.techniques);
            }
            Map<String, Double> traits = new LinkedHashMap<>();
            if (root != null && root.traits != null) {
                traits.putAll(root.traits);
            }
            // A NaN or infinite global becomes 1.0 and a negative one becomes 0, so -0.5 ends up
            // as 0.
            double global = sanitizeMultiplier(root == null ? 1.0D : root.globalCursedEnergyMultiplier);
            return new ParsedRoot(techniques, traits, global);
        }

        // Any element without a "techniques" key lands here; a JSON null gives a null map and so
        // an empty technique map, and traits stay empty with the global multiplier at 1.0.
        Map<String, TechniqueConfigData> legacy = gson.fromJson(rootElement, LEGACY_ROOT_TYPE);
        Map<String, TechniqueConfigData> techniques = new LinkedHashMap<>();
        if (legacy != null) {
            techniques.putAll(legacy);
        }
        return new ParsedRoot(techniques, new LinkedHashMap<>(), 1.0D);
    }

    /**
     * Lowercases with Locale.ROOT so matching does not depend on the server's default locale;
     * "Cursed Inventory Slash" matches, and null never does.
     */
    static boolean isExcludedMoveName(String name) {
        if (name == null) {
            return false;
        }
        String lowered = name.toLowerCase(Locale.ROOT);
        return lowered.contains("crimson blood")
                || lowered.contains("cursed inventory")
                || lowered.contains("inventory curse")
                || lowered.contains("invintory");
    }

    static double sanitizeMultiplier(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 1.0D;
        }
        return Math.max(0.0D, value);
    }

    /**
     * -1 marks a cost with no value, so NaN, infinity and every negative input map to -1, while 0
     * stays 0.
     */
    static double sanitizeCost(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return -1.0D;
        }
        return value < 0.0D ? -1.0D : value;
    }

    private static boolean isNewRootFormat(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return false;
        }
        JsonObject object = element.getAsJsonObject();
        return object.has("techniques");
    }

    record ParsedRoot(Map<String, TechniqueConfigData> techniques, Map<String, Double> traits,
            double globalCursedEnergyMultiplier) {
    }

    /**
     * Fields not present in the JSON keep these initial values after Gson binds it.
     */
    private static final class RootConfigData {
        public Map<String, TechniqueConfigData> techniques = new LinkedHashMap<>();
        public Map<String, Double> traits = new LinkedHashMap<>();
        public double globalCursedEnergyMultiplier = 1.0D;
    }

    static final class TechniqueConfigData {
        public Map<String, MoveConfigData> moves = new LinkedHashMap<>();
        public boolean isAddon;
        public double damageMultiplier = 1.0D;
        public double cursedEnergyMultiplier = 1.0D;
    }

    static final class MoveConfigData {
        public String name = "";
        public double multiplier = 1.0D;
        public double chantMultiplier = 1.0D;
        public double flowMultiplier = 1.0D;
        public double maxOutputMultiplier = 1.0D;
        public boolean supportsChant;
        public boolean supportsFlow;
        public boolean supportsMaxOutput;
        public boolean recognizedDamage;
        public boolean dealsDamage;
        public boolean userRenamed;
        /**
         * -1 here is the same "no value" marker that sanitizeCost returns.
         */
        public double cursedEnergyCost = -1.0D;
        public double baseDamage = -1.0D;
    }
}
