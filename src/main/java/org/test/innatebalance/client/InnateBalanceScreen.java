/*
 * Builds a client-side editor for balance values that the server sends in lists of techniques,
 * traits and recent moves, and sends the edited values back as update packets. The setup override
 * computes a fixed pixel layout and creates the buttons. After that, every page or mode change
 * goes through rebuildRows, which first copies visible text fields into draft maps and then
 * recreates the text fields for the current page from those drafts or the server values. Saving
 * merges the drafts with the server values and sends one packet per other edited technique, then a
 * main packet. Static fields carry the selected technique name and list page from one screen
 * instance to the next.
 */
package org.test.innatebalance.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;

public class InnateBalanceScreen extends Screen {

    /**
     * Fixed size of the technique list page; the pager button and the restore and jump logic all
     * divide indices by this value to find a page.
     */
    private static final int TECHNIQUES_PER_PAGE = 8;
    /**
     * Lower bound for movesPerPage, used when the window is too short for the computed row count.
     */
    private static final int MIN_MOVES_PER_PAGE = 3;
    /**
     * Vertical step between rows: a 20-pixel widget plus 2 pixels of spacing.
     */
    private static final int ROW_HEIGHT = 22;

    private static final int CARD_HEADER_HEIGHT = 18;
    private static final int FRAME_MARGIN = 12;
    private static final int CARD_GAP = 12;
    private static final int TOP_SECTION_TOP = 30;
    private static final int TOP_CARD_FOOTER_HEIGHT = 28;

    private final List<OpenConfigS2CPacket.TechniqueData> techniques;
    private final List<OpenConfigS2CPacket.TraitData> traits;
    private final List<OpenConfigS2CPacket.RecentMoveData> recentMoves;
    private final List<Button> techniqueButtons = new ArrayList<>();
    private final List<MoveRow> moveRows = new ArrayList<>();
    private final List<TraitRow> traitRows = new ArrayList<>();
    private final List<EnergyRow> energyRows = new ArrayList<>();
    private final List<TechniqueDamageRow> techniqueDamageRows = new ArrayList<>();
    private final List<HistoryRow> historyRows = new ArrayList<>();

    /**
     * Drafts hold the raw text typed into fields that have since scrolled or switched away, so
     * edits survive paging. Keys are technique plus ability id, which keeps equal ids in different
     * techniques apart.
     */
    private final Map<MoveKey, MoveDraft> moveDrafts = new LinkedHashMap<>();
    private final Map<String, String> traitDrafts = new LinkedHashMap<>();
    private final Map<String, String> techniqueDamageDrafts = new LinkedHashMap<>();
    private final Map<String, String> energyDrafts = new LinkedHashMap<>();
    /**
     * Shown as the "All Techniques" energy row; saveChanges overwrites it with the parsed value so
     * a later rebuild in this screen shows what was saved.
     */
    private double globalCursedEnergyMultiplier;

    private OpenConfigS2CPacket.TechniqueData selectedTechnique;
    private int techniquePage;
    private int movePage;
    private ViewMode viewMode = ViewMode.DAMAGE;
    private int movesPerPage = MIN_MOVES_PER_PAGE;
    /**
     * Static, so it outlives this screen and is read by restoreTechniqueSelection when the next
     * instance is constructed.
     */
    private static String lastTechniqueName = "";
    private static int lastTechniquePage;

    private int baseCardX;
    private int cardTopY;
    private int topCardWidth;
    private int topCardHeight;

    private int listStartY;
    private int listPagerY;
    private int leftPanelX;
    private int listButtonWidth;

    private int mainCardX;
    private int mainCardY;
    private int mainCardWidth;
    private int mainCardHeight;
    private int moveTop;
    private int moveLeft;
    private int moveWidth;
    private int modeButtonY;
    private int moveNameX;
    private int ceBoxX;
    private int baseBoxX;
    private int chantBoxX;
    private int flowBoxX;
    private int maxBoxX;
    private int traitNameX;
    private int traitBoxX;

    private Button nextTechniqueButton;
    private Button prevTechniqueButton;
    private Button nextMoveButton;
    private Button prevMoveButton;
    private Button showDamageButton;
    private Button showTechniqueDamageButton;
    private Button showUndetectedButton;
    private Button showTraitsButton;
    private Button showEnergyButton;
    private Button showHistoryButton;
    private Button saveButton;

