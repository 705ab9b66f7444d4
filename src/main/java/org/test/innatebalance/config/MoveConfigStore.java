/*
 * Keeps one in-memory, JSON-backed table of balance values for each technique and each move, plus
 * trait and global cursed-energy multipliers. The table loads lazily on first access and is
 * written back to the config directory. Getters return neutral defaults when no entry exists: 1.0
 * for multipliers and -1.0 for costs and damage. Updaters sanitize input, create missing entries,
 * and set the dirty flag only when a stored value actually differs. ensureUpToDate merges
 * techniques and moves found by the scanners into the table. Writes go through saveIfDirty, which
 * debounces unforced calls, and save, which writes a temporary file and then moves it over the
 * config.
 */
package org.test.innatebalance.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.compat.TechniqueScanner;

public final class MoveConfigStore {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved once from the loader's config directory; every load, backup and save uses this
	 * single file.
	 */
	private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("innatebalance-moves.json");
	/**
	 * Minimum gap between unforced saves; forced saves ignore it.
	 */
	private static final long SAVE_DEBOUNCE_MS = 750L;
	/**
	 * These keys are the only trait keys kept: they index both TRAIT_NAMES and TRAIT_MULTIPLIERS.
	 */
	public static final String TRAIT_SIX_EYES = "six_eyes";
	public static final String TRAIT_PERFECT_BODY = "perfect_body";
	public static final String TRAIT_BLESSED_BY_THE_SPARKS = "blessed_by_the_sparks";
	public static final String TRAIT_FLESH_ARMS = "flesh_arms";

	/**
	 * Defines the accepted trait set and its display order; normalizeTraitDefaults drops any
	 * stored multiplier whose key is not here.
	 */
	private static final Map<String, String> TRAIT_NAMES = new LinkedHashMap<>();

	static {
		TRAIT_NAMES.put(TRAIT_SIX_EYES, "Six Eyes");
		TRAIT_NAMES.put(TRAIT_PERFECT_BODY, "Perfect Body");
		TRAIT_NAMES.put(TRAIT_BLESSED_BY_THE_SPARKS, "The Sparks of Black");
		TRAIT_NAMES.put(TRAIT_FLESH_ARMS, "Flesh Arms");
	}

	/**
	 * Technique name to its config; inside each one, moves are keyed by the ability id written as
	 * a decimal string, e.g. 7 becomes "7".
	 */
	private static final Map<String, TechniqueConfig> TECHNIQUES = new LinkedHashMap<>();
	private static final Map<String, Double> TRAIT_MULTIPLIERS = new LinkedHashMap<>();
	private static double globalCursedEnergyMultiplier = 1.0;
	/**
	 * Set on the first ensureLoaded call and never reset, so the file is read at most once per
	 * run.
	 */
	private static boolean loaded;
	/**
	 * True when memory holds changes not yet written; cleared only after a successful save.
	 */
	private static boolean dirty;
	/**
	 * Starts at 0, so the first unforced save always passes the debounce check.
	 */
	private static long lastSaveTimeMs;

	private MoveConfigStore() {
	}

