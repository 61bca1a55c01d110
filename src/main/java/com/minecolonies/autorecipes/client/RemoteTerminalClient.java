/*
 * Keeps the client-side state of the remote teaching terminal and drives its screens, server
 * requests and HUD icon. Opening the terminal clears the stored entries, marks loading, shows
 * RemoteTerminalScreen and asks the server for building data. receiveBuildings and
 * receiveQueueStatus fill that state back in, and candidate or detail replies reach a screen only
 * if it is still the current one. An authorized hut open is held and retried each tick until the
 * building view is synced, and a watcher then reopens the terminal once the hut screen closes.
 * Child screens set a preserve flag first, so removing the terminal screen does not cancel the
 * server computation.
 */
package com.minecolonies.autorecipes.client;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesClientConfig;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.autorecipes.network.AuthorizedOpenRemoteBuildingMessage;
import com.minecolonies.autorecipes.network.CancelTerminalDataMessage;
import com.minecolonies.autorecipes.network.DoRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.NormalRecipeCandidatesMessage;
import com.minecolonies.autorecipes.network.OpenRemoteBuildingMessage;
import com.minecolonies.autorecipes.network.RecipeDetailsMessage;
import com.minecolonies.autorecipes.network.RequestDoRecipesMessage;
import com.minecolonies.autorecipes.network.RequestNormalRecipesMessage;
import com.minecolonies.autorecipes.network.RequestRecipeDetailsMessage;
import com.minecolonies.autorecipes.network.RequestTerminalDataMessage;
import com.minecolonies.autorecipes.network.TerminalBuildingEntry;
import com.minecolonies.autorecipes.network.TerminalQueueStatusMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Owns terminal-related client state.
 */
public final class RemoteTerminalClient {
    private static final int ICON_WIDTH = 176;
    private static final int ICON_HEIGHT = 50;
    private static final long HUD_TEACHING_PEEK_TICKS = 60L; // 3 seconds at 20 ticks/second.
    /**
     * Latest building list from the server. It is replaced as a whole, never changed in place, and
     * is empty while a request is loading.
     */
    private static List<TerminalBuildingEntry> entries = List.of();
    /**
     * Per dimension-and-colony flag saying whether any building has teachable requests. It
     * outlives terminal reopens and feeds both the HUD hint and the peek trigger.
     */
    private static final Map<SummaryKey, Boolean> summaryStates = new HashMap<>();
    private static boolean loading;
    /**
     * Queue numbers are clamped to zero or more and reset whenever loading starts, finishes or is
     * cancelled.
     */
    private static int queueAhead;
    private static int queueSize;
    /**
     * Authorized hut open still waiting for its building view to sync on the client; null when
     * nothing is pending.
     */
    private static PendingOpen pendingOpen;
    private static boolean hudHidden;
    /**
     * Long.MIN_VALUE means no peek is running. Any other value is the game tick at which a
     * temporary reveal of the hidden icon ends.
     */
    private static long hudTeachingPeekUntilTick = Long.MIN_VALUE;
    /**
     * One-shot flag set before moving to a child screen and consumed by onTerminalScreenRemoved.
     */
    private static boolean preserveTerminalSession;
    private static TerminalViewState terminalViewState = TerminalViewState.EMPTY;
    private static TerminalBuildingEntry returnEntry;
    /**
     * The return watcher waits for a foreign screen to appear (observedRemoteScreen) and then
     * close, and gives up after returnTicksRemaining ticks if none appears.
     */
    private static boolean waitingForRemoteScreen;
    private static boolean observedRemoteScreen;
    private static int returnTicksRemaining;

    private RemoteTerminalClient() {
    }

    /**
     * Puts every field back to its starting value except hudHidden, so the icon toggle survives
     * this reset.
     */
    public static void resetConnectionState() {
        entries = List.of();
        summaryStates.clear();
        loading = false;
        queueAhead = 0;
        queueSize = 0;
        pendingOpen = null;
        hudTeachingPeekUntilTick = Long.MIN_VALUE;
        preserveTerminalSession = false;
        terminalViewState = TerminalViewState.EMPTY;
        clearReturnToTerminal();
    }

    public static void openTerminal() {
        openTerminal(null, false);
    }

    public static void openTerminal(TerminalBuildingEntry preferredEntry) {
        openTerminal(preferredEntry, false);
    }

