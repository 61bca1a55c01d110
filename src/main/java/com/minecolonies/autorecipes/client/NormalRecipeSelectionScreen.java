/*
 * Lets a player browse the recipe candidates reported for one colony building, tick some and send
 * them to be learned, or dismiss outputs so they leave the list. Candidates arrive through
 * receiveCandidates, and rows() rebuilds the visible list on every render, click and scroll from
 * four navigation fields: top groups, equipment subcategories, outputs, then individual
 * candidates. Clicks and Escape move between those levels. Dismissals send a network message,
 * filter the local list straight away, then call validateNavigation so the view never stays on a
 * group that has emptied. Drawing and hit testing each recompute the panel from the screen size
 * with matching offsets, so changing one offset means changing its twin.
 */
package com.minecolonies.autorecipes.client;

import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.NormalRecipePolicy;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.autorecipes.network.DismissTerminalOutputsMessage;
import com.minecolonies.autorecipes.network.DismissTerminalRequestMessage;
import com.minecolonies.autorecipes.network.LearnNormalRecipesMessage;
import com.minecolonies.autorecipes.network.NormalRecipeCandidate;
import com.minecolonies.autorecipes.network.NormalRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.TerminalBuildingEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Screen bound to one TerminalBuildingEntry; it starts in the loading state and shows only
 * candidate lists addressed to that entry's colony and building.
 */
public final class NormalRecipeSelectionScreen extends Screen {
    /**
     * Vertical pitch of a list row: each row paints 33 pixels and leaves a 3-pixel gap, and hit
     * testing divides by this value.
     */
    private static final int ROW_HEIGHT = 36;
    /**
     * Panel width bounds; panelWidth clamps the screen width minus 46 into this range.
     */
    private static final int MIN_PANEL_WIDTH = 460;
    private static final int MAX_PANEL_WIDTH = 600;
    /**
     * Panel height bounds; with 110 pixels taken by header and footer, these give between 3 and 6
     * visible rows.
     */
    private static final int MIN_PANEL_HEIGHT = 240;
    private static final int MAX_PANEL_HEIGHT = 330;

    private final TerminalBuildingEntry entry;
    /**
     * Candidate ids ticked in the detail view. Every navigation step clears this set, and
     * dismissals and a new candidate list remove the dropped ids, so confirm only sends ids of
     * candidates still listed.
     */
    private final Set<UUID> selected = new HashSet<>();

    /**
     * Replaced by receiveCandidates and filtered locally by dismissals; it is never modified in
     * place.
     */
    private List<NormalRecipeCandidate> candidates = List.of();
    /**
     * Stays true until the first candidate message for this building arrives, so an empty list
     * isn't shown as "empty" before the server answers.
     */
    private boolean loading = true;
    /**
     * Index into rows() of the first drawn row; kept between 0 and rows minus visible rows by
     * clampScroll and the scroll handlers.
     */
    private int scroll;
    private boolean draggingScroll;
    /**
     * Navigation level fields: a null category means the top view, and activeOutputKey holds a
     * stackSignature string that selects the candidate detail view.
     */
    private NormalRecipePolicy.Category activeCategory;
    private NormalRecipePolicy.Subcategory activeSubcategory;
    private String activeOutputKey;
    /**
     * Display stack for the open output group, used by the breadcrumb and by the footer dismiss
     * button.
     */
    private ItemStack activeOutput = ItemStack.f_41583_;

    public NormalRecipeSelectionScreen(TerminalBuildingEntry entry) {
        super(Component.m_237115_("gui.auto_recipes.normal.title"));
        this.entry = entry;
    }

    /**
     * Accepts a candidate list only if both colony id and building position match this screen's
     * entry. It prunes stale ticks, restarts scrolling and revalidates navigation, since the open
     * group may have vanished.
     */
    public void receiveCandidates(NormalRecipeCandidatesMessage message) {
        if (message.colonyId() != entry.colonyId() || !message.buildingPos().equals(entry.buildingPos())) {
            return;
        }
        this.candidates = new ArrayList<>(message.candidates());
        selected.removeIf(id -> candidates.stream().noneMatch(candidate -> candidate.id().equals(id)));
        this.loading = false;
        this.scroll = 0;
        validateNavigation();
    }