	/**
	 * Every public accessor calls this first. Because the methods are synchronized on the class,
	 * the nested calls re-enter the same lock without blocking.
	 */
	public static synchronized void ensureLoaded() {
		if (loaded) {
			return;
		}

		// Set before any file work, so a load that throws is not attempted again on later calls.
		loaded = true;
		// Seeds each known trait at 1.0, so a missing file still produces a complete trait section
		// when the defaults are saved.
		normalizeTraitDefaults();

		// No file yet: write the defaults at once instead of waiting for the debounce.
		if (!Files.exists(CONFIG_PATH)) {
			dirty = true;
			saveIfDirty(true);
			return;
		}

		try (BufferedReader reader = Files.newBufferedReader(CONFIG_PATH)) {
			JsonElement rootElement = JsonParser.parseReader(reader);
			MoveConfigFormat.ParsedRoot parsed = MoveConfigFormat.parseRootElement(rootElement, GSON);
			// Clearing first means techniques absent from the file do not linger from earlier
			// in-memory changes.
			TECHNIQUES.clear();
			for (Map.Entry<String, MoveConfigFormat.TechniqueConfigData> entry : parsed.techniques().entrySet()) {
				TECHNIQUES.put(entry.getKey(), toTechniqueConfig(entry.getValue()));
			}
			TRAIT_MULTIPLIERS.clear();
			TRAIT_MULTIPLIERS.putAll(parsed.traits());
			globalCursedEnergyMultiplier = parsed.globalCursedEnergyMultiplier();
			boolean normalized = normalizeTechniqueDefaults();
			// The normalize call sits on the left of the OR so it always runs; with the operands
			// swapped, a true first result would skip trait normalization.
			normalized = normalizeTraitDefaults() || normalized;
			// Pruning comes first for the same reason, so excluded moves are removed even when
			// normalization already changed something.
			if (pruneExcludedMoves() || normalized) {
				dirty = true;
			}
			// Forced, so values repaired during load reach disk immediately.
			saveIfDirty(true);
		} catch (IOException | RuntimeException ex) {
			LOGGER.warn("Failed to load move config '{}': {}", CONFIG_PATH, ex.getMessage());
			// Keep the unreadable file before a later save replaces it
			try {
				Files.copy(CONFIG_PATH, CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException copyEx) {
				LOGGER.warn("Failed to back up move config '{}': {}", CONFIG_PATH, copyEx.getMessage());
			}
		}
	}

	/**
	 * A null player only registers technique names found by the scanner; scanning moves needs a
	 * player.
	 */
	public static synchronized void ensureUpToDate(ServerPlayer player) {
		ensureLoaded();

		// Without the bridge there is nothing to scan, so the loaded table is left as it is.
		if (!CursedFateBridge.isLoaded()) {
			return;
		}

		Map<String, Path> techniqueSources = TechniqueScanner.scanTechniqueSources();
		Set<String> techniqueNames = new HashSet<>(techniqueSources.keySet());

		// The player's current technique is added even when the scanner found no source for it;
		// its jarPath below is then null.
		if (player != null) {
			CursedFateBridge.getPlayerVariables(player).ifPresent(vars -> {
				String currentTechnique = CursedFateBridge.getStringField(vars, "Technique");
				if (!currentTechnique.isBlank()) {
					techniqueNames.add(currentTechnique);
				}
			});
		}

		boolean changed = false;
		for (String technique : techniqueNames) {
			if (!TECHNIQUES.containsKey(technique)) {
				TECHNIQUES.put(technique, new TechniqueConfig());
				changed = true;
			}
		}

		// With no player, new technique entries are the only possible change, so save and stop
		// here.
		if (player == null) {
			if (changed) {
				dirty = true;
			}
			saveIfDirty(true);
			return;
		}

		for (String technique : techniqueNames) {
			TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, name -> new TechniqueConfig());
			Path jarPath = techniqueSources.get(technique);
			// When no jar is known for a technique, its stored addon flag is kept instead of being
			// overwritten.
			if (jarPath != null) {
				boolean addon = isAddonJar(jarPath);
				if (config.isAddon != addon) {
					config.isAddon = addon;
					changed = true;
				}
			}
			Map<Integer, MoveScanner.MoveInfo> moves = MoveScanner.scanMovesForTechnique(player, technique, jarPath);
			// An empty scan result leaves the existing moves untouched; nothing is ever removed
			// here.
			if (moves.isEmpty()) {
				continue;
			}

			if (mergeMoves(config, moves)) {
				changed = true;
			}
		}

		// Newly merged names may match the exclusion rule, so pruning runs after merging.
		if (pruneExcludedMoves()) {
			changed = true;
		}

		if (changed) {
			dirty = true;
		}

		saveIfDirty(true);
	}

	/**
	 * The map is a fresh copy, but its TechniqueConfig values are the same objects the store
	 * holds.
	 */
	public static synchronized Map<String, TechniqueConfig> snapshot() {
		ensureLoaded();
		return Collections.unmodifiableMap(new LinkedHashMap<>(TECHNIQUES));
	}

