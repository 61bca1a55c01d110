/*
 * Shows a client-side, scrollable list of colony buildings from RemoteTerminalClient as a
 * parchment-styled panel, with a colony selector, a search box and a vanilla-equipment filter
 * toggle. Each frame, rendering rebuilds the colony list from the latest entries, settles which
 * colony is selected, narrows entries to that colony (pinned ones first) and then to the search
 * text. Mouse handling repeats the same layout arithmetic to map clicks to rows, row buttons, the
 * scrollbar or a small pin/unpin popup. The search text, scroll row and chosen colony are handed
 * back to RemoteTerminalClient when the screen is removed and read again on the next init, so a
 * reopened terminal resumes where it was left. Pins are kept as strings in AutoRecipesClientConfig
 * and decide the row order.
 */
package com.minecolonies.autorecipes.client;

import com.minecolonies.autorecipes.AutoRecipesClientConfig;
import com.minecolonies.autorecipes.network.TerminalBuildingEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * Screen state is spread across fields that are read by both rendering and input code, so the
 * layout numbers used in render and in the hit-test helpers must be changed together.
 */
public final class RemoteTerminalScreen extends Screen {
    /**
     * Vertical pitch of one list row; each row is drawn 35 pixels tall (ROW_HEIGHT - 4), which
     * leaves a 4-pixel gap before the next row.
     */
    private static final int ROW_HEIGHT = 39;
    /**
     * The panel size follows the screen size but is clamped between these bounds; see panelWidth
     * and panelHeight.
     */
    private static final int MIN_PANEL_WIDTH = 420;
    private static final int MAX_PANEL_WIDTH = 540;
    private static final int MIN_PANEL_HEIGHT = 240;
    private static final int MAX_PANEL_HEIGHT = 330;
    /**
     * Fixed size of the pin/unpin popup; openPinMenu uses it to keep the popup on screen.
     */
    private static final int PIN_MENU_WIDTH = 82;
    private static final int PIN_MENU_HEIGHT = 20;
    private EditBox searchBox;
    private Button colonySelector;
    private Button vanillaEquipmentFilter;
    /**
     * Rebuilt from the entries on every frame by refreshColonies, in first-seen order.
     */
    private List<ColonyKey> colonies = List.of();
    private ColonyKey selectedColony;
    /**
     * Index of the first visible entry in the filtered list, counted in rows rather than pixels.
     */
    private int scroll;
    private boolean draggingScroll;
    /**
     * A non-null value means the pin popup is open for this entry at pinMenuX/pinMenuY.
     */
    private TerminalBuildingEntry pinMenuEntry;
    private int pinMenuX;
    private int pinMenuY;

