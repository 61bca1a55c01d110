package com.minecolonies.autorecipes.client;

import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.network.ManageRecipeDetailMessage;
import com.minecolonies.autorecipes.network.RecipeDetailEntry;
import com.minecolonies.autorecipes.network.RecipeDetailsMessage;
import com.minecolonies.autorecipes.network.TerminalBuildingEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class RecipeDetailsScreen extends Screen
{
    private static final int MIN_PANEL_WIDTH = 620;
    private static final int MAX_PANEL_WIDTH = 820;
    private static final int MIN_PANEL_HEIGHT = 260;
    private static final int MAX_PANEL_HEIGHT = 380;
    private static final int ROW_HEIGHT = 54;
    private final TerminalBuildingEntry entry;
    private List<RecipeDetailEntry> normalRecipes = List.of();
    private List<RecipeDetailEntry> doRecipes = List.of();
    private List<RecipeDetailEntry> filteredNormalCache = List.of();
    private List<RecipeDetailEntry> filteredDoCache = List.of();
    private Map<RecipeDetailEntry, PinyinSearch.SearchKey> searchKeys = Map.of();
    private EditBox searchBox;
    private boolean loading = true;
    private int normalScroll;
    private int doScroll;
    private boolean draggingNormalScroll;
    private boolean draggingDoScroll;

    public RecipeDetailsScreen(final TerminalBuildingEntry entry)
    {
        super(Component.m_237115_("gui.auto_recipes.details.title"));
        this.entry = entry;
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();
        final int x = this.panelX();
        final int y = this.panelY();
        final int w = this.panelWidth();
        this.searchBox = new ParchmentEditBox(this.f_96547_,
            x + 22,
            y + 50,
            w - 44,
            18,
            Component.m_237115_("gui.auto_recipes.details.search"));
        this.searchBox.m_257771_(Component.m_237115_("gui.auto_recipes.details.search_hint"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94202_(ParchmentTerminalTheme.INK);
        this.searchBox.m_94205_(ParchmentTerminalTheme.INK);
        this.searchBox.m_94151_(ignored -> {
            this.normalScroll = 0;
            this.doScroll = 0;
            this.recomputeFilteredCache();
        });
        this.m_142416_(this.searchBox);
    }

    public void receiveDetails(final RecipeDetailsMessage message)
    {
        if (message.colonyId() != this.entry.colonyId() || !message.buildingPos().equals(this.entry.buildingPos()))
        {
            return;
        }
        this.normalRecipes = new ArrayList<>(message.normalRecipes());
        this.doRecipes = new ArrayList<>(message.doRecipes());
        this.loading = false;
        this.normalScroll = 0;
        this.doScroll = 0;
        this.precomputeSearchKeys();
        this.recomputeFilteredCache();
    }

    private void precomputeSearchKeys()
    {
        final Map<RecipeDetailEntry, PinyinSearch.SearchKey> keys = new HashMap<>();
        for (final RecipeDetailEntry recipe : this.normalRecipes)
        {
            keys.put(recipe, buildSearchKey(recipe));
        }
        for (final RecipeDetailEntry recipe : this.doRecipes)
        {
            keys.put(recipe, buildSearchKey(recipe));
        }
        this.searchKeys = keys;
    }

    private static PinyinSearch.SearchKey buildSearchKey(final RecipeDetailEntry recipe)
    {
        final List<String> parts = new ArrayList<>();
        parts.add(recipe.primaryOutput().m_41786_().getString());
        parts.add(recipe.source());
        for (final ItemStack input : recipe.inputs())
        {
            parts.add(input.m_41786_().getString());
        }
        for (final ItemStack output : recipe.outputs())
        {
            parts.add(output.m_41786_().getString());
        }
        return PinyinSearch.keyOf(String.join("\u0001", parts));
    }

    private void recomputeFilteredCache()
    {
        this.filteredNormalCache = this.filtered(this.normalRecipes);
        this.filteredDoCache = this.filtered(this.doRecipes);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        ParchmentTerminalTheme.drawBackdrop(graphics, this.f_96543_, this.f_96544_);
        final int x = this.panelX();
        final int y = this.panelY();
        final int w = this.panelWidth();
        final int h = this.panelHeight();
        this.renderFrame(graphics, x, y, w, h);

        graphics.m_280056_(this.f_96547_, this.f_96539_.getString(), x + 20, y + 21, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, trim(displayName(this.entry.buildingName()), 35), x + 20, y + 33, ParchmentTerminalTheme.MUTED_INK, false);

        final int listTop = y + 96;
        final int listBottom = y + h - 34;
        final int gap = 10;
        final int columnWidth = (w - 50 - gap) / 2;
        final int leftX = x + 18;
        final int rightX = leftX + columnWidth + gap;

        graphics.m_280056_(this.f_96547_, Component.m_237115_("gui.auto_recipes.details.normal_column").getString(), leftX + 4, y + 82, ParchmentTerminalTheme.INK, false);
        graphics.m_280056_(this.f_96547_, Component.m_237115_("gui.auto_recipes.details.do_column").getString(), rightX + 4, y + 82, ParchmentTerminalTheme.INK, false);

        if (this.loading)
        {
            this.renderStateText(graphics, x, y, w, h, "gui.auto_recipes.details.loading");
        }
        else
        {
            final List<RecipeDetailEntry> filteredNormal = this.filteredNormalCache;
            final List<RecipeDetailEntry> filteredDo = this.filteredDoCache;
            this.normalScroll = clamp(this.normalScroll, 0, Math.max(0, filteredNormal.size() - visibleRows(listTop, listBottom)));
            this.doScroll = clamp(this.doScroll, 0, Math.max(0, filteredDo.size() - visibleRows(listTop, listBottom)));
            this.renderColumn(graphics, filteredNormal, false, leftX, listTop, columnWidth, listBottom, this.normalScroll, mouseX, mouseY);
            this.renderColumn(graphics, filteredDo, true, rightX, listTop, columnWidth, listBottom, this.doScroll, mouseX, mouseY);
            this.renderScrollTrack(graphics, filteredNormal.size(), visibleRows(listTop, listBottom), leftX + columnWidth - 5, listTop, listBottom - 4, this.normalScroll);
            this.renderScrollTrack(graphics, filteredDo.size(), visibleRows(listTop, listBottom), rightX + columnWidth - 5, listTop, listBottom - 4, this.doScroll);
        }

        graphics.m_280056_(this.f_96547_, Component.m_237115_("gui.auto_recipes.details.controls").getString(), x + 20, y + h - 22, ParchmentTerminalTheme.MUTED_INK, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button)
    {
        if (button == 0)
        {
            final ScrollHit scrollHit = this.scrollbarHit(mouseX, mouseY);
            if (scrollHit == ScrollHit.NORMAL)
            {
                this.draggingNormalScroll = true;
                this.updateScrollFromMouse(mouseY, false);
                return true;
            }
            if (scrollHit == ScrollHit.DO)
            {
                this.draggingDoScroll = true;
                this.updateScrollFromMouse(mouseY, true);
                return true;
            }

            final ButtonHit hit = this.buttonHit(mouseX, mouseY);
            if (hit != null)
            {
                AutoRecipeNetwork.sendToServer(new ManageRecipeDetailMessage(
                    this.entry.dimension(),
                    this.entry.colonyId(),
                    this.entry.buildingPos(),
                    hit.entry().moduleId(),
                    hit.entry().recipeIndex(),
                    hit.entry().signature(),
                    hit.delete() ? ManageRecipeDetailMessage.Operation.DELETE : ManageRecipeDetailMessage.Operation.TOGGLE
                ));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button)
    {
        if (button == 0 && (this.draggingNormalScroll || this.draggingDoScroll))
        {
            this.draggingNormalScroll = false;
            this.draggingDoScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY)
    {
        if (button == 0 && this.draggingNormalScroll)
        {
            this.updateScrollFromMouse(mouseY, false);
            return true;
        }
        if (button == 0 && this.draggingDoScroll)
        {
            this.updateScrollFromMouse(mouseY, true);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta)
    {
        final ColumnHit column = this.columnHit(mouseX, mouseY);
        final int listTop = this.panelY() + 96;
        final int listBottom = this.panelY() + this.panelHeight() - 34;
        if (column == ColumnHit.DO)
        {
            final int max = Math.max(0, this.filteredDoCache.size() - visibleRows(listTop, listBottom));
            this.doScroll = clamp(this.doScroll - (int) Math.signum(delta), 0, max);
            return true;
        }
        if (column == ColumnHit.NORMAL)
        {
            final int max = Math.max(0, this.filteredNormalCache.size() - visibleRows(listTop, listBottom));
            this.normalScroll = clamp(this.normalScroll - (int) Math.signum(delta), 0, max);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers)
    {
        // Escape goes back to the terminal screen
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)
        {
            RemoteTerminalClient.returnToTerminal(this.entry);
            return true;
        }
        if (this.searchBox != null && (this.searchBox.m_7933_(keyCode, scanCode, modifiers) || this.searchBox.m_94204_()))
        {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(final char codePoint, final int modifiers)
    {
        if (this.searchBox != null && this.searchBox.m_5534_(codePoint, modifiers))
        {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    private void renderColumn(
        final GuiGraphics graphics,
        final List<RecipeDetailEntry> recipes,
        final boolean doColumn,
        final int x,
        final int y,
        final int w,
        final int listBottom,
        final int scroll,
        final int mouseX,
        final int mouseY)
    {
        ParchmentTerminalTheme.drawInset(graphics, x, y, w, listBottom - y);
        if (recipes.isEmpty())
        {
            ParchmentTerminalTheme.drawCenteredText(graphics, this.f_96547_, Component.m_237115_("gui.auto_recipes.details.empty"), x + w / 2, y + 20, ParchmentTerminalTheme.FADED_INK);
            return;
        }

        final int visible = visibleRows(y, listBottom);
        for (int row = 0; row < visible; row++)
        {
            final int index = scroll + row;
            if (index >= recipes.size())
            {
                break;
            }
            final RecipeDetailEntry recipe = recipes.get(index);
            final int rowY = y + row * ROW_HEIGHT;
            final boolean hovered = mouseX >= x && mouseX <= x + w - 8 && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 3;
            graphics.m_280509_(x + 2, rowY, x + w - 9, rowY + ROW_HEIGHT - 3, recipe.disabled() ? -1717003131 : hovered ? -991050 : -638062888);
            graphics.m_280056_(this.f_96547_, trim((recipe.disabled() ? "[" + Component.m_237115_("gui.auto_recipes.details.disabled").getString() + "] " : "") + recipe.primaryOutput().m_41786_().getString(), 24), x + 8, rowY + 4, recipe.disabled() ? ParchmentTerminalTheme.FADED_INK : ParchmentTerminalTheme.INK, false);

            int iconX = x + 8;
            final int iconLimitX = x + w - 104;
            for (int i = 0; i < recipe.inputs().size() && i < 5 && iconX + 16 <= iconLimitX; i++, iconX += 18)
            {
                final ItemStack input = recipe.inputs().get(i);
                graphics.m_280480_(input, iconX, rowY + 18);
                graphics.m_280370_(this.f_96547_, input, iconX, rowY + 18);
            }
            graphics.m_280056_(this.f_96547_, "=>", iconX + 2, rowY + 23, recipe.disabled() ? -10066330 : ParchmentTerminalTheme.MUTED_INK, false);
            iconX += 22;
            for (int i = 0; i < recipe.outputs().size() && i < 5 && iconX + 16 <= iconLimitX; i++, iconX += 18)
            {
                graphics.m_280480_(recipe.outputs().get(i), iconX, rowY + 18);
            }

            graphics.m_280056_(this.f_96547_, trim(inputLabel(recipe.inputs()) + " => " + outputLabel(recipe.outputs()), 34), x + 8, rowY + 40, recipe.disabled() ? -10066330 : ParchmentTerminalTheme.MUTED_INK, false);
            final int toggleX = x + w - 96;
            this.drawSmallButton(graphics, toggleX, rowY + 6, 42, Component.m_237115_(recipe.disabled() ? "gui.auto_recipes.details.enable" : "gui.auto_recipes.details.disable").getString(), mouseX, mouseY);
            if (recipe.deletable())
            {
                this.drawSmallButton(graphics, x + w - 50, rowY + 6, 34, Component.m_237115_("gui.auto_recipes.details.delete").getString(), mouseX, mouseY);
            }
        }
    }

    private ButtonHit buttonHit(final double mouseX, final double mouseY)
    {
        final int x = this.panelX();
        final int y = this.panelY();
        final int w = this.panelWidth();
        final int listTop = y + 96;
        final int listBottom = y + this.panelHeight() - 34;
        final int gap = 10;
        final int columnWidth = (w - 50 - gap) / 2;
        final int leftX = x + 18;
        final int rightX = leftX + columnWidth + gap;
        final ButtonHit normal = this.buttonHitInColumn(this.filteredNormalCache, false, leftX, listTop, columnWidth, listBottom, this.normalScroll, mouseX, mouseY);
        if (normal != null)
        {
            return normal;
        }
        return this.buttonHitInColumn(this.filteredDoCache, true, rightX, listTop, columnWidth, listBottom, this.doScroll, mouseX, mouseY);
    }

    private ButtonHit buttonHitInColumn(final List<RecipeDetailEntry> recipes, final boolean doColumn, final int x, final int y, final int w, final int listBottom, final int scroll, final double mouseX, final double mouseY)
    {
        if (mouseX < x || mouseX > x + w || mouseY < y || mouseY > listBottom)
        {
            return null;
        }
        final int row = ((int) mouseY - y) / ROW_HEIGHT;
        final int index = scroll + row;
        if (index < 0 || index >= recipes.size() || row >= visibleRows(y, listBottom))
        {
            return null;
        }
        final int rowY = y + row * ROW_HEIGHT;
        final RecipeDetailEntry recipe = recipes.get(index);
        if (hit(mouseX, mouseY, x + w - 96, rowY + 6, 42, 18))
        {
            return new ButtonHit(recipe, false, doColumn);
        }
        if (recipe.deletable() && hit(mouseX, mouseY, x + w - 50, rowY + 6, 34, 18))
        {
            return new ButtonHit(recipe, true, doColumn);
        }
        return null;
    }

    private List<RecipeDetailEntry> filtered(final List<RecipeDetailEntry> source)
    {
        final String query = this.searchBox == null ? "" : this.searchBox.m_94155_();
        if (query.isBlank())
        {
            return source;
        }
        final List<RecipeDetailEntry> filtered = new ArrayList<>();
        for (final RecipeDetailEntry recipe : source)
        {
            if (this.recipeMatches(recipe, query))
            {
                filtered.add(recipe);
            }
        }
        return filtered;
    }

    private boolean recipeMatches(final RecipeDetailEntry recipe, final String query)
    {
        final PinyinSearch.SearchKey key = this.searchKeys.get(recipe);
        return key != null && PinyinSearch.matches(key, query);
    }

    private void updateScrollFromMouse(final double mouseY, final boolean doColumn)
    {
        final int listTop = this.panelY() + 96;
        final int listBottom = this.panelY() + this.panelHeight() - 38;
        final List<RecipeDetailEntry> recipes = doColumn ? this.filteredDoCache : this.filteredNormalCache;
        final int visible = visibleRows(listTop, listBottom + 4);
        final int max = Math.max(0, recipes.size() - visible);
        if (max <= 0)
        {
            if (doColumn)
            {
                this.doScroll = 0;
            }
            else
            {
                this.normalScroll = 0;
            }
            return;
        }

        final int trackHeight = Math.max(1, listBottom - listTop);
        final int thumbHeight = Math.max(14, trackHeight * visible / Math.max(1, recipes.size()));
        final double normalized = (mouseY - listTop - thumbHeight / 2.0) / Math.max(1.0, trackHeight - thumbHeight);
        final int value = clamp((int) Math.round(normalized * max), 0, max);
        if (doColumn)
        {
            this.doScroll = value;
        }
        else
        {
            this.normalScroll = value;
        }
    }

    private ScrollHit scrollbarHit(final double mouseX, final double mouseY)
    {
        final int x = this.panelX();
        final int y = this.panelY();
        final int w = this.panelWidth();
        final int listTop = y + 96;
        final int listBottom = y + this.panelHeight() - 38;
        final int gap = 10;
        final int columnWidth = (w - 50 - gap) / 2;
        final int leftX = x + 18;
        final int rightX = leftX + columnWidth + gap;
        if (this.filteredNormalCache.size() > visibleRows(listTop, listBottom + 4)
            && hit(mouseX, mouseY, leftX + columnWidth - 10, listTop, 12, listBottom - listTop))
        {
            return ScrollHit.NORMAL;
        }
        if (this.filteredDoCache.size() > visibleRows(listTop, listBottom + 4)
            && hit(mouseX, mouseY, rightX + columnWidth - 10, listTop, 12, listBottom - listTop))
        {
            return ScrollHit.DO;
        }
        return ScrollHit.NONE;
    }

    private ColumnHit columnHit(final double mouseX, final double mouseY)
    {
        final int x = this.panelX();
        final int y = this.panelY();
        final int w = this.panelWidth();
        final int listTop = y + 96;
        final int listBottom = y + this.panelHeight() - 34;
        final int gap = 10;
        final int columnWidth = (w - 50 - gap) / 2;
        final int leftX = x + 18;
        final int rightX = leftX + columnWidth + gap;
        if (hit(mouseX, mouseY, leftX, listTop, columnWidth, listBottom - listTop))
        {
            return ColumnHit.NORMAL;
        }
        if (hit(mouseX, mouseY, rightX, listTop, columnWidth, listBottom - listTop))
        {
            return ColumnHit.DO;
        }
        return ColumnHit.NONE;
    }

    private void renderFrame(final GuiGraphics graphics, final int x, final int y, final int w, final int h)
    {
        ParchmentTerminalTheme.drawBook(graphics, x, y, w, h);
        ParchmentTerminalTheme.drawInset(graphics, x + 16, y + 14, w - 32, 30);
        ParchmentTerminalTheme.drawInset(graphics, x + 20, y + 47, w - 40, 24);
        ParchmentTerminalTheme.drawRule(graphics, x + 18, y + 76, w - 36);
    }

    private void renderStateText(final GuiGraphics graphics, final int x, final int y, final int w, final int h, final String key)
    {
        ParchmentTerminalTheme.drawInset(graphics, x + 32, y + h / 2 - 18, w - 64, 36);
        ParchmentTerminalTheme.drawCenteredText(graphics, this.f_96547_, Component.m_237115_(key), x + w / 2, y + h / 2 - 4, ParchmentTerminalTheme.INK);
    }

    private void renderScrollTrack(final GuiGraphics graphics, final int totalRows, final int visibleRows, final int x, final int y, final int bottom, final int scroll)
    {
        if (totalRows <= visibleRows)
        {
            ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, y, bottom - y, false);
            return;
        }
        final int trackHeight = bottom - y;
        final int thumbHeight = Math.max(14, trackHeight * visibleRows / totalRows);
        final int maxScroll = Math.max(1, totalRows - visibleRows);
        final int thumbY = y + (trackHeight - thumbHeight) * scroll / maxScroll;
        ParchmentTerminalTheme.drawScrollTrack(graphics, x, y, bottom, thumbY, thumbHeight, true);
    }

    private void drawSmallButton(final GuiGraphics graphics, final int x, final int y, final int w, final String text, final int mouseX, final int mouseY)
    {
        final boolean hovered = hit(mouseX, mouseY, x, y, w, 18);
        ParchmentTerminalTheme.drawButton(graphics, this.f_96547_, x, y, w, 18, text, hovered, true);
    }

    private int panelWidth()
    {
        return Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, this.f_96543_ - 32));
    }

    private int panelHeight()
    {
        return Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, this.f_96544_ - 42));
    }

    private int panelX()
    {
        return (this.f_96543_ - this.panelWidth()) / 2;
    }

    private int panelY()
    {
        return (this.f_96544_ - this.panelHeight()) / 2;
    }

    private static int visibleRows(final int top, final int bottom)
    {
        return Math.max(1, (bottom - top) / ROW_HEIGHT);
    }

    private static boolean hit(final double mouseX, final double mouseY, final int x, final int y, final int w, final int h)
    {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int clamp(final int value, final int min, final int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    private static String inputLabel(final List<ItemStack> inputs)
    {
        final List<String> names = new ArrayList<>();
        for (final ItemStack input : inputs)
        {
            names.add(input.m_41786_().getString() + (input.m_41613_() > 1 ? "x" + input.m_41613_() : ""));
        }
        return String.join(" + ", names);
    }

    private static String outputLabel(final List<ItemStack> outputs)
    {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < Math.min(6, outputs.size()); i++)
        {
            names.add(outputs.get(i).m_41786_().getString());
        }
        return String.join(", ", names);
    }

    private static String displayName(final String value)
    {
        if (I18n.m_118936_(value))
        {
            return I18n.m_118938_(value);
        }
        return value;
    }

    private static String trim(final String value, final int maxChars)
    {
        if (value == null || value.length() <= maxChars)
        {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    private enum ScrollHit
    {
        NONE,
        NORMAL,
        DO
    }

    private enum ColumnHit
    {
        NONE,
        NORMAL,
        DO
    }

    private record ButtonHit(RecipeDetailEntry entry, boolean delete, boolean doColumn)
    {
    }
}