	/**
	 * Needs no load, since trait names are fixed in the static initializer.
	 */
	public static synchronized Map<String, String> traitNames() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(TRAIT_NAMES));
	}

	public static synchronized Map<String, Double> snapshotTraitMultipliers() {
		ensureLoaded();
		return Collections.unmodifiableMap(new LinkedHashMap<>(TRAIT_MULTIPLIERS));
	}

	public static synchronized double getTraitMultiplier(String traitKey) {
		ensureLoaded();
		// Unknown keys read as 1.0, the neutral multiplier.
		return TRAIT_MULTIPLIERS.getOrDefault(traitKey, 1.0);
	}

	public static synchronized void updateTraitMultiplier(String traitKey, double multiplier) {
		ensureLoaded();
		// Keys outside the fixed trait set are ignored silently and are not stored.
		if (!TRAIT_NAMES.containsKey(traitKey)) {
			return;
		}
		double sanitized = sanitizeMultiplier(multiplier);
		double current = TRAIT_MULTIPLIERS.getOrDefault(traitKey, 1.0);
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, so the
		// dirty flag follows stored bit-level changes.
		if (Double.compare(current, sanitized) != 0) {
			TRAIT_MULTIPLIERS.put(traitKey, sanitized);
			dirty = true;
		}
	}

	public static synchronized double getGlobalCursedEnergyMultiplier() {
		ensureLoaded();
		return globalCursedEnergyMultiplier;
	}

	public static synchronized void updateGlobalCursedEnergyMultiplier(double multiplier) {
		ensureLoaded();
		double sanitized = sanitizeMultiplier(multiplier);
		if (Double.compare(globalCursedEnergyMultiplier, sanitized) != 0) {
			globalCursedEnergyMultiplier = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getTechniqueCursedEnergyMultiplier(String technique) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		// An unknown technique reads as neutral without creating an entry; only the update methods
		// create entries.
		if (config == null) {
			return 1.0;
		}
		return config.cursedEnergyMultiplier;
	}

	public static synchronized void updateTechniqueCursedEnergyMultiplier(String technique, double multiplier) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		double sanitized = sanitizeMultiplier(multiplier);
		// Creating the technique counts as a change even when the new value equals the default, so
		// the new entry gets persisted.
		if (!techniqueExisted || Double.compare(config.cursedEnergyMultiplier, sanitized) != 0) {
			config.cursedEnergyMultiplier = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getTechniqueDamageMultiplier(String technique) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) {
			return 1.0;
		}
		return config.damageMultiplier;
	}

	public static synchronized void updateTechniqueDamageMultiplier(String technique, double multiplier) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		double sanitized = sanitizeMultiplier(multiplier);
		if (!techniqueExisted || Double.compare(config.damageMultiplier, sanitized) != 0) {
			config.damageMultiplier = sanitized;
			dirty = true;
		}
	}

	/**
	 * Returns -1.0 when the technique or move is missing, which matches the default of a fresh
	 * MoveConfig.
	 */
	public static synchronized double getMoveCursedEnergyCost(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) {
			return -1.0;
		}
		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) {
			return -1.0;
		}
		return move.cursedEnergyCost;
	}

	public static synchronized void updateMoveCursedEnergyCost(String technique, int abilityId, double cost) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitized = sanitizeCost(cost);
		if (!techniqueExisted || !moveExisted || Double.compare(move.cursedEnergyCost, sanitized) != 0) {
			move.cursedEnergyCost = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getMoveBaseDamage(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) {
			return -1.0;
		}
		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) {
			return -1.0;
		}
		return move.baseDamage;
	}

	public static synchronized void updateMoveBaseDamage(String technique, int abilityId, double damage) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		// Base damage goes through the same sanitizer as energy cost, not the multiplier one.
		double sanitized = sanitizeCost(damage);
		if (!techniqueExisted || !moveExisted || Double.compare(move.baseDamage, sanitized) != 0) {
			move.baseDamage = sanitized;
			dirty = true;
		}
	}

	/**
	 * The base move multiplier; variant multipliers are read through getVariantMultiplier.
	 */
	public static synchronized double getMultiplier(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) {
			return 1.0;
		}

		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) {
			return 1.0;
		}

		return move.multiplier;
	}

	public static synchronized double getChantMultiplier(String technique, int abilityId) {
		return getVariantMultiplier(technique, abilityId, Variant.CHANT);
	}

	public static synchronized double getFlowMultiplier(String technique, int abilityId) {
		return getVariantMultiplier(technique, abilityId, Variant.FLOW);
	}

	public static synchronized double getMaxOutputMultiplier(String technique, int abilityId) {
		return getVariantMultiplier(technique, abilityId, Variant.MAX_OUTPUT);
	}

	public static synchronized void updateMultiplier(String technique, int abilityId, double multiplier) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, name -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitized = sanitizeMultiplier(multiplier);
		if (!techniqueExisted || !moveExisted || Double.compare(move.multiplier, sanitized) != 0) {
			move.multiplier = sanitized;
			dirty = true;
		}
	}

	/**
	 * All four multipliers are written together whenever any one differs or an entry had to be
	 * created.
	 */
	public static synchronized void updateMoveMultipliers(String technique, int abilityId, double base, double chant, double flow, double maxOutput) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, name -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitizedBase = sanitizeMultiplier(base);
		double sanitizedChant = sanitizeMultiplier(chant);
		double sanitizedFlow = sanitizeMultiplier(flow);
		double sanitizedMaxOutput = sanitizeMultiplier(maxOutput);

		if (!techniqueExisted || !moveExisted
			|| Double.compare(move.multiplier, sanitizedBase) != 0
			|| Double.compare(move.chantMultiplier, sanitizedChant) != 0
			|| Double.compare(move.flowMultiplier, sanitizedFlow) != 0
			|| Double.compare(move.maxOutputMultiplier, sanitizedMaxOutput) != 0) {
			move.multiplier = sanitizedBase;
			move.chantMultiplier = sanitizedChant;
			move.flowMultiplier = sanitizedFlow;
			move.maxOutputMultiplier = sanitizedMaxOutput;
			dirty = true;
		}
	}

	/**
	 * Returns true when the name was filled in or upgraded. A name the user set through
	 * updateMoveName is never replaced here.
	 */
	public static synchronized boolean ensureMove(String technique, int abilityId, String name) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean existed = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		String candidateName = normalizeMoveName(name, abilityId);
		boolean changed = false;

		// Only replaces a blank or placeholder name with a real one; see shouldReplaceName.
		if (!move.userRenamed && shouldReplaceName(move.name, candidateName, abilityId)) {
			move.name = candidateName;
			changed = true;
		}

		if (!existed && move.multiplier == 0.0) {
			move.multiplier = 1.0;
			changed = true;
		}

		if (changed) {
			dirty = true;
		}

		return changed;
	}

	/**
	 * The flag only ever goes from false to true here. The return value reports whether this call
	 * set it.
	 */
	public static synchronized boolean markDamage(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		if (!move.dealsDamage) {
			move.dealsDamage = true;
			dirty = true;
			return true;
		}
		return false;
	}

	/**
	 * Writes without checking the dirty flag; saveIfDirty is the gated entry point.
	 */
	public static synchronized void save() {
		Path parent = CONFIG_PATH.getParent();
		try {
			if (parent != null) {
				Files.createDirectories(parent);
			}
		} catch (IOException ex) {
			LOGGER.error("Failed to create config directory for '{}': {}", CONFIG_PATH, ex.getMessage());
			return;
		}

		String tempName = CONFIG_PATH.getFileName().toString() + ".tmp";
		// The temporary file sits next to the target so the final move stays on the same file
		// system.
		Path tempPath = parent == null ? CONFIG_PATH.resolveSibling(tempName) : parent.resolve(tempName);

		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
			new BufferedOutputStream(Files.newOutputStream(tempPath)),
			StandardCharsets.UTF_8))) {
			RootConfig root = new RootConfig();
			root.techniques.putAll(TECHNIQUES);
			root.traits.putAll(TRAIT_MULTIPLIERS);
			root.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
			GSON.toJson(root, writer);
			// The writer is still open when the move runs, so flushing makes sure the whole JSON
			// text is in the temp file first.
			writer.flush();

			try {
				// Tries an atomic replace first and falls back to a plain replace where the file
				// system cannot do atomic moves.
				Files.move(tempPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(tempPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
			}

			// Reached only after the move succeeds, so a failed write keeps dirty set and a later
			// saveIfDirty retries.
			dirty = false;
			lastSaveTimeMs = System.currentTimeMillis();
		} catch (IOException ex) {
			LOGGER.error("Failed to save move config '{}': {}", CONFIG_PATH, ex.getMessage());
			try {
				// Removes a partial temp file so the next save starts clean.
				Files.deleteIfExists(tempPath);
			} catch (IOException cleanupEx) {
				LOGGER.warn("Failed to clean temporary config file '{}': {}", tempPath, cleanupEx.getMessage());
			}
		}
	}

	public static synchronized void saveIfDirty() {
		saveIfDirty(false);
	}

	/**
	 * Example: last save at 10,000 ms and now at 10,500 ms gives a 500 ms gap, below 750, so an
	 * unforced call returns and leaves dirty set for a later call.
	 */
	public static synchronized void saveIfDirty(boolean force) {
		if (!dirty) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!force && (now - lastSaveTimeMs) < SAVE_DEBOUNCE_MS) {
			return;
		}
		save();
	}

	/**
	 * A name that actually changes also sets userRenamed, which shields it from later scanner
	 * merges and ensureMove.
	 */
	public static synchronized void updateMoveName(String technique, int abilityId, String name) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		String normalized = normalizeMoveName(name, abilityId);
		if (normalized.isBlank()) {
			return;
		}
		// Both sides are normalized, so a null or blank stored name compares as "Ability N".
		String current = normalizeMoveName(move.name, abilityId);
		if (!current.equals(normalized)) {
			move.name = normalized;
			move.userRenamed = true;
			dirty = true;
			return;
		}
		// Example: stored name null and input "Ability 5" for id 5 are equal after normalizing, so
		// the name is written without marking it user-renamed.
		if (move.name == null || move.name.isBlank()) {
			move.name = normalized;
			dirty = true;
			return;
		}
		// Nothing differs, but an entry created above still has to be persisted.
		if (!techniqueExisted || !moveExisted) {
			dirty = true;
		}
	}

	/**
	 * Callers hold the class lock. Names upgrade only from placeholders, and the support and
	 * damage flags only turn on, so repeated scans cannot undo earlier results.
	 */
	private static boolean mergeMoves(TechniqueConfig config, Map<Integer, MoveScanner.MoveInfo> moves) {
		boolean changed = false;
		for (Map.Entry<Integer, MoveScanner.MoveInfo> entry : moves.entrySet()) {
			String key = Integer.toString(entry.getKey());
			MoveScanner.MoveInfo info = entry.getValue();
			String name = normalizeMoveName(info.name, entry.getKey());
			MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());

			if (!move.userRenamed && shouldReplaceName(move.name, name, entry.getKey())) {
				move.name = name;
				changed = true;
			}

			// One-way: a later scan that stops reporting support does not clear the flag.
			if (!move.supportsChant && info.supportsChant) {
				move.supportsChant = true;
				changed = true;
			}

			if (!move.supportsFlow && info.supportsFlow) {
				move.supportsFlow = true;
				changed = true;
			}

			if (!move.supportsMaxOutput && info.supportsMaxOutput) {
				move.supportsMaxOutput = true;
				changed = true;
			}

			if (!move.recognizedDamage && info.recognizedDamage) {
				move.recognizedDamage = true;
				changed = true;
			}
		}
		if (changed) {
			dirty = true;
		}
		return changed;
	}

	/**
	 * Zero variant multipliers become 1.0, and non-finite costs or damage become -1.0. The two
	 * technique multipliers go through the sanitizer.
	 */
	private static boolean normalizeTechniqueDefaults() {
		boolean changed = false;
		for (TechniqueConfig config : TECHNIQUES.values()) {
			double sanitizedDamage = sanitizeMultiplier(config.damageMultiplier);
			if (Double.compare(config.damageMultiplier, sanitizedDamage) != 0) {
				config.damageMultiplier = sanitizedDamage;
				changed = true;
			}
			double sanitizedTechnique = sanitizeMultiplier(config.cursedEnergyMultiplier);
			if (Double.compare(config.cursedEnergyMultiplier, sanitizedTechnique) != 0) {
				config.cursedEnergyMultiplier = sanitizedTechnique;
				changed = true;
			}
			for (MoveConfig move : config.moves.values()) {
				if (move.chantMultiplier == 0.0) {
					move.chantMultiplier = 1.0;
					changed = true;
				}
				if (move.flowMultiplier == 0.0) {
					move.flowMultiplier = 1.0;
					changed = true;
				}
				if (move.maxOutputMultiplier == 0.0) {
					move.maxOutputMultiplier = 1.0;
					changed = true;
				}
				// NaN or infinity cannot be a real cost, so it falls back to the unset marker
				// -1.0.
				if (Double.isNaN(move.cursedEnergyCost) || Double.isInfinite(move.cursedEnergyCost)) {
					move.cursedEnergyCost = -1.0;
					changed = true;
				}
				if (Double.isNaN(move.baseDamage) || Double.isInfinite(move.baseDamage)) {
					move.baseDamage = -1.0;
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Adds each missing known trait at 1.0 and drops unknown ones. Returns whether either step
	 * changed the map.
	 */
	private static boolean normalizeTraitDefaults() {
		boolean changed = false;
		for (String trait : TRAIT_NAMES.keySet()) {
			if (!TRAIT_MULTIPLIERS.containsKey(trait)) {
				TRAIT_MULTIPLIERS.put(trait, 1.0);
				changed = true;
			}
		}
		// Removes stored keys that are not in TRAIT_NAMES, e.g. a trait key typed by hand into the
		// file.
		if (TRAIT_MULTIPLIERS.entrySet().removeIf(entry -> !TRAIT_NAMES.containsKey(entry.getKey()))) {
			changed = true;
		}
		return changed;
	}

	/**
	 * Case-insensitive: any jar whose file name does not begin with "cursedfate-" counts as an
	 * addon.
	 */
	private static boolean isAddonJar(Path jarPath) {
		String fileName = jarPath.getFileName().toString().toLowerCase(Locale.ROOT);
		return !fileName.startsWith("cursedfate-");
	}

	/**
	 * Drops moves whose stored name matches the exclusion rule, across every technique.
	 */
	private static boolean pruneExcludedMoves() {
		boolean changed = false;
		for (TechniqueConfig config : TECHNIQUES.values()) {
			boolean removed = config.moves.entrySet().removeIf(entry -> isExcludedMoveName(entry.getValue().name));
			// removeIf runs before the OR, so every technique is pruned even after an earlier one
			// changed.
			changed = changed || removed;
		}
		return changed;
	}

	public static boolean isExcludedMoveName(String name) {
		return MoveConfigFormat.isExcludedMoveName(name);
	}

	static double sanitizeMultiplier(double value) {
		return MoveConfigFormat.sanitizeMultiplier(value);
	}

	static double sanitizeCost(double value) {
		return MoveConfigFormat.sanitizeCost(value);
	}

	/**
	 * Null or whitespace-only names become a placeholder; e.g. "  " for id 4 gives "Ability 4".
	 * Other names are only trimmed.
	 */
	private static String normalizeMoveName(String name, int abilityId) {
		if (name == null) {
			return "Ability " + abilityId;
		}

		String trimmed = name.trim();
		if (trimmed.isBlank()) {
			return "Ability " + abilityId;
		}

		return trimmed;
	}

	/**
	 * Example: current "Ability 3" and candidate "Fire Punch" returns true; the reverse returns
	 * false, so a real name is never downgraded.
	 */
	private static boolean shouldReplaceName(String currentName, String candidateName, int abilityId) {
		if (candidateName == null || candidateName.isBlank()) {
			return false;
		}

		if (currentName == null || currentName.isBlank()) {
			return true;
		}

		if (currentName.equals(candidateName)) {
			return false;
		}

		boolean currentPlaceholder = isPlaceholderName(currentName, abilityId);
		boolean candidatePlaceholder = isPlaceholderName(candidateName, abilityId);
		return currentPlaceholder && !candidatePlaceholder;
	}

	private static boolean isPlaceholderName(String name, int abilityId) {
		if (name == null) {
			return false;
		}

		String lowered = name.trim().toLowerCase(Locale.ROOT);
		// Matches this move's own placeholder regardless of letter case.
		if (lowered.equals(("ability " + abilityId).toLowerCase(Locale.ROOT))) {
			return true;
		}

		// Also accepts "ability" followed by any digits, so "Ability 9" counts as a placeholder
		// for id 3 as well.
		return lowered.matches("^ability\\s+\\d+$");
	}

	/**
	 * A null source yields a TechniqueConfig with its field defaults. Null move entries become
	 * default MoveConfig objects through toMoveConfig.
	 */
	private static TechniqueConfig toTechniqueConfig(MoveConfigFormat.TechniqueConfigData source) {
		TechniqueConfig target = new TechniqueConfig();
		if (source == null) {
			return target;
		}
		target.isAddon = source.isAddon;
		target.damageMultiplier = source.damageMultiplier;
		target.cursedEnergyMultiplier = source.cursedEnergyMultiplier;
		if (source.moves != null) {
			for (Map.Entry<String, MoveConfigFormat.MoveConfigData> entry : source.moves.entrySet()) {
				target.moves.put(entry.getKey(), toMoveConfig(entry.getValue()));
			}
		}
		return target;
	}

	/**
	 * Copies every field one by one, so the stored config shares no objects with the parsed data.
	 */
	private static MoveConfig toMoveConfig(MoveConfigFormat.MoveConfigData source) {
		MoveConfig target = new MoveConfig();
		if (source == null) {
			return target;
		}
		target.name = source.name;
		target.multiplier = source.multiplier;
		target.chantMultiplier = source.chantMultiplier;
		target.flowMultiplier = source.flowMultiplier;
		target.maxOutputMultiplier = source.maxOutputMultiplier;
		target.supportsChant = source.supportsChant;
		target.supportsFlow = source.supportsFlow;
		target.supportsMaxOutput = source.supportsMaxOutput;
		target.recognizedDamage = source.recognizedDamage;
		target.dealsDamage = source.dealsDamage;
		target.userRenamed = source.userRenamed;
		target.cursedEnergyCost = source.cursedEnergyCost;
		target.baseDamage = source.baseDamage;
		return target;
	}

	/**
	 * Serialized by Gson through RootConfig, so field names become JSON keys.
	 */
	public static final class TechniqueConfig {
		public Map<String, MoveConfig> moves = new LinkedHashMap<>();
		public boolean isAddon;
		public double damageMultiplier = 1.0;
		public double cursedEnergyMultiplier = 1.0;
	}

	/**
	 * A cost or base damage of -1.0 marks the value as unset; the multipliers start neutral at
	 * 1.0.
	 */
	public static final class MoveConfig {
		public String name = "";
		public double multiplier = 1.0;
		public double chantMultiplier = 1.0;
		public double flowMultiplier = 1.0;
		public double maxOutputMultiplier = 1.0;
		public boolean supportsChant;
		public boolean supportsFlow;
		public boolean supportsMaxOutput;
		public boolean recognizedDamage;
		public boolean dealsDamage;
		public boolean userRenamed;
		public double cursedEnergyCost = -1.0;
		public double baseDamage = -1.0;
	}

	private enum Variant {
		CHANT,
		FLOW,
		MAX_OUTPUT
	}

	/**
	 * Shape of the JSON that save writes; it is filled from the live maps just before serializing.
	 */
	private static final class RootConfig {
		public Map<String, TechniqueConfig> techniques = new LinkedHashMap<>();
		public Map<String, Double> traits = new LinkedHashMap<>();
		public double globalCursedEnergyMultiplier = 1.0;
	}

	/**
	 * Not synchronized itself, but its only callers are synchronized getters, which hold the class
	 * lock.
	 */
	private static double getVariantMultiplier(String technique, int abilityId, Variant variant) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) {
			return 1.0;
		}

		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) {
			return 1.0;
		}

		return switch (variant) {
			case CHANT -> move.chantMultiplier;
			case FLOW -> move.flowMultiplier;
			case MAX_OUTPUT -> move.maxOutputMultiplier;
		};
	}
}