    public InnateBalanceScreen(
        List<OpenConfigS2CPacket.TechniqueData> techniques,
        List<OpenConfigS2CPacket.TraitData> traits,
        List<OpenConfigS2CPacket.RecentMoveData> recentMoves,
        double globalCursedEnergyMultiplier
    ) {
        super(Component.m_237113_("Innate Balance"));
        // Null lists from the packet become empty lists so the paging and loop code never has to
        // check for null.
        this.techniques = techniques == null ? List.of() : techniques;
        this.traits = traits == null ? List.of() : traits;
        this.recentMoves = recentMoves == null ? List.of() : recentMoves;
        this.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
        // Runs before any widgets exist; it only sets selectedTechnique and techniquePage, which
        // the setup override later uses to build the first pages.
        restoreTechniqueSelection();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Must run first: every button position below reads fields that layout fills in, and
        // movesPerPage decides where the move pager sits.
        layout();

        prevTechniqueButton = m_142416_(
            Button.m_253074_(Component.m_237113_("<"), button -> {
                if (techniquePage > 0) {
                    techniquePage--;
                    rebuildTechniqueButtons();
                }
            }).m_252987_(leftPanelX, listPagerY, 20, 20).m_253136_()
        );

        nextTechniqueButton = m_142416_(
            Button.m_253074_(Component.m_237113_(">"), button -> {
                // Moves forward only while the next page would start inside the list. With 17
                // techniques and page 1, (1+1)*8 = 16 < 17, so page 2 exists.
                if ((techniquePage + 1) * TECHNIQUES_PER_PAGE < techniques.size()) {
                    techniquePage++;
                    rebuildTechniqueButtons();
                }
            }).m_252987_(leftPanelX + 24, listPagerY, 20, 20).m_253136_()
        );

        prevMoveButton = m_142416_(
            Button.m_253074_(Component.m_237113_("<"), button -> {
                if (movePage > 0) {
                    movePage--;
                    rebuildRows();
                }
            }).m_252987_(moveLeft, moveTop + movesPerPage * ROW_HEIGHT + 8, 20, 20).m_253136_()
        );

        nextMoveButton = m_142416_(
            Button.m_253074_(Component.m_237113_(">"), button -> {
                // Same bound as the technique pager, but the total depends on the current view
                // mode through getCurrentRowCount.
                if ((movePage + 1) * movesPerPage < getCurrentRowCount()) {
                    movePage++;
                    rebuildRows();
                }
            }).m_252987_(moveLeft + 24, moveTop + movesPerPage * ROW_HEIGHT + 8, 20, 20).m_253136_()
        );

        showDamageButton = m_142416_(
            Button.m_253074_(Component.m_237113_("Damage"), button -> {
                // Each mode button resets to the first page because page counts differ between
                // modes; rebuildRows captures the visible edits before the rows are replaced.
                viewMode = ViewMode.DAMAGE;
                movePage = 0;
                rebuildRows();
            }).m_252987_(moveLeft, modeButtonY, 68, 20).m_253136_()
        );

        showTechniqueDamageButton = m_142416_(
            Button.m_253074_(Component.m_237113_("Tech Dmg"), button -> {
                viewMode = ViewMode.TECHNIQUE_DAMAGE;
                movePage = 0;
                rebuildRows();
            }).m_252987_(moveLeft + 72, modeButtonY, 84, 20).m_253136_()
        );

        showUndetectedButton = m_142416_(
            Button.m_253074_(Component.m_237113_("Undetected"), button -> {
                viewMode = ViewMode.UNDETECTED;
                movePage = 0;
                rebuildRows();
            }).m_252987_(moveLeft + 160, modeButtonY, 96, 20).m_253136_()
        );

        showTraitsButton = m_142416_(
            Button.m_253074_(Component.m_237113_("Traits"), button -> {
                viewMode = ViewMode.TRAITS;
                movePage = 0;
                rebuildRows();
            }).m_252987_(moveLeft + 260, modeButtonY, 64, 20).m_253136_()
        );

        showEnergyButton = m_142416_(
            Button.m_253074_(Component.m_237113_("CE"), button -> {
                viewMode = ViewMode.ENERGY;
                movePage = 0;
                rebuildRows();
            }).m_252987_(moveLeft + 328, modeButtonY, 52, 20).m_253136_()
        );

        showHistoryButton = m_142416_(
            Button.m_253074_(Component.m_237113_("History"), button -> {
                viewMode = ViewMode.HISTORY;
                movePage = 0;
                rebuildRows();
            }).m_252987_(moveLeft + 384, modeButtonY, 72, 20).m_253136_()
        );

        saveButton = m_142416_(
            Button.m_253074_(Component.m_237113_("Save"), button -> saveChanges())
                .m_252987_(mainCardX + mainCardWidth - 80, mainCardY + mainCardHeight - 26, 68, 20)
                .m_253136_()
        );

        // Both rebuilds run after all buttons exist, so updateControlStates inside them can set
        // every button's state.
        rebuildTechniqueButtons();
        rebuildRows();
    }

    private void layout() {
        int rootX = FRAME_MARGIN;
        // All cards span the full width minus a 12-pixel margin on each side. With a width of 480,
        // rootWidth is 456.
        int rootWidth = this.f_96543_ - FRAME_MARGIN * 2;
        cardTopY = TOP_SECTION_TOP;
        topCardWidth = rootWidth;
        // The technique card has a fixed height. With TOP_SECTION_TOP 30, the main card starts at
        // y = 30 + 222 + 10 = 262.
        topCardHeight = 222;

        baseCardX = FRAME_MARGIN;
        listStartY = cardTopY + CARD_HEADER_HEIGHT + 6;
        // The list pager sits under the full page of 8 rows: 54 + 8*22 + 4 = 234.
        listPagerY = listStartY + TECHNIQUES_PER_PAGE * ROW_HEIGHT + 4;
        listButtonWidth = topCardWidth - 16;
        leftPanelX = baseCardX + 8;

        mainCardX = FRAME_MARGIN;
        mainCardY = cardTopY + topCardHeight + 10;
        mainCardWidth = rootWidth;
        // The main card fills the rest of the height down to the bottom margin, so its size
        // depends on the window height.
        mainCardHeight = this.f_96544_ - mainCardY - FRAME_MARGIN;

        moveLeft = mainCardX + 12;
        moveWidth = mainCardWidth - 24;

        modeButtonY = mainCardY + CARD_HEADER_HEIGHT + 8;
        // The first row sits 30 pixels below the mode buttons. With the fixed top card this puts
        // moveTop at 288 + 30 = 318.
        moveTop = modeButtonY + 30;

        // Leaves 42 pixels under the rows for the pager and the Save button. With height 480: 262
        // + 206 - 318 - 42 = 108, giving 108 / 22 = 4 rows per page. With height 360 the result is
        // negative, so the minimum of 3 is used.
        int availableHeight = mainCardY + mainCardHeight - moveTop - 42;
        movesPerPage = Math.max(MIN_MOVES_PER_PAGE, availableHeight / ROW_HEIGHT);

        int contentRight = moveLeft + moveWidth - 6;
        int boxW = 52;
        int maxW = 58;
        int gap = 6;
        // The four 52-pixel boxes, the 58-pixel max box and four 6-pixel gaps take 290 pixels. The
        // number columns are right-aligned so the max box ends exactly at contentRight.
        int numbersWidth = boxW * 4 + maxW + gap * 4;
        int numbersStart = contentRight - numbersWidth;

        // On narrow windows the right-aligned start would squeeze the name column, so it is
        // clamped to leave at least 150 pixels. At width 480, contentRight is 450 and 450-290 =
        // 160, which is raised to 174. The columns then extend past contentRight.
        numbersStart = Math.max(numbersStart, moveLeft + 150);
        moveNameX = moveLeft;
        ceBoxX = numbersStart;
        // Each later column starts one box width plus one gap (58 pixels) after the previous one,
        // in the order CE, Base, Chant, Flow, Max.
        baseBoxX = ceBoxX + boxW + gap;
        chantBoxX = baseBoxX + boxW + gap;
        flowBoxX = chantBoxX + boxW + gap;
        maxBoxX = flowBoxX + boxW + gap;
        traitNameX = moveLeft;
        // The single value column in the trait, technique-damage and energy modes is 90 pixels
        // wide and ends at contentRight.
        traitBoxX = contentRight - 90;
    }