    public RemoteTerminalScreen() {
        super(Component.m_237115_("gui.auto_recipes.terminal.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * When the search box or the selected colony does not exist yet, the previously saved values
     * are written back unchanged, so nulls never overwrite the stored view state.
     */
    @Override
    public void m_7861_() {
        RemoteTerminalClient.TerminalViewState state = RemoteTerminalClient.terminalViewState();
        RemoteTerminalClient.rememberTerminalViewState(
                searchBox == null ? state.search() : searchBox.m_94155_(),
                scroll,
                selectedColony == null ? state.dimension() : selectedColony.dimension(),
                selectedColony == null ? state.colonyId() : selectedColony.colonyId()
        );
        RemoteTerminalClient.onTerminalScreenRemoved();
        super.m_7861_();
    }

    /**
     * Widgets are laid out around the centred panel. The colony selector starts at x+22 and is
     * panelWidth-164 wide, so it ends at x+panelWidth-142, exactly where the 120-wide filter
     * button starts.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // Half of the space left over after the panel width becomes the left offset, so equal
        // margins remain on both sides.
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;

        this.colonySelector = new ParchmentButton(
                x + 22,
                y + 65,
                panelWidth - 164,
                18,
                Component.m_237119_(),
                button -> selectNextColony()
        );
        this.m_142416_(this.colonySelector);

        this.vanillaEquipmentFilter = new ParchmentButton(
                x + panelWidth - 142,
                y + 65,
                120,
                18,
                Component.m_237119_(),
                button -> toggleVanillaEquipmentFilter()
        );
        this.m_142416_(this.vanillaEquipmentFilter);

        this.searchBox = new ParchmentEditBox(
                this.f_96547_,
                x + 22,
                y + 89,
                panelWidth - 44,
                18,
                Component.m_237115_("gui.auto_recipes.terminal.search")
        );
        this.searchBox.m_257771_(Component.m_237115_("gui.auto_recipes.terminal.search_hint"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94202_(ParchmentTerminalTheme.INK);
        this.searchBox.m_94205_(ParchmentTerminalTheme.INK);
        // Any change to the search text jumps back to the first row, because the filtered list it
        // indexes into has changed.
        this.searchBox.m_94151_(value -> this.scroll = 0);
        RemoteTerminalClient.TerminalViewState state = RemoteTerminalClient.terminalViewState();
        this.searchBox.m_94144_(state.search());
        // The saved scroll is assigned after the saved search text so that any reset from the
        // responder above cannot discard it.
        this.scroll = state.scroll();
        this.m_142416_(this.searchBox);
    }

    /**
     * Each frame first settles the colony selection, then picks exactly one body: a loading
     * message, an empty-state, colony-choice or no-match message, or the rows with their
     * scrollbar.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ParchmentTerminalTheme.drawBackdrop(graphics, this.f_96543_, this.f_96544_);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;
        // Rows are drawn from listTop+4. For example, with a panel height of 330 the span from
        // y+124 to y+282 is 158 pixels, which gives 158/39 = 4 visible rows.
        int listTop = y + 120;
        // The 48 pixels below the list hold the two footer text lines drawn at panelHeight-36 and
        // panelHeight-20.
        int listBottom = y + panelHeight - 48;

        renderFrame(graphics, x, y, panelWidth, panelHeight);
        graphics.m_280056_(this.f_96547_, this.f_96539_.getString(), x + 22, y + 25, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, Component.m_237115_("gui.auto_recipes.terminal.subtitle").getString(), x + 22, y + 43, ParchmentTerminalTheme.MUTED_INK, false);

        List<TerminalBuildingEntry> allEntries = RemoteTerminalClient.entries();
        // This call has to come before selectedEntries, because it is what sets or clears
        // selectedColony for this frame.
        refreshColonies(allEntries);

        List<TerminalBuildingEntry> colonyEntries = selectedEntries(allEntries);
        List<TerminalBuildingEntry> entries = filteredEntries();
        updateVanillaEquipmentFilterLabel();

        // Shows the number of entries matching the search next to the total for the selected
        // colony.
        graphics.m_280056_(this.f_96547_, Component.m_237110_(
                        "gui.auto_recipes.terminal.count",
                        entries.size(),
                        colonyEntries.size())
                .getString(), x + panelWidth - 118, y + 26, ParchmentTerminalTheme.ACCENT_GREEN, false);

        if (RemoteTerminalClient.isLoading()) {
            ParchmentTerminalTheme.drawCenteredText(graphics, this.f_96547_, RemoteTerminalClient.loadingMessage(), x + panelWidth / 2, y + panelHeight / 2 - 4, ParchmentTerminalTheme.MUTED_INK);
        } else if (allEntries.isEmpty()) {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.terminal.empty");
        } else if (requiresColonySelection()) {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.terminal.select_colony_prompt");
        } else if (entries.isEmpty()) {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.terminal.no_search_results");
        } else {
            int visibleRows = visibleRows(listTop + 4, listBottom);
            // The list can shrink between frames, through a refresh or a new search, so the scroll
            // is pulled back into range before the rows are indexed.
            clampScroll(entries.size(), visibleRows);
            renderRows(graphics, entries, x + 18, listTop + 4, panelWidth - 43, listBottom, mouseX, mouseY);
            renderScrollTrack(graphics, entries.size(), visibleRows, x + panelWidth - 18, listTop + 4, listBottom - 4);
        }

        graphics.m_280056_(this.f_96547_, Component.m_237115_("gui.auto_recipes.terminal.controls").getString(), x + 20, y + panelHeight - 36, ParchmentTerminalTheme.MUTED_INK, false);
        // A fixed footer line that is drawn directly rather than looked up through a translation
        // key.
        graphics.m_280056_(this.f_96547_, "按需计算模式：关闭终端后不进行配方扫描", x + 20, y + panelHeight - 20, ParchmentTerminalTheme.ACCENT_GREEN, false);

        // Widgets are drawn after the panel, and the pin popup is drawn last so that it sits on
        // top of both.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderPinMenu(graphics, mouseX, mouseY);
    }

    /**
     * An open pin popup is handled first. A left click on it toggles the pin and resets the
     * scroll, because pinning reorders the list. A left click anywhere else only closes it and
     * then carries on as a normal click. Every right click is consumed. A left click tries the
     * scrollbar, then the row buttons in the order requests, normal, custom, and only then the row
     * itself.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && pinMenuEntry != null) {
            if (isPinMenuHit(mouseX, mouseY)) {
                togglePinned(pinMenuEntry);
                scroll = 0;
                pinMenuEntry = null;
                return true;
            }
            pinMenuEntry = null;
        }

        if (button == 1) {
            RowHit hit = rowHit(mouseX, mouseY);
            if (hit != null && hit.entry != null) {
                openPinMenu(hit.entry, mouseX, mouseY);
                return true;
            }
            pinMenuEntry = null;
            // A right click outside any row still counts as handled, so it never reaches the
            // widgets.
            return true;
        }

        if (button == 0) {
            if (isOnScrollbar(mouseX, mouseY)) {
                draggingScroll = true;
                updateScrollFromMouse(mouseY);
                return true;
            }

            RowHit hit = rowHit(mouseX, mouseY);
            if (hit != null && hit.entry != null) {
                if (hit.requestsButton) {
                    RemoteTerminalClient.openRecipeDetails(hit.entry);
                    return true;
                }
                if (hit.normalButton) {
                    RemoteTerminalClient.openNormalRecipes(hit.entry);
                    return true;
                }
                if (hit.customButton) {
                    RemoteTerminalClient.openCustomTeaching(hit.entry);
                    return true;
                }
                RemoteTerminalClient.openEntry(hit.entry);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Releasing the left button ends a scrollbar drag that was started in the press handler.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScroll) {
            draggingScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScroll) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Each wheel event moves the list by exactly one row in the direction of delta's sign. For
     * example, with 10 entries and 4 visible rows, scroll stays within 0..6.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int visibleRows = visibleRows(panelListTop(), panelListBottom());
        int maxScroll = Math.max(0, filteredEntries().size() - visibleRows);
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }

    /**
     * Escape first closes an open pin popup, and only a second Escape reaches the base screen. The
     * search box gets every other key first, and R refreshes the terminal only when the box
     * neither handles the key nor reports m_94204_ true.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && pinMenuEntry != null) {
            pinMenuEntry = null;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        if (this.searchBox != null && (this.searchBox.m_7933_(keyCode, scanCode, modifiers) || this.searchBox.m_94204_())) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_R) {
            RemoteTerminalClient.refreshTerminal();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the search box before anything else.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.searchBox != null && this.searchBox.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Draws up to `visible` rows starting at `scroll`. Duplicate numbering is counted over the
     * colony's entries without the search applied, so a building keeps the same "(n)" suffix
     * whether or not a search is active.
     */
    private void renderRows(GuiGraphics graphics, List<TerminalBuildingEntry> entries, int x, int y, int rowWidth, int listBottom, int mouseX, int mouseY) {
        int visible = visibleRows(y, listBottom);
        List<TerminalBuildingEntry> colonyEntries = selectedEntries(RemoteTerminalClient.entries());
        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            if (index >= entries.size()) {
                break;
            }

            TerminalBuildingEntry entry = entries.get(index);
            int rowY = y + row * ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX <= x + rowWidth && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 4;

            graphics.m_280509_(x, rowY, x + rowWidth, rowY + ROW_HEIGHT - 4, hovered ? 0xFFE8DAB7 : 0xD9F5EBD3);
            graphics.m_280509_(x + 1, rowY + 1, x + rowWidth - 1, rowY + ROW_HEIGHT - 5, hovered ? 0x80FFF8DF : 0x66FFFDF2);
            // The left stripe shows state in priority order: pinned first, then hovered, then the
            // default accent.
            graphics.m_280509_(x, rowY, x + 4, rowY + ROW_HEIGHT - 4, isPinned(entry) ? 0xFF9B6A29 : (hovered ? 0xFF866238 : ParchmentTerminalTheme.ACCENT_GREEN));
            // The small box at rowWidth-20..rowWidth-6 is where the ">" marker drawn at the end of
            // the row sits.
            graphics.m_280509_(x + rowWidth - 20, rowY + 10, x + rowWidth - 6, rowY + 26, hovered ? 0x667B5F34 : 0x335A4A37);

            String name = displayName(entry.buildingName());
            // The suffix is added only when the colony has more than one building with the same
            // raw name; the number comes from the entry's duplicateIndex.
            String numberedName = duplicateCount(colonyEntries, entry) > 1
                    ? name + " (" + entry.duplicateIndex() + ")"
                    : name;

            graphics.m_280056_(this.f_96547_, trim(numberedName, 20), x + 10, rowY + 6, ParchmentTerminalTheme.INK, false);
            String details = Component.m_237110_(
                            "gui.auto_recipes.terminal.row_details",
                            entry.colonyName(),
                            entry.buildingLevel(),
                            entry.buildingPos().m_123341_(),
                            entry.buildingPos().m_123342_(),
                            entry.buildingPos().m_123343_())
                    .getString();
            graphics.m_280056_(this.f_96547_, trim(details, 36), x + 10, rowY + 22, ParchmentTerminalTheme.MUTED_INK, false);

            // Buttons are drawn only when the entry has something to show for them. Their x
            // offsets from the row's right edge are 250, 178 and 98, with widths 66, 74 and 78.
            // That leaves 6-pixel gaps between them, and the last one ends at rowWidth-20, where
            // the arrow box begins.
            int buttonY = rowY + 7;
            if (entry.hasRecipeModule()) {
                drawActionButton(graphics, requestsButtonX(x, rowWidth), buttonY, 66, Component.m_237115_("gui.auto_recipes.terminal.requests_button").getString(), mouseX, mouseY);
            }
            if (entry.normalRecipeRequestCount() > 0) {
                drawActionButton(graphics, normalButtonX(x, rowWidth), buttonY, 74, Component.m_237115_("gui.auto_recipes.terminal.normal_button").getString(), mouseX, mouseY);
            }
            if (entry.customRecipeRequestCount() > 0) {
                drawActionButton(graphics, customButtonX(x, rowWidth), buttonY, 78, Component.m_237115_("gui.auto_recipes.terminal.custom_button").getString(), mouseX, mouseY);
            }

            graphics.m_280056_(this.f_96547_, ">", x + rowWidth - 16, rowY + 14, hovered ? ParchmentTerminalTheme.ACCENT_GREEN : ParchmentTerminalTheme.FADED_INK, false);
        }
    }

    /**
     * Repeats the row geometry used by render (left edge x+18, top y+124, width panelWidth-43,
     * bottom at panelHeight-48), so any layout change must be made in both places. Integer
     * division picks the row: a pointer 80 pixels below the list top falls in row 80/39 = 2. A
     * pointer below the last full row is rejected by the visibleRows check.
     */
    private RowHit rowHit(double mouseX, double mouseY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2 + 18;
        int y = (this.f_96544_ - panelHeight) / 2 + 124;
        int rowWidth = panelWidth - 43;
        int listBottom = (this.f_96544_ - panelHeight) / 2 + panelHeight - 48;
        if (mouseX < x || mouseX > x + rowWidth || mouseY < y || mouseY > listBottom) {
            return null;
        }

        int row = ((int) mouseY - y) / ROW_HEIGHT;
        int index = scroll + row;
        List<TerminalBuildingEntry> entries = filteredEntries();
        if (index < 0 || index >= entries.size() || row >= visibleRows(y, listBottom)) {
            return null;
        }

        TerminalBuildingEntry entry = entries.get(index);
        int rowY = y + row * ROW_HEIGHT;
        int buttonY = rowY + 7;
        // Each button flag also needs the same condition that makes render draw that button, so an
        // undrawn button is never hit. The three ranges do not overlap, so at most one flag is
        // true.
        boolean requests = entry.hasRecipeModule() && mouseX >= requestsButtonX(x, rowWidth) && mouseX <= requestsButtonX(x, rowWidth) + 66
                && mouseY >= buttonY && mouseY <= buttonY + 19;
        boolean normal = entry.normalRecipeRequestCount() > 0 && mouseX >= normalButtonX(x, rowWidth) && mouseX <= normalButtonX(x, rowWidth) + 74
                && mouseY >= buttonY && mouseY <= buttonY + 19;
        boolean custom = entry.customRecipeRequestCount() > 0 && mouseX >= customButtonX(x, rowWidth) && mouseX <= customButtonX(x, rowWidth) + 78
                && mouseY >= buttonY && mouseY <= buttonY + 19;
        return new RowHit(entry, requests, normal, custom);
    }

    /**
     * Matches the list top used for rows in the render method (y+120+4), which also measures
     * visible rows from there.
     */
    private int panelListTop() {
        int panelHeight = panelHeight();
        return (this.f_96544_ - panelHeight) / 2 + 124;
    }

    /**
     * Gives the same bottom as listBottom in render.
     */
    private int panelListBottom() {
        int panelHeight = panelHeight();
        return (this.f_96544_ - panelHeight) / 2 + panelHeight - 48;
    }

    /**
     * The large inset starts at y+112 and is panelHeight-160 tall, so it ends at y+panelHeight-48,
     * the same bottom the rows use.
     */
    private void renderFrame(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight) {
        ParchmentTerminalTheme.drawBook(graphics, x, y, panelWidth, panelHeight);

        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 17, panelWidth - 32, 37);
        ParchmentTerminalTheme.drawRule(graphics, x + 20, y + 58, panelWidth - 40);

        ParchmentTerminalTheme.drawInset(graphics, x + 20, y + 86, panelWidth - 40, 24);
        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 112, panelWidth - 32, panelHeight - 160);
    }