    public static void refreshTerminal() {
        openTerminal(null, true);
    }

    public static void returnToTerminal(TerminalBuildingEntry preferredEntry) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        // No new data request is sent, so the new screen shows the entries already held. Clearing
        // the flag means a later removal of this screen cancels as usual.
        preserveTerminalSession = false;
        minecraft.m_91152_(new RemoteTerminalScreen());
    }

    public static void beginTerminalChildNavigation() {
        preserveTerminalSession = true;
    }

    public static void rememberTerminalViewState(String search, int scroll, ResourceLocation dimension, int colonyId) {
        // Negative scroll is stored as zero, e.g. -5 becomes 0.
        terminalViewState = new TerminalViewState(search, Math.max(0, scroll), dimension, colonyId);
    }

    public static TerminalViewState terminalViewState() {
        return terminalViewState;
    }

    public static void onTerminalScreenRemoved() {
        // A preserved removal only consumes the flag. Any other removal tells the server to stop
        // computing.
        if (preserveTerminalSession) {
            preserveTerminalSession = false;
            return;
        }
        cancelTerminalComputation();
    }

    private static void openTerminal(TerminalBuildingEntry preferredEntry, boolean forceRefresh) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        // Stopping any armed return first keeps an earlier hut visit from reopening the terminal
        // on top of this one.
        clearReturnToTerminal();
        loading = true;
        queueAhead = 0;
        queueSize = 0;
        entries = List.of();
        // State is reset before the screen is shown, so the new screen starts in the loading state
        // with no entries. The config value is read at send time.
        minecraft.m_91152_(new RemoteTerminalScreen());
        AutoRecipeNetwork.sendToServer(new RequestTerminalDataMessage(forceRefresh, AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.get()));
    }

    public static void receiveBuildings(List<TerminalBuildingEntry> newEntries) {
        entries = new ArrayList<>(newEntries);
        // Summaries are updated before loading is cleared, so the HUD hint and a possible peek
        // follow the new list at once.
        updateSummariesFromEntries(entries);
        loading = false;
        queueAhead = 0;
        queueSize = 0;
    }

    public static void receiveQueueStatus(TerminalQueueStatusMessage message) {
        queueAhead = Math.max(0, message.ahead());
        queueSize = Math.max(0, message.queued());
    }

    public static String loadingMessage() {
        // The queue message is used when someone is ahead or more than two requests are queued.
        // For example, ahead 0 and queued 3 gives the queue message, while ahead 0 and queued 2
        // gives the plain message.
        return queueAhead > 0 || queueSize > 2
                ? "当前终端请求较多，已加入队列（前方 " + queueAhead + " 项），请稍等一会…"
                : "终端正在计算教学配方请求，请稍候…";
    }

    public static void toggleHudVisibility() {
        hudHidden = !hudHidden;
        // Toggling either way ends any running peek.
        hudTeachingPeekUntilTick = Long.MIN_VALUE;
    }

    public static List<TerminalBuildingEntry> entries() {
        return entries;
    }

    public static boolean isLoading() {
        return loading;
    }

    /**
     * Only the loading and queue fields are reset; the stored entries stay as they were.
     */
    public static void cancelTerminalComputation() {
        loading = false;
        queueAhead = 0;
        queueSize = 0;
        AutoRecipeNetwork.sendToServer(new CancelTerminalDataMessage());
    }

    public static void openEntry(TerminalBuildingEntry entry) {
        // The screen is not changed here. The server's reply arrives through
        // openAuthorizedBuilding, and the preserve flag keeps the terminal session alive
        // meanwhile.
        beginTerminalChildNavigation();
        AutoRecipeNetwork.sendToServer(new OpenRemoteBuildingMessage(entry.dimension(), entry.colonyId(), entry.buildingPos()));
    }

    public static void openNormalRecipes(TerminalBuildingEntry entry) {
        Minecraft minecraft = Minecraft.m_91087_();
        beginTerminalChildNavigation();
        // The screen is set before the request is sent, so the reply finds it as the current
        // screen in receiveNormalRecipeCandidates.
        minecraft.m_91152_(new NormalRecipeSelectionScreen(entry));
        AutoRecipeNetwork.sendToServer(new RequestNormalRecipesMessage(entry.dimension(), entry.colonyId(), entry.buildingPos(), AutoRecipesClientConfig.VANILLA_EQUIPMENT_ONLY.get()));
    }

    public static void openRecipeDetails(TerminalBuildingEntry entry) {
        Minecraft minecraft = Minecraft.m_91087_();
        beginTerminalChildNavigation();
        minecraft.m_91152_(new RecipeDetailsScreen(entry));
        AutoRecipeNetwork.sendToServer(new RequestRecipeDetailsMessage(entry.dimension(), entry.colonyId(), entry.buildingPos()));
    }

    public static void openCustomTeaching(TerminalBuildingEntry entry) {
        // A negative customModuleId makes this call do nothing.
        if (entry.customModuleId() < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        beginTerminalChildNavigation();
        minecraft.m_91152_(new DoRecipeSelectionScreen(entry));
        AutoRecipeNetwork.sendToServer(new RequestDoRecipesMessage(entry.dimension(), entry.colonyId(), entry.buildingPos(), entry.customModuleId()));
    }

    public static void receiveNormalRecipeCandidates(NormalRecipeCandidatesMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // If the player has already left the selection screen, the reply is dropped.
        if (minecraft.f_91080_ instanceof NormalRecipeSelectionScreen screen) {
            screen.receiveCandidates(message);
        }
    }

    public static void receiveDoRecipeCandidates(DoRecipeCandidatesMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof DoRecipeSelectionScreen screen) {
            screen.receiveCandidates(message);
        }
    }

    public static void receiveRecipeDetails(RecipeDetailsMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RecipeDetailsScreen screen) {
            screen.receiveDetails(message);
        }
    }

    public static void openAuthorizedBuilding(AuthorizedOpenRemoteBuildingMessage message) {
        // Allows 80 retries, counted down once per tick, and makes the first attempt immediately.
        pendingOpen = new PendingOpen(message, 80);
        tryOpenPendingBuilding();
    }

    /**
     * Each call retries any pending hut open and then advances the return watcher.
     */
    public static void tick() {
        if (pendingOpen != null) {
            tryOpenPendingBuilding();
        }
        tickReturnToTerminal();
    }

    public static void renderIcon(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The icon is hidden when there is no player or world, when the options flag is set, or
        // when any screen is open. A hidden icon shows only during a peek.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }
        if (hudHidden && !isTeachingPeekActive(minecraft)) {
            return;
        }

        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        // Both coordinates are recomputed each frame, so they follow window resizes.
        int x = iconX(screenWidth);
        int y = iconY(screenHeight);
        Font font = minecraft.f_91062_;

        // Dark translucent panel, a 3-pixel accent stripe on the left, and a 1-pixel highlight
        // along the top edge.
        graphics.m_280509_(x, y, x + ICON_WIDTH, y + ICON_HEIGHT, 0xC81B211D);
        graphics.m_280509_(x, y, x + 3, y + ICON_HEIGHT, 0xFF6CC08B);
        graphics.m_280509_(x + 3, y, x + ICON_WIDTH, y + 1, 0x44FFFFFF);

        graphics.m_280056_(font, Component.m_237110_("gui.auto_recipes.terminal.icon",
                        RemoteTeachingClientEvents.terminalKeyName())
                .getString(), x + 10, y + 5, 0xFFEFF7EA, false);

        boolean hasTeachableRecipes = hasTeachableRecipes();
        String hint = hasTeachableRecipes
                ? Component.m_237115_("gui.auto_recipes.terminal.teachable_available").getString()
                : Component.m_237115_("gui.auto_recipes.terminal.no_pending").getString();
        // The hint is cut to 29 characters so it fits the 176-pixel panel.
        graphics.m_280056_(font, trim(hint, 29), x + 10, y + 20,
                hasTeachableRecipes ? 0xFFFFD98E : 0xFFBFD3C3, false);
        graphics.m_280056_(font, Component.m_237110_("gui.auto_recipes.terminal.hud_controls",
                        RemoteTeachingClientEvents.toggleTerminalIconKeyName())
                .getString(), x + 10, y + 35, 0xFFD6C8A0, false);
    }

    public static boolean clickIcon(double mouseX, double mouseY) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Uses the same visibility rule as renderIcon, so only a drawn icon takes clicks. The
        // bounds check below includes the edges.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null
                || hudHidden && !isTeachingPeekActive(minecraft)) {
            return false;
        }
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int x = iconX(screenWidth);
        int y = iconY(screenHeight);
        if (mouseX < x || mouseX > x + ICON_WIDTH || mouseY < y || mouseY > y + ICON_HEIGHT) {
            return false;
        }
        openTerminal();
        return true;
    }

    private static void tryOpenPendingBuilding() {
        if (pendingOpen == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A dimension mismatch gives up at once instead of waiting for a sync.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(pendingOpen.message.dimension())) {
            clientStatus(Component.m_237115_("message.auto_recipes.remote_teach.wrong_dimension"));
            pendingOpen = null;
            return;
        }

        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, pendingOpen.message.dimension());
        IBuildingView buildingView = IColonyManager.getInstance().getBuildingView(dimension, pendingOpen.message.buildingPos());
        if (buildingView != null) {
            AuthorizedOpenRemoteBuildingMessage message = pendingOpen.message;
            // Another non-terminal screen is in use, so the hut is not forced over it.
            if (minecraft.f_91080_ != null && !(minecraft.f_91080_ instanceof RemoteTerminalScreen)) {
                clientStatus(Component.m_237115_("message.auto_recipes.terminal.screen_busy"));
                pendingOpen = null;
                return;
            }
            pendingOpen = null;
            // Only dimension, colony and position come from the message; every other field is a
            // fixed value.
            armReturnToTerminal(new TerminalBuildingEntry(
                    message.dimension(),
                    message.colonyId(),
                    "",
                    false,
                    message.buildingPos(),
                    "",
                    0,
                    1,
                    0,
                    0,
                    0,
                    -1,
                    -1,
                    false));
            // Closing the current screen first lets the hut window open in its place. The return
            // watcher armed just above then catches that window.
            minecraft.m_91152_(null);
            // Open the hut window directly from the synced building view.
            buildingView.openGui(false);
            return;
        }
        // Building not synced yet: one retry is used. After 80 failed ticks the player is told and
        // the request is dropped.
        pendingOpen.ticksRemaining--;
        if (pendingOpen.ticksRemaining <= 0) {
            clientStatus(Component.m_237115_("message.auto_recipes.terminal.hut_not_synced"));
            pendingOpen = null;
        }
    }

    private static void armReturnToTerminal(TerminalBuildingEntry entry) {
        returnEntry = entry;
        waitingForRemoteScreen = true;
        observedRemoteScreen = false;
        // Starts the watcher in its waiting phase, before any hut screen has been seen.
        returnTicksRemaining = 160; // Eight seconds to open a vanilla MineColonies hut screen.
    }

    public static void clearReturnToTerminal() {
        returnEntry = null;
        waitingForRemoteScreen = false;
        observedRemoteScreen = false;
        returnTicksRemaining = 0;
    }

    private static void tickReturnToTerminal() {
        if (!waitingForRemoteScreen) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clearReturnToTerminal();
            return;
        }

        // Screens of the terminal family don't count as the hut screen; only some other screen
        // marks it observed and restarts the 160-tick timer.
        Screen screen = minecraft.f_91080_;
        if (screen != null
                && !(screen instanceof RemoteTerminalScreen)
                && !(screen instanceof NormalRecipeSelectionScreen)
                && !(screen instanceof DoRecipeSelectionScreen)
                && !(screen instanceof RecipeDetailsScreen)) {
            observedRemoteScreen = true;
            returnTicksRemaining = 160;
            return;
        }
        // Copied before clearing, because clearReturnToTerminal nulls returnEntry.
        if (screen == null && observedRemoteScreen) {
            TerminalBuildingEntry entry = returnEntry;
            clearReturnToTerminal();
            returnToTerminal(entry);
            return;
        }

        // The countdown runs only before a hut screen is seen. Once one has been seen, the watcher
        // waits without a time limit for the screen to become null.
        if (!observedRemoteScreen && --returnTicksRemaining <= 0) {
            clearReturnToTerminal();
        }
    }

    private static int iconX(int screenWidth) {
        // Right-aligned with an 8-pixel margin and never further left than x 8. For example, width
        // 400 gives 216, and width 150 gives 8.
        return Math.max(8, screenWidth - ICON_WIDTH - 8);
    }

    private static int iconY(int screenHeight) {
        // Vertically centred but never above y 72. For example, height 240 gives 95, and height
        // 100 gives 72.
        return Math.max(72, screenHeight / 2 - ICON_HEIGHT / 2);
    }

    public static boolean hasTeachableRecipes() {
        ResourceLocation currentDimension = currentDimension();
        // Summaries for the current dimension decide the answer when any exist: true if any is
        // true, otherwise false.
        if (currentDimension != null && !summaryStates.isEmpty()) {
            boolean matched = false;
            for (Map.Entry<SummaryKey, Boolean> entry : summaryStates.entrySet()) {
                if (entry.getKey().dimension().equals(currentDimension)) {
                    matched = true;
                    if (entry.getValue()) {
                        return true;
                    }
                }
            }
            if (matched) {
                return false;
            }
        }

        // Fallback when there is no world or no summary for the current dimension: any stored
        // entry in any dimension with a request counts.
        for (TerminalBuildingEntry entry : entries) {
            if (entry.totalRequestCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String trim(String value, int maxChars) {
        // Null becomes "". For example, a 35-character value with max 29 keeps 28 characters plus
        // "...".
        if (value == null || value.length() <= maxChars) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    private static void clientStatus(Component message) {
        // Shown to the local player in yellow, or logged when there is no player.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.YELLOW), false);
        } else {
            AutoRecipesMod.LOGGER.info("[auto_recipes/terminal] {}", message.getString());
        }
    }

    /**
     * Summaries for the current dimension whose colony is missing from the new list are dropped, so
     * those colonies stop counting. Other dimensions keep their earlier state.
     */
    private static void updateSummariesFromEntries(List<TerminalBuildingEntry> newEntries) {
        ResourceLocation currentDimension = currentDimension();
        Map<SummaryKey, Boolean> states = new HashMap<>();
        for (TerminalBuildingEntry entry : newEntries) {
            // A colony with several buildings counts as available if any building has requests;
            // for example, false then true merges to true.
            states.merge(new SummaryKey(entry.dimension(), entry.colonyId()), entry.totalRequestCount() > 0,
                    (existing, current) -> existing || current);
        }
        if (currentDimension != null) {
            // Only keys for the current dimension are pruned; summaries for other dimensions are
            // left alone.
            summaryStates.keySet().removeIf(key -> key.dimension().equals(currentDimension) && !states.containsKey(key));
        }
        // Goes through updateSummaryState so that a change to available can start a peek.
        for (Map.Entry<SummaryKey, Boolean> entry : states.entrySet()) {
            updateSummaryState(entry.getKey(), entry.getValue());
        }
    }

    private static void updateSummaryState(SummaryKey key, boolean hasTeachableRecipes) {
        // A missing key or a stored false both count as not available, so only a change to true
        // can trigger the peek.
        boolean wasAvailable = Boolean.TRUE.equals(summaryStates.put(key, hasTeachableRecipes));
        if (!wasAvailable && hasTeachableRecipes && hudHidden && key.dimension().equals(currentDimension())) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ != null) {
                // The peek lasts until 60 game ticks from now, measured on the world clock.
                hudTeachingPeekUntilTick = minecraft.f_91073_.m_46467_() + HUD_TEACHING_PEEK_TICKS;
            }
        }
    }

    private static boolean isTeachingPeekActive(Minecraft minecraft) {
        // The peek ends when the stored tick is reached, or at once if there is no world.
        return hudTeachingPeekUntilTick != Long.MIN_VALUE
                && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_46467_() < hudTeachingPeekUntilTick;
    }

    private static ResourceLocation currentDimension() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns null when there is no world; callers treat that as no current dimension.
        return minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_46472_().m_135782_();
    }

    /**
     * Holds the authorized message together with a retry counter that tryOpenPendingBuilding
     * lowers on each failed tick.
     */
    private static final class PendingOpen {
        private final AuthorizedOpenRemoteBuildingMessage message;
        private int ticksRemaining;

        private PendingOpen(AuthorizedOpenRemoteBuildingMessage message, int ticksRemaining) {
            this.message = message;
            this.ticksRemaining = ticksRemaining;
        }
    }

    /**
     * Identifies teaching availability by the building's dimension and colony ID.
     */
    private record SummaryKey(ResourceLocation dimension, int colonyId) {}

    public record TerminalViewState(String search, int scroll, ResourceLocation dimension, int colonyId) {
        /**
         * Starting view: empty search, scroll 0, no dimension and colony -1.
         */
        private static final TerminalViewState EMPTY = new TerminalViewState("", 0, null, -1);
    }
}