    private void rebuildTechniqueButtons() {
        // Old buttons are removed from the screen before new ones are added. Without this, buttons
        // from earlier pages would keep drawing and taking clicks.
        for (Button button : techniqueButtons) {
            m_169411_(button);
        }
        techniqueButtons.clear();

        // Ceiling division with a minimum of one page. This clamps techniquePage, for example
        // after a restore that points past the end; an empty list gives page 0.
        int pageCount = Math.max(1, (techniques.size() + TECHNIQUES_PER_PAGE - 1) / TECHNIQUES_PER_PAGE);
        techniquePage = Math.min(techniquePage, pageCount - 1);

        int start = techniquePage * TECHNIQUES_PER_PAGE;
        int end = Math.min(start + TECHNIQUES_PER_PAGE, techniques.size());
        int y = listStartY;

        for (int i = start; i < end; i++) {
            OpenConfigS2CPacket.TechniqueData technique = techniques.get(i);
            // The selected entry gets a "> " prefix; the label is trimmed to fit the button with
            // 12 pixels of padding.
            boolean selected = technique.equals(selectedTechnique);
            String label = selected ? "> " + technique.name() : technique.name();
            Button button = Button.m_253074_(Component.m_237113_(trimLabel(label, listButtonWidth - 12)), btn -> {
                // Edits are captured while the rows still belong to the old technique. Then the
                // move list is rebuilt for the new technique, and the buttons are rebuilt so the
                // "> " marker moves.
                captureVisibleEdits();
                selectedTechnique = technique;
                movePage = 0;
                rebuildRows();
                rebuildTechniqueButtons();
            }).m_252987_(leftPanelX, y, listButtonWidth, 20).m_253136_();
            techniqueButtons.add(button);
            m_142416_(button);
            y += ROW_HEIGHT;
        }

        updateControlStates();
    }

    private void rebuildRows() {
        // Capturing before clearing is what keeps typed but unsaved text. The fields are about to
        // be discarded, and their text exists only in them until it is copied into the draft maps.
        captureVisibleEdits();
        clearRows();

        int count = getCurrentRowCount();
        if (count <= 0) {
            movePage = 0;
        } else {
            // Clamps movePage when the row total has shrunk, for example after switching to a
            // technique with fewer moves. With 5 rows and 4 per page there are 2 pages, so page 3
            // becomes 1.
            int pageCount = Math.max(1, (count + movesPerPage - 1) / movesPerPage);
            movePage = Math.min(movePage, pageCount - 1);
        }

        if (viewMode == ViewMode.TRAITS) {
            rebuildTraitRows();
        } else if (viewMode == ViewMode.TECHNIQUE_DAMAGE) {
            rebuildTechniqueDamageRows();
        } else if (viewMode == ViewMode.ENERGY) {
            rebuildEnergyRows();
        } else if (viewMode == ViewMode.HISTORY) {
            rebuildHistoryRows();
        } else {
            rebuildMoveRows();
        }
        updateControlStates();
    }

    private void clearRows() {
        // Every edit field is removed from the screen before the lists are cleared, so no orphaned
        // fields stay clickable. History rows have no widgets, so only their list is cleared.
        for (MoveRow row : moveRows) {
            m_169411_(row.nameBox());
            m_169411_(row.ceBox());
            m_169411_(row.baseBox());
            if (row.chantBox() != null) {
                m_169411_(row.chantBox());
            }
            if (row.flowBox() != null) {
                m_169411_(row.flowBox());
            }
            if (row.maxBox() != null) {
                m_169411_(row.maxBox());
            }
        }
        moveRows.clear();

        for (TraitRow row : traitRows) {
            m_169411_(row.valueBox());
        }
        traitRows.clear();

        for (EnergyRow row : energyRows) {
            m_169411_(row.valueBox());
        }
        energyRows.clear();

        for (TechniqueDamageRow row : techniqueDamageRows) {
            m_169411_(row.valueBox());
        }
        techniqueDamageRows.clear();

        historyRows.clear();
    }

    private void rebuildMoveRows() {
        // With no technique selected, the move modes show empty rows rather than an error.
        if (selectedTechnique == null) {
            return;
        }

        List<OpenConfigS2CPacket.MoveData> filtered = getFilteredMoves();
        int start = movePage * movesPerPage;
        int end = Math.min(start + movesPerPage, filtered.size());
        String techniqueName = selectedTechnique.name();

        int y = moveTop;
        for (int i = start; i < end; i++) {
            OpenConfigS2CPacket.MoveData move = filtered.get(i);
            // A draft, if present, takes priority over the server value for each field. A draft
            // field that is null falls back to the server value through valueOrFallback.
            MoveDraft draft = moveDrafts.get(new MoveKey(techniqueName, move.abilityId()));

            // The name field stretches from the left edge to 10 pixels before the CE column, with
            // a 40-pixel minimum.
            int nameWidth = Math.max(40, ceBoxX - moveNameX - 10);
            EditBox nameBox = new EditBox(this.f_96547_, moveNameX, y, nameWidth, 20, Component.m_237119_());
            nameBox.m_94199_(96);
            nameBox.m_94144_(draft == null ? move.name() : valueOrFallback(draft.name(), move.name()));
            m_142416_(nameBox);

            EditBox baseBox = new EditBox(this.f_96547_, baseBoxX, y, 52, 20, Component.m_237119_());
            baseBox.m_94144_(draft == null ? Double.toString(move.baseMultiplier()) : valueOrFallback(draft.baseMultiplier(), Double.toString(move.baseMultiplier())));
            m_142416_(baseBox);

            EditBox ceBox = new EditBox(this.f_96547_, ceBoxX, y, 52, 20, Component.m_237119_());
            // A negative server cost is shown as an empty field. parseCursedEnergyCost turns empty
            // text back into -1 when saving.
            ceBox.m_94144_(draft == null
                ? (move.cursedEnergyCost() < 0.0 ? "" : Double.toString(move.cursedEnergyCost()))
                : valueOrFallback(draft.cursedEnergyCost(), move.cursedEnergyCost() < 0.0 ? "" : Double.toString(move.cursedEnergyCost())));
            ceBox.m_94186_(true);
            m_142416_(ceBox);

            EditBox chantBox = new EditBox(this.f_96547_, chantBoxX, y, 52, 20, Component.m_237119_());
            chantBox.m_94144_(draft == null ? Double.toString(move.chantMultiplier()) : valueOrFallback(draft.chantMultiplier(), Double.toString(move.chantMultiplier())));
            m_142416_(chantBox);

            EditBox flowBox = new EditBox(this.f_96547_, flowBoxX, y, 52, 20, Component.m_237119_());
            flowBox.m_94144_(draft == null ? Double.toString(move.flowMultiplier()) : valueOrFallback(draft.flowMultiplier(), Double.toString(move.flowMultiplier())));
            m_142416_(flowBox);

            EditBox maxBox = new EditBox(this.f_96547_, maxBoxX, y, 58, 20, Component.m_237119_());
            maxBox.m_94144_(draft == null ? Double.toString(move.maxOutputMultiplier()) : valueOrFallback(draft.maxOutputMultiplier(), Double.toString(move.maxOutputMultiplier())));
            m_142416_(maxBox);

            // The row keeps the technique name at build time. captureVisibleEdits therefore keys
            // the drafts correctly even after selectedTechnique has changed.
            moveRows.add(new MoveRow(techniqueName, move, y, nameBox, ceBox, baseBox, chantBox, flowBox, maxBox));
            y += ROW_HEIGHT;
        }
    }