    /**
     * The message box is 36 pixels tall and centred vertically, and the text is drawn 4 pixels
     * above the centre line.
     */
    private void renderStateText(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight, String key) {
        ParchmentTerminalTheme.drawInset(graphics, x + 32, y + panelHeight / 2 - 18, panelWidth - 64, 36);
        ParchmentTerminalTheme.drawCenteredText(graphics, this.f_96547_, Component.m_237115_(key), x + panelWidth / 2, y + panelHeight / 2 - 4, ParchmentTerminalTheme.MUTED_INK);
    }

    /**
     * When every row fits, a full-length inactive thumb is drawn. Otherwise the thumb height is
     * proportional to the visible share, with a minimum of 14 pixels. For example, a 150-pixel
     * track with 4 of 12 rows visible gives a 50-pixel thumb; with maxScroll 8 and scroll 4 its
     * top sits at y + 100*4/8 = y+50.
     */
    private void renderScrollTrack(GuiGraphics graphics, int totalRows, int visibleRows, int x, int y, int bottom) {
        if (totalRows <= visibleRows) {
            ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, y, bottom - y, false);
            return;
        }

        int trackHeight = bottom - y;
        int thumbHeight = Math.max(14, trackHeight * visibleRows / totalRows);
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = y + (trackHeight - thumbHeight) * scroll / maxScroll;
        ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, thumbY, thumbHeight, true);
    }

    /**
     * The scrollbar only reacts while the list overflows. The hit strip runs from 25 to 13 pixels
     * inside the panel's right edge, which is wider than the drawn track.
     */
    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.f_96543_ - panelWidth) / 2 + panelWidth - 21;
        int y = panelListTop() + 4;
        int bottom = (this.f_96544_ - panelHeight) / 2 + panelHeight - 52;
        return filteredEntries().size() > visibleRows(panelListTop(), panelListBottom())
                && mouseX >= x - 4
                && mouseX <= x + 8
                && mouseY >= y
                && mouseY <= bottom;
    }

    /**
     * Places the pointer at the centre of the thumb and converts its position along the remaining
     * track into a row index. For example, with maxScroll 8 and a pointer halfway along the usable
     * track, normalized is 0.5 and scroll becomes 4. Values past either end are clamped to
     * 0..maxScroll.
     */
    private void updateScrollFromMouse(double mouseY) {
        int totalRows = filteredEntries().size();
        int visibleRows = visibleRows(panelListTop(), panelListBottom());
        int maxScroll = Math.max(0, totalRows - visibleRows);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }

        int panelHeight = panelHeight();
        int trackTop = panelListTop() + 4;
        int trackBottom = (this.f_96544_ - panelHeight) / 2 + panelHeight - 52;
        int trackHeight = Math.max(1, trackBottom - trackTop);
        // This thumb height must match the one in renderScrollTrack, or dragging would drift away
        // from where the thumb is drawn.
        int thumbHeight = Math.max(14, trackHeight * visibleRows / Math.max(1, totalRows));
        double normalized = (mouseY - trackTop - thumbHeight / 2.0) / Math.max(1.0, trackHeight - thumbHeight);
        scroll = Math.max(0, Math.min(maxScroll, (int) Math.round(normalized * maxScroll)));
    }

    /**
     * The 19-pixel button height here matches the hit boxes in rowHit.
     */
    private void drawActionButton(GuiGraphics graphics, int x, int y, int w, String text, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 19;
        ParchmentTerminalTheme.drawButton(graphics, this.f_96547_, x, y, w, 19, text, hovered, true);
    }

    private static int normalButtonX(int rowX, int rowWidth) {
        return rowX + rowWidth - 178;
    }

    private static int customButtonX(int rowX, int rowWidth) {
        return rowX + rowWidth - 98;
    }

    private static int requestsButtonX(int rowX, int rowWidth) {
        return rowX + rowWidth - 250;
    }

    /**
     * The label is updated at once so that the button text reflects the new value before the
     * refresh finishes.
     */
    private void toggleVanillaEquipmentFilter() {
        AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.set(!AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.get());
        updateVanillaEquipmentFilterLabel();
        RemoteTerminalClient.refreshTerminal();
    }

    /**
     * Render calls this every frame, so the null check covers any call made before init has
     * created the button.
     */
    private void updateVanillaEquipmentFilterLabel() {
        if (vanillaEquipmentFilter == null) {
            return;
        }
        String key = AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.get()
                ? "gui.auto_recipes.normal.vanilla_filter_on"
                : "gui.auto_recipes.normal.vanilla_filter_off";
        vanillaEquipmentFilter.m_93666_(Component.m_237115_(key));
    }

    /**
     * Width is the screen extent minus 46, clamped to 420..540. For example, 900 gives 540, 500
     * gives 454, and 300 still gives 420, so very small screens overflow.
     */
    private int panelWidth() {
        return Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, this.f_96543_ - 46));
    }

    private int panelHeight() {
        return Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, this.f_96544_ - 52));
    }

    /**
     * Never returns less than 1, so even a list area shorter than one row shows one entry and
     * gives a non-zero divisor.
     */
    private static int visibleRows(int listTop, int listBottom) {
        return Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
    }

    private void clampScroll(int totalRows, int visibleRows) {
        scroll = Math.max(0, Math.min(Math.max(0, totalRows - visibleRows), scroll));
    }

    /**
     * Starts from the selected colony's entries in pin order. A blank query returns them
     * unchanged. Otherwise an entry is kept if PinyinSearch matches the query against its
     * translated name, its numbered name, its raw building name or its colony name. The order of
     * the kept entries is preserved.
     */
    private List<TerminalBuildingEntry> filteredEntries() {
        List<TerminalBuildingEntry> entries = selectedEntries(RemoteTerminalClient.entries());
        if (this.searchBox == null) {
            return entries;
        }
        if (!this.searchBox.m_94155_().isBlank()) {
            String query = this.searchBox.m_94155_();
            List<TerminalBuildingEntry> filtered = new ArrayList<>();
            for (TerminalBuildingEntry entry : entries) {
                String name = displayName(entry.buildingName());
                String numberedName = duplicateCount(entries, entry) > 1
                        ? name + " (" + entry.duplicateIndex() + ")"
                        : name;
                if (PinyinSearch.matches(name, query)
                        || PinyinSearch.matches(numberedName, query)
                        || PinyinSearch.matches(entry.buildingName(), query)
                        || PinyinSearch.matches(entry.colonyName(), query)) {
                    filtered.add(entry);
                }
            }
            return filtered;
        }
        return entries;
    }

    /**
     * Building names that exist as translation keys are shown translated; any other name is shown
     * as it is.
     */
    private static String displayName(String value) {
        if (I18n.m_118936_(value)) {
            return I18n.m_118938_(value);
        }
        return value;
    }

    /**
     * Counts entries that share the target's colony id and raw building name, including the target
     * itself, so 1 means the name is unique.
     */
    private static int duplicateCount(List<TerminalBuildingEntry> entries, TerminalBuildingEntry target) {
        int count = 0;
        for (TerminalBuildingEntry entry : entries) {
            if (entry.colonyId() == target.colonyId() && entry.buildingName().equals(target.buildingName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Longer values keep maxChars-1 characters followed by "...", so the result is maxChars+2
     * long. For example, trimming 26 letters to 20 gives 19 letters plus the dots, 22 characters
     * in all. Null becomes an empty string.
     */
    private static String trim(String value, int maxChars) {
        if (value == null || value.length() <= maxChars) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    /**
     * The map key is the whole record, so entries of one colony with a different name or owner
     * flag would become separate choices. Selection rules apply in order: a single colony is
     * always selected; with no selection, the colony saved in the view state is restored; a
     * selected colony that has disappeared is dropped. If nothing is selected after that, the
     * first colony owned by the player is used.
     */
    private void refreshColonies(List<TerminalBuildingEntry> entries) {
        Map<ColonyKey, ColonyKey> discovered = new LinkedHashMap<>();
        for (TerminalBuildingEntry entry : entries) {
            ColonyKey key = new ColonyKey(entry.dimension(), entry.colonyId(), entry.colonyName(), entry.ownedByPlayer());
            discovered.putIfAbsent(key, key);
        }

        colonies = List.copyOf(discovered.values());
        if (colonies.size() == 1) {
            selectedColony = colonies.get(0);
        } else if (selectedColony == null) {
            RemoteTerminalClient.TerminalViewState state = RemoteTerminalClient.terminalViewState();
            colonies.stream()
                    .filter(colony -> colony.colonyId() == state.colonyId() && colony.dimension().equals(state.dimension()))
                    .findFirst()
                    .ifPresent(colony -> selectedColony = colony);
        } else if (selectedColony != null && colonies.stream().noneMatch(selectedColony::sameColony)) {
            selectedColony = null;
        }

        if (selectedColony == null) {
            colonies.stream()
                    .filter(ColonyKey::ownedByPlayer)
                    .findFirst()
                    .ifPresent(colony -> selectedColony = colony);
        }

        if (colonySelector != null) {
            // Cycling through colonies only makes sense when there is more than one, so the
            // selector is disabled otherwise.
            colonySelector.f_93623_ = colonies.size() > 1;
            colonySelector.m_93666_(Component.m_237110_(
                    selectedColony == null ? "gui.auto_recipes.terminal.select_colony" : "gui.auto_recipes.terminal.colony_selector",
                    selectedColony == null ? "" : selectedColony.displayName()));
        }
    }

    /**
     * Moves to the colony after the selected one and wraps around at the end. When nothing is
     * selected, current stays -1, so the first colony is chosen.
     */
    private void selectNextColony() {
        if (colonies.isEmpty()) {
            return;
        }

        int current = -1;
        for (int index = 0; index < colonies.size(); index++) {
            if (selectedColony != null && colonies.get(index).sameColony(selectedColony)) {
                current = index;
                break;
            }
        }

        selectedColony = colonies.get((current + 1) % colonies.size());
        scroll = 0;
    }

    /**
     * Only with several colonies can selectedColony still be null after refreshColonies, because a
     * single colony is always selected.
     */
    private boolean requiresColonySelection() {
        return colonies.size() > 1 && selectedColony == null;
    }

    /**
     * An empty list comes back when no colony is selected, which also makes filteredEntries and
     * every hit test return nothing.
     */
    private List<TerminalBuildingEntry> selectedEntries(List<TerminalBuildingEntry> entries) {
        if (selectedColony == null) {
            return List.of();
        }

        List<TerminalBuildingEntry> selected = new ArrayList<>();
        for (TerminalBuildingEntry entry : entries) {
            if (selectedColony.matches(entry)) {
                selected.add(entry);
            }
        }
        return orderedByPins(selected);
    }

    // Pinned entries come first in pin order; the stable sort keeps the rest in their original order.
    private List<TerminalBuildingEntry> orderedByPins(List<TerminalBuildingEntry> entries) {
        Map<String, Integer> pinOrder = new HashMap<>();
        int order = 0;
        for (String key : AutoRecipesClientConfig.pinnedBuildingKeys()) {
            // A key that appears twice keeps its first position; unpinned entries sort as
            // Integer.MAX_VALUE and so end up last.
            pinOrder.putIfAbsent(key, order++);
        }

        List<TerminalBuildingEntry> ordered = new ArrayList<>(entries);
        ordered.sort((first, second) -> {
            int firstOrder = pinOrder.getOrDefault(pinKey(first), Integer.MAX_VALUE);
            int secondOrder = pinOrder.getOrDefault(pinKey(second), Integer.MAX_VALUE);
            return Integer.compare(firstOrder, secondOrder);
        });
        return ordered;
    }

    /**
     * Clamps the popup so it stays at least 8 pixels inside the screen. For example, a right click
     * 20 pixels from the right edge moves the popup left so that its 82-pixel width still fits.
     */
    private void openPinMenu(TerminalBuildingEntry entry, double mouseX, double mouseY) {
        pinMenuEntry = entry;
        pinMenuX = Math.max(8, Math.min((int) mouseX, this.f_96543_ - PIN_MENU_WIDTH - 8));
        pinMenuY = Math.max(8, Math.min((int) mouseY, this.f_96544_ - PIN_MENU_HEIGHT - 8));
    }

    private void renderPinMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (pinMenuEntry == null) {
            return;
        }

        String key = isPinned(pinMenuEntry) ? "gui.auto_recipes.terminal.unpin" : "gui.auto_recipes.terminal.pin";
        ParchmentTerminalTheme.drawButton(graphics, this.f_96547_, pinMenuX, pinMenuY, PIN_MENU_WIDTH, PIN_MENU_HEIGHT, Component.m_237115_(key).getString(), isPinMenuHit(mouseX, mouseY), true);
    }

    /**
     * Edges are inclusive, matching the other hit tests in this class.
     */
    private boolean isPinMenuHit(double mouseX, double mouseY) {
        return mouseX >= pinMenuX
                && mouseX <= pinMenuX + PIN_MENU_WIDTH
                && mouseY >= pinMenuY
                && mouseY <= pinMenuY + PIN_MENU_HEIGHT;
    }

    private static boolean isPinned(TerminalBuildingEntry entry) {
        return AutoRecipesClientConfig.pinnedBuildingKeys().contains(pinKey(entry));
    }

    /**
     * The key is built from the dimension, the colony id and the value m_121878_ returns for the
     * building position, joined with "|". It does not depend on the building name, so a pin stays
     * attached to the same place.
     */
    private static String pinKey(TerminalBuildingEntry entry) {
        return entry.dimension() + "|" + entry.colonyId() + "|" + entry.buildingPos().m_121878_();
    }

    /**
     * An unpinned entry is appended to the end, so the newest pin sorts after the older ones. The
     * whole list is then written back through setPinnedBuildingKeys.
     */
    private static void togglePinned(TerminalBuildingEntry entry) {
        List<String> pins = new ArrayList<>(AutoRecipesClientConfig.pinnedBuildingKeys());
        String key = pinKey(entry);
        if (!pins.remove(key)) {
            pins.add(key);
        }
        AutoRecipesClientConfig.setPinnedBuildingKeys(pins);
    }

    /**
     * Result of rowHit: the entry under the pointer, plus which of its action buttons, if any, was
     * hit.
     */
    private record RowHit(TerminalBuildingEntry entry, boolean requestsButton, boolean normalButton, boolean customButton) {
    }

    /**
     * Record equality covers all four fields, while matches and sameColony compare only the id and
     * the dimension, so a colony is recognised even if its name or owner flag changes.
     */
    private record ColonyKey(ResourceLocation dimension, int colonyId, String colonyName, boolean ownedByPlayer) {
        private boolean matches(TerminalBuildingEntry entry) {
            return colonyId == entry.colonyId() && dimension.equals(entry.dimension());
        }

        private boolean sameColony(ColonyKey other) {
            return colonyId == other.colonyId() && dimension.equals(other.dimension());
        }

        /**
         * Produces "name #id" wrapped in an owned-colony or managed-colony translation. A null or
         * blank name is replaced by the unnamed-colony text before the number is added.
         */
        private String displayName() {
            String name = colonyName == null || colonyName.isBlank()
                    ? Component.m_237110_("gui.auto_recipes.terminal.unnamed_colony", colonyId).getString()
                    : colonyName;
            String numberedName = name + " #" + colonyId;
            return Component.m_237110_(
                    ownedByPlayer ? "gui.auto_recipes.terminal.owner_colony" : "gui.auto_recipes.terminal.managed_colony",
                    numberedName).getString();
        }
    }
}