    /**
     * Paints backdrop, panel frame, title, building name and breadcrumb, then one of three status
     * texts or the row list, and finally the footer. rows() is built once per frame and shared by
     * the list and scroll track.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ParchmentTerminalTheme.drawBackdrop(graphics, this.f_96543_, this.f_96544_);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;
        int listTop = y + 68;
        int listBottom = y + panelHeight - 42;
        renderFrame(graphics, x, y, panelWidth, panelHeight);

        graphics.m_280056_(this.f_96547_, this.f_96539_.getString(), x + 20, y + 21, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, trim(displayName(entry.buildingName()), 30), x + 20, y + 37,
                ParchmentTerminalTheme.MUTED_INK, false);
        graphics.m_280056_(this.f_96547_, trim(breadcrumb(), 58), x + 20, y + 53,
                ParchmentTerminalTheme.ACCENT_GREEN, false);

        List<Row> rows = rows();
        // Checked in this order so that "loading" wins over an empty list, and the filter-empty
        // text only appears when candidates exist but the current level yields no rows.
        if (loading) {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.normal.loading");
        } else if (candidates.isEmpty()) {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.normal.empty");
        } else if (rows.isEmpty()) {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.normal.vanilla_filter_empty");
        } else {
            // Clamped before drawing because the row count can shrink between frames (dismissals,
            // new messages, a smaller window), which would otherwise leave scroll past the end.
            clampScroll(rows.size(), visibleRows(listTop, listBottom));
            renderRows(graphics, rows, x + 18, listTop, panelWidth - 36, listBottom, mouseX, mouseY);
            renderScrollTrack(graphics, rows.size(), visibleRows(listTop, listBottom), x + panelWidth - 18, listTop,
                    listBottom - 4);
        }

        renderFooter(graphics, x, y, panelWidth, panelHeight, mouseX, mouseY);

        // Called last so anything the base screen draws lands above the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Only button 0 is handled here. Hit tests run scrollbar first, then the two footer buttons,
     * then rows. The scrollbar starts 25 pixels from the panel's right edge while rows reach to 18
     * pixels, so clicks in that 7-pixel overlap start a drag instead of selecting a row.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScroll = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (isConfirmButton(mouseX, mouseY)) {
            confirmSelection();
            return true;
        }
        if (isDismissCurrentButton(mouseX, mouseY)) {
            dismissCurrentOutput();
            return true;
        }
        Row row = rowAt(mouseX, mouseY);
        if (row == null) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        switch (row.type) {
            case CATEGORY -> {
                // The group dismiss button sits inside the row, so it is tested before treating
                // the click as navigation; dismissing never changes the current level by itself.
                if (isRowGroupDismissButton(mouseX, mouseY, row)) {
                    dismissMatchingCandidates(candidate -> category(candidate) == row.category);
                } else {
                    // Opening a group resets every deeper level, the selection and the scroll, so
                    // nothing from the previous group carries over.
                    activeCategory = row.category;
                    activeSubcategory = null;
                    activeOutputKey = null;
                    activeOutput = ItemStack.f_41583_;
                    selected.clear();
                    scroll = 0;
                }
            }
            case SUBCATEGORY -> {
                if (isRowGroupDismissButton(mouseX, mouseY, row)) {
                    dismissMatchingCandidates(candidate -> subcategory(candidate) == row.subcategory);
                } else {
                    activeSubcategory = row.subcategory;
                    activeOutputKey = null;
                    activeOutput = ItemStack.f_41583_;
                    selected.clear();
                    scroll = 0;
                }
            }
            case OUTPUT -> {
                if (isRowDismissButton(mouseX, mouseY, row)) {
                    dismissOutput(row.output);
                } else {
                    // Output rows from the top view carry their own category (subcategory null),
                    // while rows in an equipment subcategory carry both. Copying them here lets
                    // goBack and validateNavigation see which level the detail view sits under.
                    if (row.category != null) {
                        activeCategory = row.category;
                    }
                    if (row.subcategory != null) {
                        activeSubcategory = row.subcategory;
                    }
                    activeOutputKey = row.outputKey;
                    activeOutput = row.output.m_41777_();
                    selected.clear();
                    scroll = 0;
                }
            }
            case CANDIDATE -> {
                // Toggle: Set.add returns false when the id is already ticked, so a second click
                // removes it.
                if (!selected.add(row.candidate.id())) {
                    selected.remove(row.candidate.id());
                }
            }
        }
        return true;
    }

    /**
     * Releasing button 0 ends a scrollbar drag started in the click handler; other releases go to
     * the base screen.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScroll) {
            draggingScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * While dragging, each move maps the cursor height straight onto a scroll index instead of
     * adding up drag deltas.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScroll) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Moves one row per wheel event whatever the delta's size: a positive delta scrolls up, a
     * negative one down, clamped to 0..rows minus visible rows.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int visibleRows = visibleRows(panelListTop(), panelListBottom());
        int maxScroll = Math.max(0, rows().size() - visibleRows);
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }

    /**
     * Escape steps back one level through goBack instead of reaching the base screen's handling.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            goBack();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Steps out one level per call: detail view, then subcategory, then category, and only at the
     * top returns to the terminal. From a detail view outside EQUIPMENT the category is cleared
     * too, because those outputs were opened straight from the top view; under EQUIPMENT it
     * returns to the subcategory's output list.
     */
    private void goBack() {
        if (activeOutputKey != null) {
            activeOutputKey = null;
            activeOutput = ItemStack.f_41583_;
            selected.clear();
            scroll = 0;
            if (activeCategory != NormalRecipePolicy.Category.EQUIPMENT) {
                activeCategory = null;
                activeSubcategory = null;
            }
            return;
        }
        if (activeSubcategory != null) {
            activeSubcategory = null;
            selected.clear();
            scroll = 0;
            return;
        }
        if (activeCategory != null) {
            activeCategory = null;
            selected.clear();
            scroll = 0;
            return;
        }
        RemoteTerminalClient.returnToTerminal(entry);
    }

    /**
     * Sends the ticked ids in one message and leaves the screen without waiting for a reply. It
     * does nothing outside the detail view or with no ticks, the same condition under which
     * isConfirmButton reports no hit.
     */
    private void confirmSelection() {
        if (!isDetailView() || selected.isEmpty()) {
            return;
        }
        AutoRecipeNetwork.sendToServer(new LearnNormalRecipesMessage(new ArrayList<>(selected)));
        RemoteTerminalClient.returnToTerminal(entry);
    }