    private void rebuildTraitRows() {
        int start = movePage * movesPerPage;
        int end = Math.min(start + movesPerPage, traits.size());

        int y = moveTop;
        for (int i = start; i < end; i++) {
            OpenConfigS2CPacket.TraitData trait = traits.get(i);
            EditBox valueBox = new EditBox(this.f_96547_, traitBoxX, y, 90, 20, Component.m_237119_());
            // Trait drafts are keyed by trait key, so the same trait keeps its typed text across
            // pages and mode switches.
            valueBox.m_94144_(valueOrFallback(traitDrafts.get(trait.key()), Double.toString(trait.multiplier())));
            m_142416_(valueBox);
            traitRows.add(new TraitRow(trait, y, valueBox));
            y += ROW_HEIGHT;
        }
    }

    private void rebuildTechniqueDamageRows() {
        int start = movePage * movesPerPage;
        int end = Math.min(start + movesPerPage, techniques.size());

        int y = moveTop;
        for (int i = start; i < end; i++) {
            OpenConfigS2CPacket.TechniqueData technique = techniques.get(i);
            EditBox valueBox = new EditBox(this.f_96547_, traitBoxX, y, 90, 20, Component.m_237119_());
            // One row per technique, keyed by technique name, independent of which technique is
            // selected.
            valueBox.m_94144_(valueOrFallback(techniqueDamageDrafts.get(technique.name()), Double.toString(technique.damageMultiplier())));
            m_142416_(valueBox);
            techniqueDamageRows.add(new TechniqueDamageRow(technique.name(), technique.damageMultiplier(), y, valueBox));
            y += ROW_HEIGHT;
        }
    }

    private void rebuildEnergyRows() {
        // The target list is rebuilt from current values on each call. Its first entry is the
        // global row, so the energy mode always has techniques.size() + 1 rows.
        List<EnergyTarget> targets = getEnergyTargets();
        int start = movePage * movesPerPage;
        int end = Math.min(start + movesPerPage, targets.size());

        int y = moveTop;
        for (int i = start; i < end; i++) {
            EnergyTarget target = targets.get(i);
            EditBox valueBox = new EditBox(this.f_96547_, traitBoxX, y, 90, 20, Component.m_237119_());
            valueBox.m_94144_(valueOrFallback(energyDrafts.get(target.key()), Double.toString(target.multiplier())));
            m_142416_(valueBox);
            energyRows.add(new EnergyRow(target.key(), target.label(), target.global(), target.multiplier(), y, valueBox));
            y += ROW_HEIGHT;
        }
    }

    private void rebuildHistoryRows() {
        int start = movePage * movesPerPage;
        int end = Math.min(start + movesPerPage, recentMoves.size());

        int y = moveTop;
        for (int i = start; i < end; i++) {
            // History rows are display-only. Their stored y is used by the click handler to find
            // which entry was clicked.
            historyRows.add(new HistoryRow(recentMoves.get(i), y));
            y += ROW_HEIGHT;
        }
    }

