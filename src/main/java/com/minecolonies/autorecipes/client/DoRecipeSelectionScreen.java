/*
 * Shows a list of recipe candidates for one colony building, lets the player tick any number of
 * them, and sends the ticked ids to the server to be learned. Candidates arrive through
 * receiveCandidates, which accepts only data for the building held in entry; until then a loading
 * notice is drawn. Drawing and every click handler rebuild the same row list from candidates and
 * collapsedOutputs through rows(), so hit-testing matches what is drawn only while both use the
 * same layout offsets. The scroll field is shared by the wheel, the scrollbar drag and the row
 * lookups, and it is clamped whenever the row count can shrink. Escape and a successful confirm
 * both hand control back to the terminal view.
 */
package com.minecolonies.autorecipes.client;

import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.autorecipes.network.DismissTerminalRequestMessage;
import com.minecolonies.autorecipes.network.DoRecipeCandidate;
import com.minecolonies.autorecipes.network.DoRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.LearnDoRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.TerminalBuildingEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class DoRecipeSelectionScreen extends Screen
{
    /**
     * Each list slot, header or candidate, takes this many pixels for hit-testing and scrolling,
     * even though a header paints only HEADER_HEIGHT of it.
     */
    private static final int ROW_HEIGHT = 42;
    /**
     * Also used, plus 42, to form the 66-pixel list offset in panelListTop.
     */
    private static final int HEADER_HEIGHT = 24;
    /**
     * panelWidth and panelHeight clamp the screen size minus a margin into these ranges.
     */
    private static final int MIN_PANEL_WIDTH = 450;
    private static final int MAX_PANEL_WIDTH = 590;
    private static final int MIN_PANEL_HEIGHT = 230;
    private static final int MAX_PANEL_HEIGHT = 330;

    private final TerminalBuildingEntry entry;
    /**
     * Ids of ticked candidates; this is what confirmSelection sends.
     */
    private final Set<UUID> selected = new HashSet<>();
    /**
     * stackSignature keys of output groups whose collapse button is toggled on.
     */
    private final Set<String> collapsedOutputs = new HashSet<>();
    private List<DoRecipeCandidate> candidates = List.of();
    /**
     * True until the first candidates message for this building arrives.
     */
    private boolean loading = true;
    /**
     * Index of the first row shown; kept between 0 and total rows minus visible rows.
     */
    private int scroll;
    /**
     * Set when a left press lands on the scrollbar and cleared on left release; while it is set,
     * drags move the scroll position.
     */
    private boolean draggingScroll;

    public DoRecipeSelectionScreen(final TerminalBuildingEntry entry)
    {
        super(Component.m_237115_("gui.auto_recipes.do.title"));
        this.entry = entry;
    }

    /**
     * Replaces the list with a copy of the message contents and jumps back to the top; a message
     * for a different colony id or building position is dropped, so it never fills this screen.
     */
    public void receiveCandidates(final DoRecipeCandidatesMessage message)
    {
        if (message.colonyId() != entry.colonyId() || !message.buildingPos().equals(entry.buildingPos()))
        {
            return;
        }
        candidates = new ArrayList<>(message.candidates());
        loading = false;
        scroll = 0;
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        ParchmentTerminalTheme.drawBackdrop(graphics, f_96543_, f_96544_);
        // Example: an 800x300 screen gives width min(590, max(450, 754)) = 590 and height min(330,
        // max(230, 248)) = 248; the list then runs from y+66 to y+206, which fits 140 / 42 = 3
        // rows.
        final int panelWidth = panelWidth();
        final int panelHeight = panelHeight();
        final int x = (f_96543_ - panelWidth) / 2;
        final int y = (f_96544_ - panelHeight) / 2;
        final int listTop = y + 66;
        final int listBottom = y + panelHeight - 42;

        renderFrame(graphics, x, y, panelWidth, panelHeight);
        graphics.m_280056_(f_96547_, f_96539_.getString(), x + 20, y + 21, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(f_96547_, trim(displayName(entry.buildingName()), 30), x + 20, y + 38, ParchmentTerminalTheme.MUTED_INK, false);

        if (loading)
        {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.do.loading");
        }
        else if (candidates.isEmpty())
        {
            renderStateText(graphics, x, y, panelWidth, panelHeight, "gui.auto_recipes.do.empty");
        }
        else
        {
            // Scroll is clamped before drawing because the row count can shrink between frames,
            // for example after a dismiss.
            final List<Row> rows = rows();
            clampScroll(rows.size(), visibleRows(listTop, listBottom));
            renderRows(graphics, rows, x + 18, listTop, panelWidth - 36, listBottom, mouseX, mouseY);
            // The track bottom of listBottom - 4 is the same y that isOnScrollbar and
            // updateScrollFromMouse use as the track bottom.
            renderScrollTrack(graphics, rows.size(), visibleRows(listTop, listBottom), x + panelWidth - 18, listTop, listBottom - 4);
        }

        drawConfirmButton(graphics, x + panelWidth - 130, y + panelHeight - 28, mouseX, mouseY);
        graphics.m_280056_(f_96547_, Component.m_237115_("gui.auto_recipes.do.controls").getString(), x + 20, y + panelHeight - 23, ParchmentTerminalTheme.MUTED_INK, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button)
    {
        // Only the left button is handled here; other buttons go to the base class.
        if (button != 0)
        {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Clicks are tested in order: scrollbar, confirm button, header collapse button, header
        // dismiss button, then candidate rows; anything else falls through to the base class.
        if (isOnScrollbar(mouseX, mouseY))
        {
            draggingScroll = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        final int panelWidth = panelWidth();
        final int panelHeight = panelHeight();
        final int x = (f_96543_ - panelWidth) / 2;
        final int y = (f_96544_ - panelHeight) / 2;
        // This is the same 110x18 area that drawConfirmButton paints; the click is consumed even
        // when confirmSelection does nothing because nothing is ticked.
        if (mouseX >= x + panelWidth - 130 && mouseX <= x + panelWidth - 20 && mouseY >= y + panelHeight - 30 && mouseY <= y + panelHeight - 12)
        {
            confirmSelection();
            return true;
        }
        final Row collapsed = headerButtonAt(mouseX, mouseY, true);
        if (collapsed != null && collapsed.output != null && !collapsed.output.m_41619_())
        {
            final String key = RemoteTeachingService.stackSignature(collapsed.output);
            // Set.add returns false when the key is already present, so a second click expands the
            // group again.
            if (!collapsedOutputs.add(key))
            {
                collapsedOutputs.remove(key);
            }
            // Collapsing removes rows, so scroll may now point past the end.
            clampScroll(rows().size(), visibleRows(panelListTop(), panelListBottom()));
            return true;
        }
        final Row dismissed = headerButtonAt(mouseX, mouseY, false);
        if (dismissed != null && dismissed.output != null && !dismissed.output.m_41619_())
        {
            dismissOutput(dismissed.output);
            return true;
        }
        final DoRecipeCandidate candidate = candidateAt(mouseX, mouseY);
        if (candidate != null)
        {
            // Same add-or-remove toggle, keyed by candidate id.
            if (!selected.add(candidate.id()))
            {
                selected.remove(candidate.id());
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button)
    {
        // Only ends a drag that started on the scrollbar; other releases go to the base class.
        if (button == 0 && draggingScroll)
        {
            draggingScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY)
    {
        if (button == 0 && draggingScroll)
        {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta)
    {
        final int visibleRows = visibleRows(panelListTop(), panelListBottom());
        final int maxScroll = Math.max(0, rows().size() - visibleRows);
        // The wheel moves exactly one row per event whatever the size of delta: a positive delta
        // scrolls up, a negative one down, clamped to 0 through rows minus visible rows.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers)
    {
        // Escape returns to the terminal instead of closing the screen
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)
        {
            RemoteTerminalClient.returnToTerminal(entry);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    /**
     * Does nothing with no ticks; otherwise it sends a copy of the ticked ids to the server and
     * returns to the terminal without waiting for a reply.
     */
    private void confirmSelection()
    {
        if (selected.isEmpty())
        {
            return;
        }
        AutoRecipeNetwork.sendToServer(new LearnDoRecipeCandidatesMessage(new ArrayList<>(selected)));
        RemoteTerminalClient.returnToTerminal(entry);
    }

    /**
     * Draws at most visibleRows rows starting at scroll and stops early at the end of the list.
     * Header rows paint a 24-pixel band with the output stack, its name cut to 25 characters, and
     * the collapse and dismiss buttons. Candidate rows paint a checkbox, inputs, an arrow, outputs
     * and a summary line.
     */
    private void renderRows(
        final GuiGraphics graphics,
        final List<Row> rows,
        final int x,
        final int y,
        final int rowWidth,
        final int listBottom,
        final int mouseX,
        final int mouseY)
    {
        final int visible = visibleRows(y, listBottom);
        for (int row = 0; row < visible; row++)
        {
            final int index = scroll + row;
            if (index >= rows.size())
            {
                return;
            }
            final Row rendered = rows.get(index);
            final int rowY = y + row * ROW_HEIGHT;
            if (rendered.header)
            {
                graphics.m_280509_(x, rowY, x + rowWidth, rowY + HEADER_HEIGHT, -588654156);
                graphics.m_280480_(rendered.output, x + 8, rowY + 3);
                graphics.m_280056_(f_96547_, trim(rendered.output.m_41786_().getString(), 25), x + 30, rowY + 7, ParchmentTerminalTheme.INK, false);
                drawCollapseButton(graphics, x + rowWidth - 114, rowY + 4, rendered.collapsed, mouseX, mouseY);
                drawDismissButton(graphics, x + rowWidth - 58, rowY + 4, mouseX, mouseY);
                continue;
            }
            final DoRecipeCandidate candidate = rendered.candidate;
            // The hover area and the row fill start 22 pixels in, so candidates appear indented
            // under their header.
            final boolean hovered = mouseX >= x + 22 && mouseX <= x + rowWidth && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 2;
            final boolean checked = selected.contains(candidate.id());
            graphics.m_280509_(x + 22, rowY, x + rowWidth, rowY + ROW_HEIGHT - 3, hovered ? -991050 : -805637407);
            graphics.m_280509_(x + 29, rowY + 6, x + 39, rowY + 16, ParchmentTerminalTheme.INK);
            graphics.m_280509_(x + 30, rowY + 7, x + 38, rowY + 15, checked ? -8408459 : -1517651);
            graphics.m_280056_(f_96547_, checked ? "x" : "", x + 31, rowY + 5, -15719404, false);

            // With five inputs the arrow sits at x+139 and outputs start at x+159, each 18 pixels
            // apart.
            int itemX = x + 47;
            // Only the first 5 inputs are drawn.
            for (int i = 0; i < Math.min(5, candidate.inputs().size()); i++)
            {
                graphics.m_280480_(candidate.inputs().get(i), itemX, rowY + 3);
                graphics.m_280370_(f_96547_, candidate.inputs().get(i), itemX, rowY + 3);
                itemX += 18;
            }
            graphics.m_280056_(f_96547_, "=>", itemX + 2, rowY + 8, ParchmentTerminalTheme.MUTED_INK, false);
            itemX += 22;
            for (int i = 0; i < Math.min(8, candidate.outputs().size()); i++)
            {
                graphics.m_280480_(candidate.outputs().get(i), itemX, rowY + 3);
                itemX += 18;
            }
            // More than 8 outputs get a trailing ellipsis after the eighth.
            if (candidate.outputs().size() > 8)
            {
                graphics.m_280056_(f_96547_, "...", itemX + 2, rowY + 8, ParchmentTerminalTheme.MUTED_INK, false);
            }
            // The count covers all outputs, not just the drawn ones; it is followed by up to five
            // names, and the whole line is cut to 62 characters.
            final Component labels = Component.m_237110_("gui.auto_recipes.do.variant_count", candidate.outputs().size());
            graphics.m_280056_(f_96547_, trim(labels.getString() + "  " + outputLabel(candidate.outputs()), 62), x + 47, rowY + 25, ParchmentTerminalTheme.MUTED_INK, false);
        }
    }

    /**
     * Maps a point to the candidate in that list slot. It returns null outside the list, past the
     * last row, below the last visible slot, or on a header row. Its geometry repeats the offsets
     * used in drawing and must change with them.
     */
    private DoRecipeCandidate candidateAt(final double mouseX, final double mouseY)
    {
        final int panelWidth = panelWidth();
        final int panelHeight = panelHeight();
        final int x = (f_96543_ - panelWidth) / 2 + 18;
        final int y = (f_96544_ - panelHeight) / 2 + 66;
        final int rowWidth = panelWidth - 36;
        final int listBottom = (f_96544_ - panelHeight) / 2 + panelHeight - 42;
        if (mouseX < x || mouseX > x + rowWidth || mouseY < y || mouseY > listBottom)
        {
            return null;
        }
        // Example: with the list top at 100, the mouse at 190 and scroll 2, the slot is
        // (190-100)/42 = 2, so this is row index 4.
        final int row = ((int) mouseY - y) / ROW_HEIGHT;
        final int index = scroll + row;
        final List<Row> rows = rows();
        if (index < 0 || index >= rows.size() || row >= visibleRows(y, listBottom))
        {
            return null;
        }
        final Row hit = rows.get(index);
        return hit.header ? null : hit.candidate;
    }

    /**
     * Finds the header row whose collapse button (when collapseButton is true) or dismiss button
     * is under the point. It uses the same offsets, 50x16 size and 4-pixel top inset as renderRows
     * and the button drawers; candidate rows and misses give null.
     */
    private Row headerButtonAt(final double mouseX, final double mouseY, final boolean collapseButton)
    {
        final int panelWidth = panelWidth();
        final int panelHeight = panelHeight();
        final int x = (f_96543_ - panelWidth) / 2 + 18;
        final int y = (f_96544_ - panelHeight) / 2 + 66;
        final int rowWidth = panelWidth - 36;
        final int listBottom = (f_96544_ - panelHeight) / 2 + panelHeight - 42;
        if (mouseX < x || mouseX > x + rowWidth || mouseY < y || mouseY > listBottom)
        {
            return null;
        }
        final int row = ((int) mouseY - y) / ROW_HEIGHT;
        final int index = scroll + row;
        final List<Row> rows = rows();
        if (index < 0 || index >= rows.size() || row >= visibleRows(y, listBottom))
        {
            return null;
        }
        final Row hit = rows.get(index);
        final int rowY = y + row * ROW_HEIGHT;
        final int buttonX = collapseButton ? x + rowWidth - 114 : x + rowWidth - 58;
        final boolean buttonHit = hit.header && mouseX >= buttonX && mouseX <= buttonX + 50 && mouseY >= rowY + 4 && mouseY <= rowY + 20;
        return buttonHit ? hit : null;
    }

    /**
     * Asks the server to dismiss this output for the entry's building, sending a copy of the
     * stack. Without waiting for a reply it drops every local candidate whose requested output has
     * the same signature and unticks their ids, so confirm no longer sends them.
     */
    private void dismissOutput(final ItemStack output)
    {
        AutoRecipeNetwork.sendToServer(new DismissTerminalRequestMessage(
            entry.dimension(),
            entry.colonyId(),
            entry.buildingPos(),
            output.m_41777_()));
        final String key = RemoteTeachingService.stackSignature(output);
        final Set<UUID> removed = new HashSet<>();
        candidates = candidates.stream()
            .filter(candidate -> {
                final boolean keep = !RemoteTeachingService.stackSignature(candidate.requestedOutput()).equals(key);
                if (!keep) removed.add(candidate.id());
                return keep;
            })
            .toList();
        selected.removeAll(removed);
        clampScroll(rows().size(), visibleRows(panelListTop(), panelListBottom()));
    }

    /**
     * Groups candidates by the stackSignature of their requested output, in the order each
     * signature first appears, and puts a header row before each group. Example: candidates A1,
     * B1, A2 give header A, A1, A2, header B, B1. Each header shows the first candidate's stack
     * for that signature. The list is rebuilt on every call and never cached.
     */
    private List<Row> rows()
    {
        final Map<String, List<DoRecipeCandidate>> grouped = new LinkedHashMap<>();
        final Map<String, ItemStack> outputs = new LinkedHashMap<>();
        for (final DoRecipeCandidate candidate : candidates)
        {
            final String key = RemoteTeachingService.stackSignature(candidate.requestedOutput());
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(candidate);
            outputs.putIfAbsent(key, candidate.requestedOutput());
        }
        final List<Row> rows = new ArrayList<>();
        for (final Map.Entry<String, List<DoRecipeCandidate>> entry : grouped.entrySet())
        {
            final boolean collapsed = collapsedOutputs.contains(entry.getKey());
            rows.add(Row.header(outputs.get(entry.getKey()), collapsed));
            final List<DoRecipeCandidate> groupCandidates = entry.getValue();
            // Collapsed groups still show their first few candidates
            final int limit = collapsed ? Math.min(3, groupCandidates.size()) : groupCandidates.size();
            for (int i = 0; i < limit; i++)
            {
                rows.add(Row.candidate(groupCandidates.get(i)));
            }
        }
        return rows;
    }

    private void drawConfirmButton(final GuiGraphics graphics, final int x, final int y, final int mouseX, final int mouseY)
    {
        final boolean enabled = !selected.isEmpty();
        // Hover lights up only while something is ticked; the box spans y-2 to y+16, matching the
        // click area in the click handler.
        final boolean hovered = enabled && mouseX >= x && mouseX <= x + 110 && mouseY >= y - 2 && mouseY <= y + 16;
        ParchmentTerminalTheme.drawButton(graphics, f_96547_, x, y - 2, 110, 18, Component.m_237115_("gui.auto_recipes.do.confirm").getString(), hovered, enabled);
    }

    private void drawDismissButton(final GuiGraphics graphics, final int x, final int y, final int mouseX, final int mouseY)
    {
        final boolean hovered = mouseX >= x && mouseX <= x + 50 && mouseY >= y && mouseY <= y + 16;
        ParchmentTerminalTheme.drawWaxButton(graphics, f_96547_, x, y, 50, 16, Component.m_237115_("gui.auto_recipes.do.dismiss").getString(), hovered);
    }

    private void drawCollapseButton(final GuiGraphics graphics, final int x, final int y, final boolean collapsed, final int mouseX, final int mouseY)
    {
        final boolean hovered = mouseX >= x && mouseX <= x + 50 && mouseY >= y && mouseY <= y + 16;
        ParchmentTerminalTheme.drawButton(graphics,
            f_96547_,
            x,
            y,
            50,
            16,
            Component.m_237115_(collapsed ? "gui.auto_recipes.do.expand" : "gui.auto_recipes.do.collapse").getString(),
            hovered,
            true);
    }

    /**
     * With every row visible, draws a full-height inactive thumb. Otherwise the thumb height is
     * the visible share of the track, at least 14 px, and its top moves linearly with scroll.
     * Example: a 136-pixel track with 3 of 10 rows visible gives a 40-pixel thumb; at scroll 7 of
     * a maximum 7 it sits at y+96.
     */
    private void renderScrollTrack(final GuiGraphics graphics, final int totalRows, final int visibleRows, final int x, final int y, final int bottom)
    {
        if (totalRows <= visibleRows)
        {
            ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, y, bottom - y, false);
            return;
        }

        final int trackHeight = bottom - y;
        final int thumbHeight = Math.max(14, trackHeight * visibleRows / totalRows);
        // Math.max(1, ...) only guards the division, since this branch already has more rows than
        // fit.
        final int maxScroll = Math.max(1, totalRows - visibleRows);
        final int thumbY = y + (trackHeight - thumbHeight) * scroll / maxScroll;
        ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, thumbY, thumbHeight, true);
    }

    /**
     * True only when the list overflows and the point is in the 12-pixel strip around the track's
     * x, between the list top and the track bottom.
     */
    private boolean isOnScrollbar(final double mouseX, final double mouseY)
    {
        final int panelWidth = panelWidth();
        final int panelHeight = panelHeight();
        final int x = (f_96543_ - panelWidth) / 2 + panelWidth - 21;
        final int y = panelListTop();
        final int bottom = (f_96544_ - panelHeight) / 2 + panelHeight - 46;
        return rows().size() > visibleRows(panelListTop(), panelListBottom())
            && mouseX >= x - 4
            && mouseX <= x + 8
            && mouseY >= y
            && mouseY <= bottom;
    }

    /**
     * Converts a cursor y into a scroll value using the same track and thumb sizes as
     * renderScrollTrack.
     */
    private void updateScrollFromMouse(final double mouseY)
    {
        final int totalRows = rows().size();
        final int visibleRows = visibleRows(panelListTop(), panelListBottom());
        final int maxScroll = Math.max(0, totalRows - visibleRows);
        if (maxScroll <= 0)
        {
            scroll = 0;
            return;
        }

        final int panelHeight = panelHeight();
        final int trackTop = panelListTop();
        final int trackBottom = (f_96544_ - panelHeight) / 2 + panelHeight - 46;
        final int trackHeight = Math.max(1, trackBottom - trackTop);
        final int thumbHeight = Math.max(14, trackHeight * visibleRows / Math.max(1, totalRows));
        // Centre the thumb on the cursor and map its position onto the scroll range
        final double normalized = (mouseY - trackTop - thumbHeight / 2.0) / Math.max(1.0, trackHeight - thumbHeight);
        // Example: a 136-pixel track with a 40-pixel thumb and the cursor 68 below trackTop gives
        // (68-20)/96 = 0.5; times a max scroll of 7 this rounds to 4. Positions above or below the
        // track clamp to 0 or maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, (int) Math.round(normalized * maxScroll)));
    }

    /**
     * Joins the names of the first five outputs with commas and skips null or empty stacks, so
     * fewer than five names can appear.
     */
    private static String outputLabel(final List<ItemStack> outputs)
    {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < Math.min(5, outputs.size()); i++)
        {
            final ItemStack output = outputs.get(i);
            if (output != null && !output.m_41619_())
            {
                names.add(output.m_41786_().getString());
            }
        }
        return String.join(", ", names);
    }

    /**
     * Paints the book, a 42-pixel title inset, a rule, and the list inset that fills the rest down
     * to 42 pixels above the bottom.
     */
    private void renderFrame(final GuiGraphics graphics, final int x, final int y, final int panelWidth, final int panelHeight)
    {
        ParchmentTerminalTheme.drawBook(graphics, x, y, panelWidth, panelHeight);
        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 14, panelWidth - 32, 42);
        ParchmentTerminalTheme.drawRule(graphics, x + 18, y + 58, panelWidth - 36);
        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 62, panelWidth - 32, panelHeight - 104);
    }

    /**
     * Used for the loading and empty states in place of the list.
     */
    private void renderStateText(final GuiGraphics graphics, final int x, final int y, final int panelWidth, final int panelHeight, final String key)
    {
        ParchmentTerminalTheme.drawInset(graphics, x + 32, y + panelHeight / 2 - 18, panelWidth - 64, 36);
        ParchmentTerminalTheme.drawCenteredText(graphics, f_96547_, Component.m_237115_(key), x + panelWidth / 2, y + panelHeight / 2 - 4, ParchmentTerminalTheme.INK);
    }

    /**
     * Screen width minus a 46-pixel margin, clamped to 450..590; on screens narrower than 496 the
     * panel is wider than the screen and its x goes negative.
     */
    private int panelWidth()
    {
        return Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, f_96543_ - 46));
    }

    private int panelHeight()
    {
        return Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, f_96544_ - 52));
    }

    /**
     * 66 pixels below the panel top, equal to listTop in the draw code; the click and scroll code
     * use this pair instead of computing the values themselves.
     */
    private int panelListTop()
    {
        return (f_96544_ - panelHeight()) / 2 + HEADER_HEIGHT + 42;
    }

    private int panelListBottom()
    {
        return (f_96544_ - panelHeight()) / 2 + panelHeight() - 42;
    }

    /**
     * Counts whole rows only, and never fewer than 1 even when the list area is shorter than a
     * row.
     */
    private static int visibleRows(final int listTop, final int listBottom)
    {
        return Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
    }

    /**
     * Example: 5 rows with 3 visible allow scroll 0..2; if the rows fall to the visible count or
     * below, scroll becomes 0.
     */
    private void clampScroll(final int totalRows, final int visibleRows)
    {
        scroll = Math.max(0, Math.min(Math.max(0, totalRows - visibleRows), scroll));
    }

    /**
     * Treats the building name as a translation key when one exists, otherwise shows it unchanged.
     */
    private static String displayName(final String value)
    {
        if (I18n.m_118936_(value))
        {
            return I18n.m_118938_(value);
        }
        return value;
    }

    /**
     * Null becomes an empty string; longer text keeps maxChars - 1 characters plus three dots, so
     * "Hello World" with 5 gives "Hell...", which is 7 characters long.
     */
    private static String trim(final String value, final int maxChars)
    {
        if (value == null || value.length() <= maxChars)
        {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    /**
     * One entry of the flattened list: either a header (output stack and collapsed flag) or a
     * candidate. Candidate rows carry ItemStack.f_41583_ as their output instead of null.
     */
    private static final class Row
    {
        private final boolean header;
        private final ItemStack output;
        private final DoRecipeCandidate candidate;
        private final boolean collapsed;

        private Row(final boolean header, final ItemStack output, final DoRecipeCandidate candidate, final boolean collapsed)
        {
            this.header = header;
            this.output = output;
            this.candidate = candidate;
            this.collapsed = collapsed;
        }

        private static Row header(final ItemStack output, final boolean collapsed)
        {
            return new Row(true, output, null, collapsed);
        }

        private static Row candidate(final DoRecipeCandidate candidate)
        {
            return new Row(false, ItemStack.f_41583_, candidate, false);
        }
    }
}
