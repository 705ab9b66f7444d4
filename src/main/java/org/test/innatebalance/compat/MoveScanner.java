package org.test.innatebalance.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.level.ServerPlayer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class MoveScanner {
    /**
     * Upper bound for ability ids: probed by the scan, accepted by detectMoveNameForAbility and
     * recognised in bytecode constants.
     */
    private static final int MAX_ABILITY_ID = 120;

    private MoveScanner() {
    }

    public static String detectMoveNameForAbility(ServerPlayer player, String technique, int abilityId) {
        // An id outside 1..120, a blank technique or a null player gives an empty string before
        // any variables are touched.
        if (player == null || technique == null || technique.isBlank() || abilityId <= 0 || abilityId > MAX_ABILITY_ID) {
            return "";
        }
        Optional<Object> vars = CursedFateBridge.getPlayerVariables(player);
        if (vars.isEmpty()) {
            return "";
        }
        Object playerVars = vars.get();
        String prevTechnique = CursedFateBridge.getStringField(playerVars, "Technique");
        String prevMenu = CursedFateBridge.getStringField(playerVars, "Menu");
        double prevAbility = CursedFateBridge.getDoubleField(playerVars, "AbilityToBind");
        try {
            // Temporarily point the player's variables at the ability so the description procedure reports it
            CursedFateBridge.setStringField(playerVars, "Technique", technique);
            CursedFateBridge.setStringField(playerVars, "Menu", "Innate");
            CursedFateBridge.setDoubleField(playerVars, "AbilityToBind", abilityId);

            String line1 = sanitizeLine(CursedFateBridge.getAbilityDescriptionLine(player, 1.0));
            return extractMoveName(line1);
        } finally {
            CursedFateBridge.setStringField(playerVars, "Technique", prevTechnique);
            CursedFateBridge.setStringField(playerVars, "Menu", prevMenu);
            CursedFateBridge.setDoubleField(playerVars, "AbilityToBind", prevAbility);
        }
    }

    public static Map<Integer, MoveInfo> scanMovesForTechnique(ServerPlayer player, String technique, Path techniqueJar) {
        Map<Integer, MoveInfo> moves = new LinkedHashMap<>();
        // Both early returns, here and for a player without a variables object, also skip the jar
        // fallback.
        if (player == null || technique == null || technique.isBlank()) {
            return moves;
        }
        Optional<Object> vars = CursedFateBridge.getPlayerVariables(player);
        if (vars.isEmpty()) {
            return moves;
        }
        Object playerVars = vars.get();
        String prevTechnique = CursedFateBridge.getStringField(playerVars, "Technique");
        String prevMenu = CursedFateBridge.getStringField(playerVars, "Menu");
        double prevAbility = CursedFateBridge.getDoubleField(playerVars, "AbilityToBind");

        try {
            CursedFateBridge.setStringField(playerVars, "Technique", technique);
            CursedFateBridge.setStringField(playerVars, "Menu", "Innate");

            // Ids are probed in ascending order and stored in a LinkedHashMap, so the result
            // iterates by id.
            for (int i = 1; i <= MAX_ABILITY_ID; i++) {
                CursedFateBridge.setDoubleField(playerVars, "AbilityToBind", i);
                String line1 = sanitizeLine(CursedFateBridge.getAbilityDescriptionLine(player, 1.0));
                if (line1.isEmpty()) {
                    continue;
                }
                MoveInfo info = new MoveInfo(extractMoveName(line1));
                for (int line = 2; line <= 7; line++) {
                    String sanitized = sanitizeLine(CursedFateBridge.getAbilityDescriptionLine(player, line));
                    if (sanitized.isEmpty()) {
                        continue;
                    }
                    markVariants(info, sanitized);
                    markDamage(info, sanitized);
                }
                markVariants(info, line1);
                markDamage(info, line1);
                moves.put(i, info);
            }
        } finally {
            CursedFateBridge.setStringField(playerVars, "Technique", prevTechnique);
            CursedFateBridge.setStringField(playerVars, "Menu", prevMenu);
            CursedFateBridge.setDoubleField(playerVars, "AbilityToBind", prevAbility);
        }

        if (!moves.isEmpty()) {
            return moves;
        }
        if (techniqueJar != null) {
            return scanMovesFromJar(techniqueJar, technique);
        }
        return moves;
    }

    private static String sanitizeLine(String input) {
        if (input == null) {
            return "";
        }
        // Strips section-sign formatting codes (digits, a-f, k-o and r in either case) and turns
        // non-breaking spaces into plain spaces, e.g. '§6Fire Arrow§r: deals damage' becomes 'Fire
        // Arrow: deals damage'.
        return input.replaceAll("(?i)§[0-9A-FK-OR]", "").replace('\u00a0', ' ').trim();
    }

    private static String extractMoveName(String line) {
        // A colon at index 0 is not treated as a separator, so ': x' stays whole, while 'Fire
        // Arrow: deals damage' yields 'Fire Arrow'.
        int idx = line.indexOf(':');
        if (idx > 0) {
            return line.substring(0, idx).trim();
        }
        // Without a usable colon, any line starting with 'recast' in any case collapses to
        // 'Recast', e.g. 'Recast to detonate' becomes 'Recast'.
        if (line.toLowerCase(Locale.ROOT).startsWith("recast")) {
            return "Recast";
        }
        return line;
    }

    private static Map<Integer, MoveInfo> scanMovesFromJar(Path jarPath, String technique) {
        Map<Integer, MoveInfo> moves = new LinkedHashMap<>();
        if (jarPath == null) {
            return moves;
        }
        Set<Integer> abilities = new TreeSet<>();
        Map<Integer, String> addonNames = new LinkedHashMap<>();
        try (ZipFile zipFile = new ZipFile(jarPath.toFile())) {
            // First pass: ids come only from entries whose file name is
            // Ability<digits>Procedure.class in any folder, e.g. 'x/y/Ability12Procedure.class'
            // gives 12; the TreeSet keeps them sorted and unique.
            zipFile.stream()
                    .map(ZipEntry::getName)
                    .forEach(name -> {
                        String simple = name.substring(name.lastIndexOf('/') + 1);
                        if (!simple.matches("Ability\\d+Procedure\\.class")) {
                            return;
                        }
                        String numberPart = simple.substring("Ability".length(), simple.length() - "Procedure.class".length());
                        try {
                            abilities.add(Integer.parseInt(numberPart));
                        } catch (NumberFormatException ignored) {
                        }
                    });

            // Second pass: every class except the description procedure goes to the name visitor,
            // and one names map is shared across all classes.
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                if (entry.getName().contains("AbilityReturnDescrisionProcedure")) {
                    continue;
                }
                try (InputStream stream = zipFile.getInputStream(entry)) {
                    ClassReader reader = new ClassReader(stream);
                    reader.accept(new AddonAbilityNameVisitor(technique, addonNames),
                            ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                } catch (IOException ignored) {
                }
            }

        } catch (IOException ignored) {
        }

        // Names are used only for ids found in the first pass. An id with no guessed name becomes
        // e.g. 'Ability 12', and every jar-derived move has all flags false.
        for (Integer ability : abilities) {
            String name = addonNames.getOrDefault(ability, "Ability " + ability);
            moves.put(ability, new MoveInfo(name));
        }
        return moves;
    }

    private static void markVariants(MoveInfo info, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        String lowered = line.toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive substring search, so 'Chanting' sets supportsChant and
        // 'Overflow' sets supportsFlow.
        if (lowered.contains("chant")) {
            info.supportsChant = true;
        }
        if (lowered.contains("flow")) {
            info.supportsFlow = true;
        }
        if (lowered.contains("maximum output")) {
            info.supportsMaxOutput = true;
        }
    }

    private static void markDamage(MoveInfo info, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        String lowered = line.toLowerCase(Locale.ROOT);
        // Any one keyword found as a substring marks the move as damaging, e.g. 'Burning slashes'
        // matches both 'burn' and 'slash'.
        if (lowered.contains("damage")
                || lowered.contains("hit")
                || lowered.contains("slash")
                || lowered.contains("cut")
                || lowered.contains("punch")
                || lowered.contains("explosion")
                || lowered.contains("explode")
                || lowered.contains("blast")
                || lowered.contains("burn")
                || lowered.contains("bleed")
                || lowered.contains("meteor")
                || lowered.contains("strike")
                || lowered.contains("piercing")
                || lowered.contains("shoot")
                || lowered.contains("shot")
                || lowered.contains("projectile")
                || lowered.contains("slam")
                || lowered.contains("uppercut")
                || lowered.contains("barrage")) {
            info.recognizedDamage = true;
        }
    }

    /**
     * Result for one ability id: the name is fixed at creation, while the four flags start false
     * and are only turned on by markVariants and markDamage.
     */
    public static final class MoveInfo {
        public final String name;
        public boolean supportsChant;
        public boolean supportsFlow;
        public boolean supportsMaxOutput;
        public boolean recognizedDamage;

        public MoveInfo(String name) {
            this.name = name;
        }
    }

    // Guesses ability names from string constants that follow an ability id constant in addon bytecode
    private static final class AddonAbilityNameVisitor extends ClassVisitor {
        /**
         * Lowercased technique name, or empty when null, which turns off the technique-name filter
         * below.
         */
        private final String technique;
        private final Map<Integer, String> names;

        private AddonAbilityNameVisitor(String technique, Map<Integer, String> names) {
            super(Opcodes.ASM9);
            this.technique = technique == null ? "" : technique.toLowerCase(Locale.ROOT);
            this.names = names;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // A fresh visitor per method, so an id constant never carries over from one method to
            // another.
            return new MethodVisitor(Opcodes.ASM9) {
                // Most recent in-range id constant seen in this method. It is not reset after a
                // name is taken, so later strings also pair with it.
                private Integer lastAbilityId;

                @Override
                public void visitLdcInsn(Object value) {
                    if (value instanceof Double doubleVal) {
                        // intValue truncates, so 3.0 gives 3 and 0.5 gives 0, which is rejected.
                        int intVal = doubleVal.intValue();
                        if (intVal > 0 && intVal <= MAX_ABILITY_ID) {
                            lastAbilityId = intVal;
                        }
                    }
                    if (value instanceof Integer intVal && intVal > 0 && intVal <= MAX_ABILITY_ID) {
                        lastAbilityId = intVal;
                    }
                    if (value instanceof String stringVal) {
                        String trimmed = stringVal.trim();
                        if (trimmed.isEmpty() || trimmed.length() < 3) {
                            return;
                        }
                        if (lastAbilityId == null) {
                            return;
                        }
                        String lowered = trimmed.toLowerCase(Locale.ROOT);
                        // Any string containing 'ability' or 'technique', or the technique's own
                        // name, is not taken as a move name.
                        if (lowered.contains("ability") || lowered.contains("technique") || lowered.contains("settechnique")) {
                            return;
                        }
                        if (!technique.isBlank() && lowered.contains(technique)) {
                            return;
                        }
                        // putIfAbsent keeps the first qualifying string per id, in zip entry and
                        // instruction order. For example, a constant 3.0 followed by 'Fire Arrow'
                        // and then 'Cooldown' maps 3 to 'Fire Arrow'.
                        names.putIfAbsent(lastAbilityId, trimmed);
                    }
                }
            };
        }
    }
}