    private void updateControlStates() {
        // Guards against calls before the setup override has created the buttons, when these
        // fields are still null.
        if (prevTechniqueButton == null) {
            return;
        }

        int techniqueCount = techniques.size();
        // Pager buttons are enabled only when a page exists in that direction, using the same
        // conditions as their click handlers.
        prevTechniqueButton.f_93623_ = techniquePage > 0;
        nextTechniqueButton.f_93623_ = (techniquePage + 1) * TECHNIQUES_PER_PAGE < techniqueCount;

        int rowCount = getCurrentRowCount();
        prevMoveButton.f_93623_ = movePage > 0;
        nextMoveButton.f_93623_ = (movePage + 1) * movesPerPage < rowCount;

        // The button for the current mode is disabled, which marks it as the active mode.
        showDamageButton.f_93623_ = viewMode != ViewMode.DAMAGE;
        showTechniqueDamageButton.f_93623_ = viewMode != ViewMode.TECHNIQUE_DAMAGE;
        showUndetectedButton.f_93623_ = viewMode != ViewMode.UNDETECTED;
        showTraitsButton.f_93623_ = viewMode != ViewMode.TRAITS;
        showEnergyButton.f_93623_ = viewMode != ViewMode.ENERGY;
        showHistoryButton.f_93623_ = viewMode != ViewMode.HISTORY;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Normal widget handling runs first. The fallbacks below run only for clicks that nothing
        // else handled.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // A left click on an edit field focuses it explicitly; in every other mode the handler
        // stops there.
        if (button == 0 && focusFieldByClick(mouseX, mouseY)) {
            return true;
        }
        if (button != 0 || viewMode != ViewMode.HISTORY) {
            return false;
        }

        // In history mode, a click is checked against the horizontal row area and each row's
        // 20-pixel band (bounds inclusive). A hit jumps to that move's editor.
        int rowAreaLeft = moveLeft - 4;
        int rowAreaRight = moveLeft + moveWidth - 2;
        if (mouseX < rowAreaLeft || mouseX > rowAreaRight) {
            return false;
        }

        for (HistoryRow row : historyRows) {
            if (mouseY < row.y() || mouseY > row.y() + 20) {
                continue;
            }
            jumpToHistoryMove(row.entry());
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // If the default handling does not take the key, the key goes to whichever text field
        // reports focus, in the order of getFocusableBoxes.
        for (EditBox box : getFocusableBoxes()) {
            if (box.m_93696_() && box.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (super.m_5534_(codePoint, modifiers)) {
            return true;
        }
        // Typed characters are sent to the focused text field the same way as key presses.
        for (EditBox box : getFocusableBoxes()) {
            if (box.m_93696_() && box.m_5534_(codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private void captureVisibleEdits() {
        // Each visible field's text replaces any earlier draft for the same key. Text is stored
        // raw and only parsed when saving.
        for (MoveRow row : moveRows) {
            moveDrafts.put(new MoveKey(row.technique(), row.move().abilityId()), new MoveDraft(
                row.nameBox().m_94155_(),
                row.ceBox().m_94155_(),
                row.baseBox().m_94155_(),
                row.chantBox() == null ? null : row.chantBox().m_94155_(),
                row.flowBox() == null ? null : row.flowBox().m_94155_(),
                row.maxBox() == null ? null : row.maxBox().m_94155_()
            ));
        }

        for (TraitRow row : traitRows) {
            traitDrafts.put(row.trait().key(), row.valueBox().m_94155_());
        }

        for (TechniqueDamageRow row : techniqueDamageRows) {
            techniqueDamageDrafts.put(row.technique(), row.valueBox().m_94155_());
        }

        for (EnergyRow row : energyRows) {
            energyDrafts.put(row.key(), row.valueBox().m_94155_());
        }
    }

    private void saveChanges() {
        captureVisibleEdits();

        List<UpdateMultiplierC2SPacket.Entry> entries = new ArrayList<>();
        // Moves are taken from the draft if one exists, otherwise from the server value, then
        // parsed with a fallback to the server value.
        for (OpenConfigS2CPacket.TechniqueData techniqueData : techniques) {
            // Other techniques send only their drafted moves, each technique in its own packet
            boolean selected = techniqueData == selectedTechnique;
            // The selected technique adds every move, edited or not, to the shared entries list
            // sent in the final packet. Other techniques collect into their own list.
            List<UpdateMultiplierC2SPacket.Entry> techniqueEntries = selected ? entries : new ArrayList<>();
            for (OpenConfigS2CPacket.MoveData move : techniqueData.moves()) {
                MoveDraft draft = moveDrafts.get(new MoveKey(techniqueData.name(), move.abilityId()));
                // Untouched moves of techniques other than the selected one are skipped, so those
                // packets contain only moves that had a draft.
                if (draft == null && !selected) {
                    continue;
                }
                String name = parseName(draft == null ? move.name() : valueOrFallback(draft.name(), move.name()), move.name());
                double cursedEnergyCost = parseCursedEnergyCost(
                    draft == null ? (move.cursedEnergyCost() < 0.0 ? "" : Double.toString(move.cursedEnergyCost())) : valueOrFallback(draft.cursedEnergyCost(), move.cursedEnergyCost() < 0.0 ? "" : Double.toString(move.cursedEnergyCost())),
                    move.cursedEnergyCost()
                );
                double base = parseMultiplier(draft == null ? Double.toString(move.baseMultiplier()) : valueOrFallback(draft.baseMultiplier(), Double.toString(move.baseMultiplier())), move.baseMultiplier());
                double chant = parseMultiplier(draft == null ? Double.toString(move.chantMultiplier()) : valueOrFallback(draft.chantMultiplier(), Double.toString(move.chantMultiplier())), move.chantMultiplier());
                double flow = parseMultiplier(draft == null ? Double.toString(move.flowMultiplier()) : valueOrFallback(draft.flowMultiplier(), Double.toString(move.flowMultiplier())), move.flowMultiplier());
                double maxOutput = parseMultiplier(draft == null ? Double.toString(move.maxOutputMultiplier()) : valueOrFallback(draft.maxOutputMultiplier(), Double.toString(move.maxOutputMultiplier())), move.maxOutputMultiplier());
                techniqueEntries.add(new UpdateMultiplierC2SPacket.Entry(move.abilityId(), name, base, chant, flow, maxOutput, cursedEnergyCost));
            }
            if (!selected && !techniqueEntries.isEmpty()) {
                NetworkHandler.getChannel().sendToServer(
                    new UpdateMultiplierC2SPacket(techniqueData.name(), techniqueEntries, List.of(), List.of(), List.of(), Double.NaN)
                );
            }
        }

        List<UpdateMultiplierC2SPacket.TraitEntry> traitEntries = new ArrayList<>();
        // Every trait is sent on each save, whether edited or not; text that fails to parse keeps
        // the server value.
        for (OpenConfigS2CPacket.TraitData trait : traits) {
            String raw = valueOrFallback(traitDrafts.get(trait.key()), Double.toString(trait.multiplier()));
            double multiplier = parseMultiplier(raw, trait.multiplier());
            traitEntries.add(new UpdateMultiplierC2SPacket.TraitEntry(trait.key(), multiplier));
        }

        List<UpdateMultiplierC2SPacket.TechniqueDamageEntry> techniqueDamageEntries = new ArrayList<>();
        for (OpenConfigS2CPacket.TechniqueData technique : techniques) {
            String raw = valueOrFallback(techniqueDamageDrafts.get(technique.name()), Double.toString(technique.damageMultiplier()));
            double multiplier = parseMultiplier(raw, technique.damageMultiplier());
            techniqueDamageEntries.add(new UpdateMultiplierC2SPacket.TechniqueDamageEntry(technique.name(), multiplier));
        }

        List<UpdateMultiplierC2SPacket.TechniqueEnergyEntry> techniqueEnergyEntries = new ArrayList<>();
        double globalUpdate = Double.NaN;
        // getEnergyTargets always puts the global target first, so globalUpdate is always set to a
        // number before the final packet is built.
        for (EnergyTarget target : getEnergyTargets()) {
            String raw = valueOrFallback(energyDrafts.get(target.key()), Double.toString(target.multiplier()));
            double multiplier = parseMultiplier(raw, target.multiplier());
            if (target.global()) {
                globalCursedEnergyMultiplier = multiplier;
                globalUpdate = multiplier;
            } else {
                techniqueEnergyEntries.add(new UpdateMultiplierC2SPacket.TechniqueEnergyEntry(target.key(), multiplier));
            }
        }

        // With no selection the main packet names an empty technique and carries no move entries,
        // but still carries all trait, damage and energy values.
        String technique = selectedTechnique == null ? "" : selectedTechnique.name();
        NetworkHandler.getChannel().sendToServer(
            new UpdateMultiplierC2SPacket(technique, entries, traitEntries, techniqueDamageEntries, techniqueEnergyEntries, globalUpdate)
        );
    }

    @Override
    public void m_7379_() {
        // Both overrides store the selection before delegating. Only the technique name and page
        // are static; the draft maps belong to this instance.
        rememberSessionState();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        rememberSessionState();
        super.m_7861_();
    }

    private double parseMultiplier(String value, double fallback) {
        try {
            // Callers always pass text through valueOrFallback with a non-null fallback, so value
            // is non-null. " 1.5 " parses to 1.5, while "abc" returns the server value.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private String parseName(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isBlank()) {
            return fallback;
        }
        return trimmed;
    }

    private String valueOrFallback(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private double parseCursedEnergyCost(String value, double fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isBlank()) {
            // Blank means no cost: the result is -1, which matches the display rule that shows
            // negative costs as an empty field.
            return -1.0;
        }
        try {
            double parsed = Double.parseDouble(trimmed);
            // Any negative entry is normalised to -1; for example "-5" and "-0.1" both become -1.
            // Unparsable text such as "x" keeps the server's original cost.
            return parsed < 0.0 ? -1.0 : parsed;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private List<OpenConfigS2CPacket.MoveData> getFilteredMoves() {
        if (selectedTechnique == null) {
            return List.of();
        }

        List<OpenConfigS2CPacket.MoveData> filtered = new ArrayList<>();
        for (OpenConfigS2CPacket.MoveData move : selectedTechnique.moves()) {
            // A move counts as damage-dealing if either flag is set. UNDETECTED lists exactly the
            // moves that DAMAGE leaves out, so each move appears in one of the two lists.
            boolean damageKnown = move.recognizedDamage() || move.dealsDamage();
            if (viewMode == ViewMode.UNDETECTED) {
                if (!damageKnown) {
                    filtered.add(move);
                }
            } else if (damageKnown) {
                filtered.add(move);
            }
        }
        return filtered;
    }

    private void jumpToHistoryMove(OpenConfigS2CPacket.RecentMoveData entry) {
        // Edits are captured even if the technique lookup below fails and nothing else changes.
        captureVisibleEdits();

        int techniqueIndex = findTechniqueIndex(entry.technique());
        if (techniqueIndex < 0) {
            return;
        }

        selectedTechnique = techniques.get(techniqueIndex);
        // The technique list moves to the page holding the entry; for example index 13 gives page
        // 13 / 8 = 1.
        techniquePage = techniqueIndex / TECHNIQUES_PER_PAGE;

        // The move is looked up first in the damage list, then in the undetected list. If it is in
        // neither, the screen shows UNDETECTED at page 0.
        int moveIndex = findMoveIndexForMode(selectedTechnique, entry.abilityId(), ViewMode.DAMAGE);
        ViewMode targetMode = ViewMode.DAMAGE;
        if (moveIndex < 0) {
            moveIndex = findMoveIndexForMode(selectedTechnique, entry.abilityId(), ViewMode.UNDETECTED);
            targetMode = ViewMode.UNDETECTED;
        }

        viewMode = targetMode;
        // The page is the move's position in the filtered list divided by movesPerPage; for
        // example position 7 with 4 rows per page gives page 1.
        movePage = moveIndex < 0 ? 0 : moveIndex / movesPerPage;

        rebuildTechniqueButtons();
        rebuildRows();
        // Focus lands on the CE field only if the move ended up on the rebuilt page; otherwise
        // nothing is focused.
        focusMoveCursedEnergyField(entry.abilityId());
    }

    private int findTechniqueIndex(String techniqueName) {
        if (techniqueName == null || techniqueName.isBlank()) {
            return -1;
        }

        for (int i = 0; i < techniques.size(); i++) {
            if (techniqueName.equals(techniques.get(i).name())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must apply the same filter as getFilteredMoves so the returned index matches the move's
     * position in the list rebuildMoveRows pages through.
     */
    private int findMoveIndexForMode(OpenConfigS2CPacket.TechniqueData technique, int abilityId, ViewMode mode) {
        int index = 0;
        for (OpenConfigS2CPacket.MoveData move : technique.moves()) {
            boolean damageKnown = move.recognizedDamage() || move.dealsDamage();
            boolean include = mode == ViewMode.DAMAGE ? damageKnown : !damageKnown;
            if (!include) {
                continue;
            }
            if (move.abilityId() == abilityId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private boolean focusFieldByClick(double mouseX, double mouseY) {
        // The first field that accepts the click gets focus and the search stops, so at most one
        // field is focused by a click.
        for (EditBox box : getFocusableBoxes()) {
            if (box.m_6375_(mouseX, mouseY, 0)) {
                m_7522_(box);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the fields of every row list. Only the current mode's list has entries, because
     * clearRows empties the others on each rebuild.
     */
    private List<EditBox> getFocusableBoxes() {
        List<EditBox> boxes = new ArrayList<>();
        for (MoveRow row : moveRows) {
            boxes.add(row.nameBox());
            boxes.add(row.ceBox());
            boxes.add(row.baseBox());
            if (row.chantBox() != null) {
                boxes.add(row.chantBox());
            }
            if (row.flowBox() != null) {
                boxes.add(row.flowBox());
            }
            if (row.maxBox() != null) {
                boxes.add(row.maxBox());
            }
        }
        for (TraitRow row : traitRows) {
            boxes.add(row.valueBox());
        }
        for (TechniqueDamageRow row : techniqueDamageRows) {
            boxes.add(row.valueBox());
        }
        for (EnergyRow row : energyRows) {
            boxes.add(row.valueBox());
        }
        return boxes;
    }

    private void focusMoveCursedEnergyField(int abilityId) {
        // Only rows on the current page are searched; a move on another page is not found.
        for (MoveRow row : moveRows) {
            if (row.move().abilityId() != abilityId) {
                continue;
            }
            row.ceBox().m_93692_(true);
            row.ceBox().m_94201_();
            m_7522_(row.ceBox());
            return;
        }
    }

    /**
     * Gives the row total that all paging uses. For move modes it depends on the selected
     * technique and the filter, and is 0 with no selection.
     */
    private int getCurrentRowCount() {
        if (viewMode == ViewMode.TRAITS) {
            return traits.size();
        }
        if (viewMode == ViewMode.TECHNIQUE_DAMAGE) {
            return techniques.size();
        }
        if (viewMode == ViewMode.ENERGY) {
            return getEnergyTargets().size();
        }
        if (viewMode == ViewMode.HISTORY) {
            return recentMoves.size();
        }
        if (selectedTechnique == null) {
            return 0;
        }
        return getFilteredMoves().size();
    }

    private List<EnergyTarget> getEnergyTargets() {
        List<EnergyTarget> targets = new ArrayList<>();
        // The global entry uses the fixed key "__all__"; its global flag, not its key, is what
        // saveChanges checks to send it separately.
        targets.add(new EnergyTarget("__all__", "All Techniques", globalCursedEnergyMultiplier, true));
        for (OpenConfigS2CPacket.TechniqueData technique : techniques) {
            targets.add(new EnergyTarget(technique.name(), technique.name(), technique.cursedEnergyMultiplier(), false));
        }
        return targets;
    }

    private void restoreTechniqueSelection() {
        if (techniques.isEmpty()) {
            selectedTechnique = null;
            techniquePage = 0;
            return;
        }

        // The last technique name is tried first. If it is blank or no longer in the list, the
        // first technique on the last page is used, clamped to the list. With 20 techniques and
        // remembered page 3: min(24, 19) = 19, which is on page 2.
        int selectedIndex = -1;
        if (lastTechniqueName != null && !lastTechniqueName.isBlank()) {
            selectedIndex = findTechniqueIndex(lastTechniqueName);
        }
        if (selectedIndex < 0) {
            int fallbackPage = Math.max(0, lastTechniquePage);
            selectedIndex = Math.min(fallbackPage * TECHNIQUES_PER_PAGE, techniques.size() - 1);
        }

        selectedTechnique = techniques.get(selectedIndex);
        // The list page is derived from the chosen index, so the selected technique is always on
        // the page shown first.
        techniquePage = selectedIndex / TECHNIQUES_PER_PAGE;
    }

    private void rememberSessionState() {
        // Final edits are captured into this instance's drafts before the name and page are
        // stored.
        captureVisibleEdits();
        lastTechniquePage = Math.max(0, techniquePage);
        lastTechniqueName = selectedTechnique == null ? "" : selectedTechnique.name();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Backgrounds and cards are drawn before super, so the buttons and fields drawn by super
        // appear on top.
        graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xFF111822, 0xFF0A0F16);
        drawCard(graphics, baseCardX, cardTopY, topCardWidth, topCardHeight, 0x66324A66);
        drawCard(graphics, mainCardX, mainCardY, mainCardWidth, mainCardHeight, 0x66484F61);

        String titleText = "Innate Balance";
        // Centres the title by subtracting its pixel width from the screen width; for example, a
        // 480-pixel screen and a 78-pixel title give x = 201.
        int titleX = (this.f_96543_ - this.f_96547_.m_92895_(titleText)) / 2;
        graphics.m_280056_(this.f_96547_, titleText, titleX, 10, 0xF0F4FF, false);

        graphics.m_280056_(this.f_96547_, "Techniques", baseCardX + 8, cardTopY + 5, 0xE7ECFF, false);
        graphics.m_280056_(this.f_96547_, "Modifier Editor", mainCardX + 8, mainCardY + 5, 0xE7ECFF, false);
        String contextLabel;
        if (viewMode == ViewMode.TRAITS) {
            contextLabel = "Traits";
        } else if (viewMode == ViewMode.TECHNIQUE_DAMAGE) {
            contextLabel = "Technique Damage";
        } else if (viewMode == ViewMode.ENERGY) {
            contextLabel = "Cursed Energy";
        } else if (viewMode == ViewMode.HISTORY) {
            contextLabel = "Recent Moves";
        } else {
            contextLabel = selectedTechnique == null ? "No Technique Selected" : selectedTechnique.name();
        }
        graphics.m_280056_(this.f_96547_, trimLabel(contextLabel, mainCardWidth - 180), mainCardX + 132, mainCardY + 5, 0xC8D3E8, false);

        int rowAreaLeft = moveLeft - 4;
        int rowAreaRight = moveLeft + this.moveWidth - 2;
        int rowAreaBottom = moveTop + movesPerPage * ROW_HEIGHT;
        graphics.m_280509_(rowAreaLeft, moveTop - 2, rowAreaRight, rowAreaBottom + 2, 0x22161E2A);
        // A stripe is drawn for every slot on the page, including empty ones, so the row area
        // keeps the same height whatever the row count.
        for (int i = 0; i < movesPerPage; i++) {
            int y = moveTop + i * ROW_HEIGHT;
            int stripe = (i % 2 == 0) ? 0x221A2432 : 0x16161E2A;
            graphics.m_280509_(rowAreaLeft + 1, y, rowAreaRight - 1, y + 20, stripe);
        }

        if (viewMode == ViewMode.TRAITS) {
            graphics.m_280056_(this.f_96547_, "Trait", traitNameX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Multiplier", traitBoxX, moveTop - 16, 0xA9B8CE, false);
            for (TraitRow row : traitRows) {
                graphics.m_280056_(this.f_96547_, trimLabel(row.trait().name(), Math.max(40, traitBoxX - traitNameX - 10)), traitNameX, row.y() + 6, 0xE0E7F8, false);
            }
        } else if (viewMode == ViewMode.TECHNIQUE_DAMAGE) {
            graphics.m_280056_(this.f_96547_, "Technique", traitNameX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Dmg Mult", traitBoxX, moveTop - 16, 0xA9B8CE, false);
            for (TechniqueDamageRow row : techniqueDamageRows) {
                graphics.m_280056_(this.f_96547_, trimLabel(row.technique(), Math.max(40, traitBoxX - traitNameX - 10)), traitNameX, row.y() + 6, 0xE0E7F8, false);
            }
        } else if (viewMode == ViewMode.ENERGY) {
            graphics.m_280056_(this.f_96547_, "Technique", traitNameX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "CE Mult", traitBoxX, moveTop - 16, 0xA9B8CE, false);
            for (EnergyRow row : energyRows) {
                graphics.m_280056_(this.f_96547_, trimLabel(row.label(), Math.max(40, traitBoxX - traitNameX - 10)), traitNameX, row.y() + 6, 0xE0E7F8, false);
            }
        } else if (viewMode == ViewMode.HISTORY) {
            int techniqueX = moveNameX;
            // The move column starts one third of the way across the row area, at least 150 pixels
            // from the left edge.
            int moveX = moveNameX + Math.max(150, (rowAreaRight - moveNameX) / 3);
            graphics.m_280056_(this.f_96547_, "Technique", techniqueX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Move", moveX, moveTop - 16, 0xA9B8CE, false);
            int techniqueWidth = Math.max(60, moveX - techniqueX - 10);
            int moveColumnWidth = Math.max(60, rowAreaRight - moveX - 10);
            for (HistoryRow row : historyRows) {
                // A blank technique name is shown as a placeholder; in the list the click handler
                // uses, such entries match no technique, so clicking them does nothing.
                String techniqueName = row.entry().technique().isBlank() ? "Unknown Technique" : row.entry().technique();
                graphics.m_280056_(this.f_96547_, trimLabel(techniqueName, techniqueWidth), techniqueX, row.y() + 6, 0xE0E7F8, false);
                graphics.m_280056_(this.f_96547_, trimLabel(row.entry().moveName(), moveColumnWidth), moveX, row.y() + 6, 0xE0E7F8, false);
            }
        } else {
            graphics.m_280056_(this.f_96547_, "Move", moveNameX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "CE", ceBoxX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Base", baseBoxX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Chant", chantBoxX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Flow", flowBoxX, moveTop - 16, 0xA9B8CE, false);
            graphics.m_280056_(this.f_96547_, "Max Dmg", maxBoxX, moveTop - 16, 0xA9B8CE, false);
        }

        String techniquePageText = pageText(techniquePage, techniques.size(), TECHNIQUES_PER_PAGE);
        // Both page labels use the same ceiling division as the pagers, for example "2/3".
        String rowPage = pageText(movePage, getCurrentRowCount(), movesPerPage);
        graphics.m_280056_(this.f_96547_, techniquePageText, leftPanelX + 50, listPagerY + 6, 0xA9B8CE, false);
        graphics.m_280056_(this.f_96547_, rowPage, moveLeft + 50, moveTop + movesPerPage * ROW_HEIGHT + 14, 0xA9B8CE, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void drawCard(GuiGraphics graphics, int x, int y, int width, int height, int headerColor) {
        // Draws the card body, then the header strip, then four one-pixel border edges on top of
        // both.
        int border = 0xFF1C2735;
        graphics.m_280509_(x, y, x + width, y + height, 0x6A0A1018);
        graphics.m_280509_(x, y, x + width, y + CARD_HEADER_HEIGHT, headerColor);
        graphics.m_280509_(x, y, x + width, y + 1, border);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, border);
        graphics.m_280509_(x, y, x + 1, y + height, border);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, border);
    }

    private String trimLabel(String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return "";
        }
        if (this.f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String dots = "...";
        // Room is kept for the "..." suffix; the font cuts the text to the remaining width. If
        // maxWidth is smaller than the dots, the target is 0 and only "..." remains.
        int target = Math.max(0, maxWidth - this.f_96547_.m_92895_(dots));
        return this.f_96547_.m_92834_(value, target) + dots;
    }

    private String pageText(int page, int totalEntries, int perPage) {
        // An empty list shows "0/0". For 9 entries at 4 per page there are 3 pages, so page 0
        // gives "1/3". The current page is clamped so it never exceeds the total.
        if (totalEntries <= 0 || perPage <= 0) {
            return "0/0";
        }
        int totalPages = Math.max(1, (totalEntries + perPage - 1) / perPage);
        int current = Math.min(page + 1, totalPages);
        return current + "/" + totalPages;
    }

    /**
     * One displayed move row: its edit fields plus the technique name and move data needed to key
     * its draft when the rows are torn down.
     */
    private record MoveRow(
        String technique,
        OpenConfigS2CPacket.MoveData move,
        int y,
        EditBox nameBox,
        EditBox ceBox,
        EditBox baseBox,
        EditBox chantBox,
        EditBox flowBox,
        EditBox maxBox
    ) {}

    private record MoveKey(String technique, int abilityId) {}

    /**
     * Raw field text for one move. A null field means no text was captured, and valueOrFallback
     * then uses the server value.
     */
    private record MoveDraft(String name, String cursedEnergyCost, String baseMultiplier, String chantMultiplier, String flowMultiplier, String maxOutputMultiplier) {}

    private record TraitRow(OpenConfigS2CPacket.TraitData trait, int y, EditBox valueBox) {}

    private record TechniqueDamageRow(String technique, double originalMultiplier, int y, EditBox valueBox) {}

    private record EnergyRow(String key, String label, boolean global, double originalMultiplier, int y, EditBox valueBox) {}

    private record HistoryRow(OpenConfigS2CPacket.RecentMoveData entry, int y) {}

    /**
     * One energy row; global marks the single all-techniques entry, which saveChanges sends as the
     * global value instead of as a technique entry.
     */
    private record EnergyTarget(String key, String label, double multiplier, boolean global) {}

    /**
     * DAMAGE and UNDETECTED share the move editor and differ only in the move filter; the other
     * modes each have their own row type.
     */
    private enum ViewMode {
        DAMAGE,
        TECHNIQUE_DAMAGE,
        UNDETECTED,
        TRAITS,
        ENERGY,
        HISTORY
    }
}