    /**
     * Draws at most visibleRows rows starting at scroll. A row counts as hovered over its 33
     * painted pixels, not the 3-pixel gap below.
     */
    private void renderRows(GuiGraphics graphics, List<Row> rows, int x, int y, int rowWidth,
                            int listBottom, int mouseX, int mouseY) {
        int visible = visibleRows(y, listBottom);
        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            if (index >= rows.size()) {
                break;
            }
            Row rendered = rows.get(index);
            int rowY = y + row * ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX <= x + rowWidth
                    && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 3;
            switch (rendered.type) {
                case CATEGORY -> renderCategoryRow(graphics, rendered, x, rowY, rowWidth, hovered, mouseX, mouseY);
                case SUBCATEGORY -> renderSubcategoryRow(graphics, rendered, x, rowY, rowWidth, hovered,
                        mouseX, mouseY);
                case OUTPUT -> renderOutputRow(graphics, rendered, x, rowY, rowWidth, hovered, mouseX, mouseY);
                case CANDIDATE -> renderCandidateRow(graphics, rendered.candidate, x, rowY, rowWidth, hovered);
            }
        }
    }

    /**
     * Group row: label, "outputs / recipes" counts, a group dismiss button 78 pixels from the
     * right edge, and an arrow marking that it opens a deeper level.
     */
    private void renderCategoryRow(GuiGraphics graphics, Row row, int x, int y, int rowWidth,
                                   boolean hovered, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + rowWidth, y + ROW_HEIGHT - 3, hovered ? -1583184 : -638128937);
        graphics.m_280509_(x, y, x + 4, y + ROW_HEIGHT - 3, -7970248);
        String label = Component.m_237115_(row.category.labelKey()).getString();
        graphics.m_280056_(this.f_96547_, trim(label, 34), x + 12, y + 7, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, Component.m_237110_("gui.auto_recipes.normal.group_count",
                row.outputCount, row.recipeCount).getString(), x + 12, y + 21, ParchmentTerminalTheme.MUTED_INK, false);
        // The offset and the 70-pixel width here must match isRowGroupDismissButton, which tests
        // the same rectangle.
        drawDismissGroupButton(graphics, x + rowWidth - 78, y + 9, mouseX, mouseY);
        graphics.m_280056_(this.f_96547_, ">", x + rowWidth - 16, y + 12, -5968, false);
    }

    private void renderSubcategoryRow(GuiGraphics graphics, Row row, int x, int y, int rowWidth,
                                      boolean hovered, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + rowWidth, y + ROW_HEIGHT - 3, hovered ? -1583184 : -638128937);
        graphics.m_280509_(x, y, x + 4, y + ROW_HEIGHT - 3, -7970248);
        String label = Component.m_237115_(row.subcategory.labelKey()).getString();
        graphics.m_280056_(this.f_96547_, trim(label, 36), x + 12, y + 7, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, Component.m_237110_("gui.auto_recipes.normal.group_count",
                row.outputCount, row.recipeCount).getString(), x + 12, y + 21, ParchmentTerminalTheme.MUTED_INK, false);
        drawDismissGroupButton(graphics, x + rowWidth - 78, y + 9, mouseX, mouseY);
        graphics.m_280056_(this.f_96547_, ">", x + rowWidth - 16, y + 12, -5968, false);
    }

    /**
     * Output row: item icon and name, the number of candidates that produce it, and a 50-pixel
     * dismiss button matched by isRowDismissButton.
     */
    private void renderOutputRow(GuiGraphics graphics, Row row, int x, int y, int rowWidth,
                                 boolean hovered, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + rowWidth, y + ROW_HEIGHT - 3, hovered ? -1451593 : -805637407);
        graphics.m_280480_(row.output, x + 9, y + 8);
        graphics.m_280056_(this.f_96547_, trim(row.output.m_41786_().getString(), 32), x + 32, y + 7,
                ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, Component.m_237110_("gui.auto_recipes.normal.recipe_count",
                row.recipeCount).getString(), x + 32, y + 21, ParchmentTerminalTheme.MUTED_INK, false);
        drawDismissButton(graphics, x + rowWidth - 58, y + 9, mouseX, mouseY);
    }

    /**
     * Candidate row: a checkbox drawn as an outer square with a filled inner square whose colour
     * shows the tick, the input stacks, and a text list of inputs below.
     */
    private void renderCandidateRow(GuiGraphics graphics, NormalRecipeCandidate candidate, int x, int y,
                                    int rowWidth, boolean hovered) {
        boolean checked = selected.contains(candidate.id());
        graphics.m_280509_(x, y, x + rowWidth, y + ROW_HEIGHT - 3, hovered ? -1451593 : -805637407);
        graphics.m_280509_(x + 9, y + 7, x + 19, y + 17, ParchmentTerminalTheme.INK);
        graphics.m_280509_(x + 10, y + 8, x + 18, y + 16, checked ? -8408459 : -1517651);
        graphics.m_280056_(this.f_96547_, checked ? "x" : "", x + 11, y + 6, -15719404, false);

        // Show at most nine input stacks, then an ellipsis
        int itemX = x + 29;
        for (int i = 0; i < Math.min(9, candidate.inputs().size()); i++) {
            ItemStack input = candidate.inputs().get(i);
            graphics.m_280480_(input, itemX, y + 3);
            graphics.m_280370_(this.f_96547_, input, itemX, y + 3);
            itemX += 18;
        }
        // Nine icons at 18 pixels each span 162 pixels from x + 29, so the ellipsis starts just
        // after the ninth icon.
        if (candidate.inputs().size() > 9) {
            graphics.m_280056_(this.f_96547_, "...", itemX + 2, y + 8, ParchmentTerminalTheme.MUTED_INK, false);
        }

        graphics.m_280056_(this.f_96547_, trim(inputLabel(candidate.inputs()), 64), x + 29, y + 23,
                ParchmentTerminalTheme.MUTED_INK, false);
    }

    /**
     * The footer always shows the controls hint; the dismiss and confirm buttons appear only in
     * the detail view.
     */
    private void renderFooter(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight,
                              int mouseX, int mouseY) {
        graphics.m_280056_(this.f_96547_, controlsText(), x + 20, y + panelHeight - 23,
                ParchmentTerminalTheme.MUTED_INK, false);
        if (isDetailView()) {
            // Offsets 248 and 130 from the panel's right edge are repeated in
            // isDismissCurrentButton and isConfirmButton.
            drawDismissButton(graphics, x + panelWidth - 248, y + panelHeight - 28, mouseX, mouseY);
            drawConfirmButton(graphics, x + panelWidth - 130, y + panelHeight - 28, mouseX, mouseY);
        }
    }

    /**
     * Maps a cursor position to a row with the same geometry as renderRows. Clicks in the 3-pixel
     * gap below a row still count for that row. With a 248-pixel panel the list spans 138 pixels
     * and shows 3 rows, so a click 110 pixels below the top gives row 3 and is rejected by the
     * visibleRows check.
     */
    private Row rowAt(double mouseX, double mouseY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2 + 18;
        int y = (this.f_96544_ - panelHeight) / 2 + 68;
        int rowWidth = panelWidth - 36;
        int listBottom = (this.f_96544_ - panelHeight) / 2 + panelHeight - 42;
        if (mouseX < x || mouseX > x + rowWidth || mouseY < y || mouseY > listBottom) {
            return null;
        }
        int row = ((int) mouseY - y) / ROW_HEIGHT;
        int index = scroll + row;
        List<Row> rows = rows();
        if (index < 0 || index >= rows.size() || row >= visibleRows(y, listBottom)) {
            return null;
        }
        return rows.get(index);
    }

    /**
     * Rebuilds the row's top edge by snapping the cursor's offset from the list top down to a
     * multiple of 36. Scroll doesn't matter because buttons sit at on-screen slots, and the 9..25
     * pixel band matches the button drawn at y + 9 with height 16.
     */
    private boolean isRowDismissButton(double mouseX, double mouseY, Row row) {
        if (row.type != RowType.OUTPUT) {
            return false;
        }
        int panelWidth = panelWidth();
        int x = (this.f_96543_ - panelWidth) / 2 + 18;
        int rowWidth = panelWidth - 36;
        int rowY = panelListTop() + (((int) mouseY - panelListTop()) / ROW_HEIGHT) * ROW_HEIGHT;
        int buttonX = x + rowWidth - 58;
        return mouseX >= buttonX && mouseX <= buttonX + 50
                && mouseY >= rowY + 9 && mouseY <= rowY + 25;
    }

    /**
     * Same snapping as isRowDismissButton, for the 70-pixel group button at 78 pixels from the
     * right edge. It answers false for output and candidate rows.
     */
    private boolean isRowGroupDismissButton(double mouseX, double mouseY, Row row) {
        if (row.type != RowType.CATEGORY && row.type != RowType.SUBCATEGORY) {
            return false;
        }
        int panelWidth = panelWidth();
        int x = (this.f_96543_ - panelWidth) / 2 + 18;
        int rowWidth = panelWidth - 36;
        int rowY = panelListTop() + (((int) mouseY - panelListTop()) / ROW_HEIGHT) * ROW_HEIGHT;
        int buttonX = x + rowWidth - 78;
        return mouseX >= buttonX && mouseX <= buttonX + 70
                && mouseY >= rowY + 9 && mouseY <= rowY + 25;
    }

    /**
     * Reports no hit while the button is disabled, so a click there falls through to the later
     * checks instead of confirming nothing.
     */
    private boolean isConfirmButton(double mouseX, double mouseY) {
        if (!isDetailView() || selected.isEmpty()) {
            return false;
        }
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2 + panelWidth - 130;
        int y = (this.f_96544_ - panelHeight) / 2 + panelHeight - 30;
        // The 110 by 18 box starting 30 pixels above the panel bottom covers the confirm button,
        // drawn 2 pixels above its y + 28 anchor.
        return mouseX >= x && mouseX <= x + 110 && mouseY >= y && mouseY <= y + 18;
    }

    private boolean isDismissCurrentButton(double mouseX, double mouseY) {
        if (!isDetailView() || activeOutput.m_41619_()) {
            return false;
        }
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2 + panelWidth - 248;
        int y = (this.f_96544_ - panelHeight) / 2 + panelHeight - 30;
        return mouseX >= x && mouseX <= x + 50 && mouseY >= y && mouseY <= y + 18;
    }

    /**
     * Dismisses the open output group, then goes back to that level's output list, or the top view
     * outside EQUIPMENT, keeping the category and subcategory.
     */
    private void dismissCurrentOutput() {
        if (!isDetailView() || activeOutput.m_41619_()) {
            return;
        }
        dismissOutput(activeOutput);
        activeOutputKey = null;
        activeOutput = ItemStack.f_41583_;
        selected.clear();
        scroll = 0;
    }

    /**
     * Removes every candidate whose output has the same stackSignature as the dismissed stack, not
     * just one recipe. The local list changes right away, without waiting for the server, and
     * validateNavigation then drops any level this emptied.
     */
    private void dismissOutput(ItemStack output) {
        AutoRecipeNetwork.sendToServer(new DismissTerminalRequestMessage(entry.dimension(), entry.colonyId(),
                entry.buildingPos(), output.m_41777_()));
        String key = RemoteTeachingService.stackSignature(output);
        Set<UUID> removed = new HashSet<>();
        candidates = candidates.stream()
                .filter(candidate -> {
                    boolean keep = !RemoteTeachingService.stackSignature(candidate.output()).equals(key);
                    if (!keep) {
                        removed.add(candidate.id());
                    }
                    return keep;
                })
                .toList();
        selected.removeAll(removed);
        validateNavigation();
        clampScroll(rows().size(), visibleRows(panelListTop(), panelListBottom()));
    }

    /**
     * Collects the distinct outputs of all matching candidates, keyed by stackSignature in
     * first-seen order, and sends them in a single message. With no matches it returns before
     * sending anything.
     */
    private void dismissMatchingCandidates(Predicate<NormalRecipeCandidate> predicate) {
        Map<String, ItemStack> outputs = new LinkedHashMap<>();
        Set<UUID> removed = new HashSet<>();
        for (NormalRecipeCandidate candidate : visibleCandidates()) {
            if (!predicate.test(candidate)) {
                continue;
            }
            // putIfAbsent keeps the first stack seen for each signature, so two recipes making the
            // same output add one entry but both ids.
            outputs.putIfAbsent(RemoteTeachingService.stackSignature(candidate.output()), candidate.output().m_41777_());
            removed.add(candidate.id());
        }
        if (outputs.isEmpty()) {
            return;
        }
        AutoRecipeNetwork.sendToServer(new DismissTerminalOutputsMessage(entry.dimension(), entry.colonyId(),
                entry.buildingPos(), List.copyOf(outputs.values())));
        candidates = candidates.stream()
                .filter(candidate -> !removed.contains(candidate.id()))
                .toList();
        selected.removeAll(removed);
        validateNavigation();
        clampScroll(rows().size(), visibleRows(panelListTop(), panelListBottom()));
    }

    /**
     * Picks the level from the navigation fields. Only EQUIPMENT has a subcategory level; any
     * other category with no output chosen goes straight to its output rows.
     */
    private List<Row> rows() {
        if (activeCategory == null) {
            return categoryRows();
        }
        if (activeCategory == NormalRecipePolicy.Category.EQUIPMENT && activeSubcategory == null) {
            return subcategoryRows();
        }
        if (activeOutputKey == null) {
            return outputRows();
        }
        return candidateRows();
    }

    /**
     * Top view: all EQUIPMENT candidates fold into one group row placed first, and every other
     * candidate appears directly as an output row grouped by stackSignature. For example, two
     * plank recipes and one stick recipe give two output rows with counts 2 and 1.
     */
    private List<Row> categoryRows() {
        List<NormalRecipeCandidate> equipment = new ArrayList<>();
        Map<String, List<NormalRecipeCandidate>> directOutputs = new LinkedHashMap<>();
        for (NormalRecipeCandidate candidate : sortedCandidates()) {
            if (category(candidate) == NormalRecipePolicy.Category.EQUIPMENT) {
                equipment.add(candidate);
            } else {
                directOutputs.computeIfAbsent(RemoteTeachingService.stackSignature(candidate.output()),
                        ignored -> new ArrayList<>()).add(candidate);
            }
        }
        List<Row> rows = new ArrayList<>();
        if (!equipment.isEmpty()) {
            rows.add(Row.category(NormalRecipePolicy.Category.EQUIPMENT, outputCount(equipment), equipment.size()));
        }
        for (Map.Entry<String, List<NormalRecipeCandidate>> entry : directOutputs.entrySet()) {
            List<NormalRecipeCandidate> group = entry.getValue();
            // The row takes its category from the group's first candidate in sorted order, which
            // is what a click will open.
            rows.add(Row.output(category(group.get(0)), null, entry.getKey(), group.get(0).output(), group.size()));
        }
        return rows;
    }

    /**
     * Groups the active category's candidates by subcategory, each row counting distinct outputs
     * and total recipes. The LinkedHashMap keeps the subcategory priority order from
     * sortedCandidates.
     */
    private List<Row> subcategoryRows() {
        Map<NormalRecipePolicy.Subcategory, List<NormalRecipeCandidate>> bySubcategory = new LinkedHashMap<>();
        for (NormalRecipeCandidate candidate : sortedCandidates()) {
            if (category(candidate) == activeCategory) {
                bySubcategory.computeIfAbsent(subcategory(candidate), ignored -> new ArrayList<>())
                        .add(candidate);
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<NormalRecipePolicy.Subcategory, List<NormalRecipeCandidate>> entry : bySubcategory.entrySet()) {
            rows.add(Row.subcategory(entry.getKey(), outputCount(entry.getValue()), entry.getValue().size()));
        }
        return rows;
    }

    private List<Row> outputRows() {
        Map<String, List<NormalRecipeCandidate>> grouped = groupedOutputs(activeSubcategory);
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, List<NormalRecipeCandidate>> entry : grouped.entrySet()) {
            rows.add(Row.output(activeCategory, activeSubcategory,
                    entry.getKey(), entry.getValue().get(0).output(), entry.getValue().size()));
        }
        return rows;
    }

    /**
     * Detail view: one row per candidate sharing the open output's signature. getOrDefault yields
     * an empty list once that output is gone, and validateNavigation then clears the key.
     */
    private List<Row> candidateRows() {
        List<Row> rows = new ArrayList<>();
        for (NormalRecipeCandidate candidate : groupedOutputs(activeSubcategory).getOrDefault(activeOutputKey, List.of())) {
            rows.add(Row.candidate(candidate));
        }
        return rows;
    }

    /**
     * Groups the active category's candidates by output signature. A null subcategory means no
     * subcategory filter. Group and member order follow the sort, since LinkedHashMap keeps
     * insertion order.
     */
    private Map<String, List<NormalRecipeCandidate>> groupedOutputs(NormalRecipePolicy.Subcategory subcategory) {
        Map<String, List<NormalRecipeCandidate>> grouped = new LinkedHashMap<>();
        for (NormalRecipeCandidate candidate : sortedCandidates()) {
            if (category(candidate) != activeCategory) {
                continue;
            }
            if (subcategory != null && subcategory(candidate) != subcategory) {
                continue;
            }
            grouped.computeIfAbsent(RemoteTeachingService.stackSignature(candidate.output()),
                    ignored -> new ArrayList<>()).add(candidate);
        }
        return grouped;
    }

    /**
     * Sort keys in order: category priority, subcategory priority, output display name, then the
     * joined input text. Each key is recomputed per comparison, classification included.
     */
    private List<NormalRecipeCandidate> sortedCandidates() {
        return visibleCandidates().stream()
                .sorted(Comparator.comparingInt((NormalRecipeCandidate candidate) ->
                                category(candidate).priority())
                        .thenComparingInt(candidate -> subcategory(candidate).priority())
                        .thenComparing(candidate -> candidate.output().m_41786_().getString())
                        .thenComparing(candidate -> inputLabel(candidate.inputs())))
                .toList();
    }

    /**
     * Walks the levels top-down and stops at the first one with no matching candidate left,
     * clearing it and everything below. The selection is cleared too, so ticks never point into a
     * group that no longer exists. Scroll isn't touched here; callers clamp or reset it.
     */
    private void validateNavigation() {
        List<NormalRecipeCandidate> visible = visibleCandidates();
        if (activeCategory != null && visible.stream().noneMatch(candidate -> category(candidate) == activeCategory)) {
            activeCategory = null;
            activeSubcategory = null;
            activeOutputKey = null;
            activeOutput = ItemStack.f_41583_;
            selected.clear();
            return;
        }
        if (activeSubcategory != null && visible.stream().noneMatch(candidate ->
                category(candidate) == activeCategory && subcategory(candidate) == activeSubcategory)) {
            activeSubcategory = null;
            activeOutputKey = null;
            activeOutput = ItemStack.f_41583_;
            selected.clear();
            return;
        }
        if (activeOutputKey != null && visible.stream().noneMatch(candidate ->
                RemoteTeachingService.stackSignature(candidate.output()).equals(activeOutputKey))) {
            activeOutputKey = null;
            activeOutput = ItemStack.f_41583_;
            selected.clear();
        }
    }

    /**
     * Joins the level names with " > ". The category name appears only for EQUIPMENT, because
     * other categories open straight from the top view to an output.
     */
    private String breadcrumb() {
        List<String> parts = new ArrayList<>();
        parts.add(Component.m_237115_("gui.auto_recipes.normal.level.category").getString());
        if (activeCategory == NormalRecipePolicy.Category.EQUIPMENT) {
            parts.add(Component.m_237115_(activeCategory.labelKey()).getString());
        }
        if (activeSubcategory != null) {
            parts.add(Component.m_237115_(activeSubcategory.labelKey()).getString());
        }
        if (activeOutputKey != null && !activeOutput.m_41619_()) {
            parts.add(activeOutput.m_41786_().getString());
        }
        return String.join(" > ", parts);
    }

    /**
     * The outputs hint needs both category and subcategory set, so it shows only inside an
     * equipment subcategory; the top view and the subcategory list share the groups hint.
     */
    private String controlsText() {
        if (isDetailView()) {
            return Component.m_237115_("gui.auto_recipes.normal.controls_detail").getString();
        }
        if (activeOutputKey == null && activeCategory != null && activeSubcategory != null) {
            return Component.m_237115_("gui.auto_recipes.normal.controls_outputs").getString();
        }
        return Component.m_237115_("gui.auto_recipes.normal.controls_groups").getString();
    }

    /**
     * A detail view needs a category as well as an output key. Clicking an output row always sets
     * the category, so the key alone doesn't define this state.
     */
    private boolean isDetailView() {
        return activeCategory != null && activeOutputKey != null;
    }

    private List<NormalRecipeCandidate> visibleCandidates() {
        return candidates;
    }

    /**
     * Classification runs from the output and inputs each time it is asked, so a candidate's group
     * follows NormalRecipePolicy rather than anything stored in the message.
     */
    private static NormalRecipePolicy.Category category(NormalRecipeCandidate candidate) {
        return NormalRecipePolicy.classify(candidate.output(), candidate.inputs());
    }

    private static NormalRecipePolicy.Subcategory subcategory(NormalRecipeCandidate candidate) {
        return NormalRecipePolicy.classifySubcategory(candidate.output(), candidate.inputs());
    }

    /**
     * Counts distinct output signatures, so several recipes for the same item count once.
     */
    private static int outputCount(List<NormalRecipeCandidate> candidates) {
        Set<String> outputs = new HashSet<>();
        for (NormalRecipeCandidate candidate : candidates) {
            outputs.add(RemoteTeachingService.stackSignature(candidate.output()));
        }
        return outputs.size();
    }

    /**
     * Drawn greyed when nothing is ticked, and hover is shown only when enabled; the hover box
     * starts 2 pixels above y to match where the button is painted.
     */
    private void drawConfirmButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        boolean enabled = !selected.isEmpty();
        boolean hovered = enabled && mouseX >= x && mouseX <= x + 110 && mouseY >= y - 2 && mouseY <= y + 16;
        ParchmentTerminalTheme.drawButton(graphics, this.f_96547_, x, y - 2, 110, 18,
                Component.m_237115_("gui.auto_recipes.normal.confirm").getString(), hovered, enabled);
    }

    private void drawDismissButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + 50 && mouseY >= y && mouseY <= y + 16;
        ParchmentTerminalTheme.drawWaxButton(graphics, this.f_96547_, x, y, 50, 16,
                Component.m_237115_("gui.auto_recipes.normal.dismiss").getString(), hovered);
    }

    private void drawDismissGroupButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + 70 && mouseY >= y && mouseY <= y + 16;
        ParchmentTerminalTheme.drawWaxButton(graphics, this.f_96547_, x, y, 70, 16,
                Component.m_237115_("gui.auto_recipes.normal.dismiss_group").getString(), hovered, 0.85f);
    }

    /**
     * When every row fits, a thumb filling the whole track is drawn with the flag false. Otherwise
     * the thumb is proportional with a 14-pixel floor. Example: a 134-pixel track, 10 rows and 3
     * visible give a 40-pixel thumb; at scroll 7 of max 7 it sits 94 pixels down.
     */
    private void renderScrollTrack(GuiGraphics graphics, int totalRows, int visibleRows,
                                   int x, int y, int bottom) {
        if (totalRows <= visibleRows) {
            ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, y, bottom - y, false);
            return;
        }
        int trackHeight = bottom - y;
        int thumbHeight = Math.max(14, trackHeight * visibleRows / totalRows);
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = y + ((trackHeight - thumbHeight) * scroll / maxScroll);
        ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, thumbY, thumbHeight, true);
    }

    /**
     * Hit area runs from 4 pixels left to 8 pixels right of the track's x and down to the same
     * bottom renderScrollTrack uses. It reports no hit when every row fits, so no drag can start
     * then.
     */
    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2 + panelWidth - 21;
        int y = panelListTop();
        int bottom = (this.f_96544_ - panelHeight) / 2 + panelHeight - 46;
        return rows().size() > visibleRows(panelListTop(), panelListBottom())
                && mouseX >= x - 4 && mouseX <= x + 8 && mouseY >= y && mouseY <= bottom;
    }

    /**
     * Uses the same thumb size as renderScrollTrack. Example: a 134-pixel track, 10 rows and 3
     * visible give a 40-pixel thumb and a 94-pixel travel range. A cursor 67 pixels below the
     * track top gives (67 - 20) / 94 = 0.5, and 0.5 times 7 rounds to scroll 4.
     */
    private void updateScrollFromMouse(double mouseY) {
        int totalRows = rows().size();
        int visibleRows = visibleRows(panelListTop(), panelListBottom());
        int maxScroll = Math.max(0, totalRows - visibleRows);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int panelHeight = panelHeight();
        int trackTop = panelListTop();
        int trackBottom = (this.f_96544_ - panelHeight) / 2 + panelHeight - 46;
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int thumbHeight = Math.max(14, trackHeight * visibleRows / Math.max(1, totalRows));
        // Centre the thumb on the cursor and map its position onto the scroll range
        double normalized = (mouseY - trackTop - (thumbHeight / 2.0))
                / Math.max(1, trackHeight - thumbHeight);
        // Clamping covers cursors dragged above or below the track, where the normalized value
        // leaves 0..1.
        scroll = Math.max(0, Math.min(maxScroll, (int) Math.round(normalized * maxScroll)));
    }

    /**
     * Joins input names with " + ", skipping null stacks and those for which m_41619_ holds. A
     * count above 1 is appended directly as "x" plus the number, with no space.
     */
    private static String inputLabel(List<ItemStack> inputs) {
        List<String> names = new ArrayList<>();
        for (ItemStack input : inputs) {
            if (input == null || input.m_41619_()) {
                continue;
            }
            String count = input.m_41613_() > 1 ? "x" + input.m_41613_() : "";
            names.add(input.m_41786_().getString() + count);
        }
        return String.join(" + ", names);
    }

    /**
     * Header inset from y + 14 to y + 64, a rule at y + 66, and the list inset from y + 70 down to
     * 42 pixels above the panel bottom, matching the list bounds used elsewhere.
     */
    private void renderFrame(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight) {
        ParchmentTerminalTheme.drawBook(graphics, x, y, panelWidth, panelHeight);
        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 14, panelWidth - 32, 50);
        ParchmentTerminalTheme.drawRule(graphics, x + 20, y + 66, panelWidth - 40);
        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 70, panelWidth - 32, panelHeight - 112);
    }

    /**
     * Draws a centred 36-pixel inset and one translated line of muted text in it, in place of the
     * row list.
     */
    private void renderStateText(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight, String key) {
        ParchmentTerminalTheme.drawInset(graphics, x + 32, y + panelHeight / 2 - 18, panelWidth - 64, 36);
        ParchmentTerminalTheme.drawCenteredText(graphics, this.f_96547_, Component.m_237115_(key),
                x + panelWidth / 2, y + panelHeight / 2 - 4, ParchmentTerminalTheme.MUTED_INK);
    }

    /**
     * Example: a 500-pixel-wide screen gives max(460, 454) = 460; wider screens grow the panel up
     * to 600.
     */
    private int panelWidth() {
        return Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, this.f_96543_ - 46));
    }

    /**
     * Example: a 300-pixel-high screen gives max(240, 248) = 248, which leaves a 138-pixel list
     * and 3 rows.
     */
    private int panelHeight() {
        return Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, this.f_96544_ - 52));
    }

    /**
     * Same list edges that the render method computes inline; the input handlers call these
     * because they have no layout values at hand.
     */
    private int panelListTop() {
        return (this.f_96544_ - panelHeight()) / 2 + 68;
    }

    private int panelListBottom() {
        return (this.f_96544_ - panelHeight()) / 2 + panelHeight() - 42;
    }

    /**
     * Floors at one so scroll limits and loops stay sane even when the list area is shorter than a
     * row.
     */
    private static int visibleRows(int listTop, int listBottom) {
        return Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
    }

    /**
     * Keeps scroll between 0 and totalRows minus visibleRows; when everything fits, this forces it
     * to 0.
     */
    private void clampScroll(int totalRows, int visibleRows) {
        scroll = Math.max(0, Math.min(Math.max(0, totalRows - visibleRows), scroll));
    }

    /**
     * Shows I18n.m_118938_(value) when I18n.m_118936_(value) holds and otherwise shows the raw
     * string, so the building name works either way.
     */
    private static String displayName(String value) {
        if (I18n.m_118936_(value)) {
            return I18n.m_118938_(value);
        }
        return value;
    }

    /**
     * Null becomes an empty string. A longer value keeps maxChars minus one characters plus "...",
     * so with 30 a 40-character name turns into 29 characters and the dots.
     */
    private static String trim(String value, int maxChars) {
        if (value == null || value.length() <= maxChars) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    private enum RowType {
        CATEGORY,
        SUBCATEGORY,
        OUTPUT,
        CANDIDATE
    }

    /**
     * One entry in the list. Which fields carry meaning depends on type: group rows use the
     * counts, output rows use outputKey, output and recipeCount, candidate rows use only
     * candidate.
     */
    private static final class Row {
        private final RowType type;
        private final NormalRecipePolicy.Category category;
        private final NormalRecipePolicy.Subcategory subcategory;
        private final String outputKey;
        private final ItemStack output;
        private final NormalRecipeCandidate candidate;
        private final int outputCount;
        private final int recipeCount;

        private Row(RowType type, NormalRecipePolicy.Category category,
                    NormalRecipePolicy.Subcategory subcategory, String outputKey, ItemStack output,
                    NormalRecipeCandidate candidate, int outputCount, int recipeCount) {
            this.type = type;
            this.category = category;
            this.subcategory = subcategory;
            this.outputKey = outputKey;
            // A null output becomes ItemStack.f_41583_, so renderers and clicks can use row.output
            // without a null check.
            this.output = output == null ? ItemStack.f_41583_ : output;
            this.candidate = candidate;
            this.outputCount = outputCount;
            this.recipeCount = recipeCount;
        }

        private static Row category(NormalRecipePolicy.Category category, int outputCount, int recipeCount) {
            return new Row(RowType.CATEGORY, category, null, "", ItemStack.f_41583_, null, outputCount, recipeCount);
        }

        private static Row subcategory(NormalRecipePolicy.Subcategory subcategory, int outputCount, int recipeCount) {
            return new Row(RowType.SUBCATEGORY, null, subcategory, "", ItemStack.f_41583_, null, outputCount, recipeCount);
        }

        private static Row output(NormalRecipePolicy.Category category,
                                  NormalRecipePolicy.Subcategory subcategory,
                                  String outputKey, ItemStack output, int recipeCount) {
            // outputCount is 0 because an output row stands for a single output; only recipeCount
            // is drawn for it.
            return new Row(RowType.OUTPUT, category, subcategory, outputKey, output, null, 0, recipeCount);
        }

        private static Row candidate(NormalRecipeCandidate candidate) {
            return new Row(RowType.CANDIDATE, null, null, "", ItemStack.f_41583_, candidate, 0, 0);
        }
    }
}
