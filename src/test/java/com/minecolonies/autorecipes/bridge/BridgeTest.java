/*
 * Tests the bridge that lets a staffed hut with a simple crafting module answer colony requests.
 * Each test gets a fresh TestWorld and its request manager. builderHut builds a hut at x 10 that
 * knows one recipe, a log into four planks, and shares a nine-slot inventory with the test. The
 * tests cover a request being crafted and delivered, a tick-driven coordinator registering
 * resolvers on an existing hut, resolvers surviving NBT and buffer round trips, unstaffed or
 * unsupported huts getting no bridge, and the cap of five active orders.
 */
package com.minecolonies.autorecipes.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.StandardFactoryController;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.autorecipes.TestWorld;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.SimpleCraftingModule;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.colony.requestsystem.management.manager.StandardRequestManager;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class BridgeTest {
    private final TestWorld world = new TestWorld();
    private final StandardRequestManager manager = (StandardRequestManager) world.colony.getRequestManager();
    /**
     * Added to the builder hut as its handler, so count reads the hut's own stock.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(9);

    /** A builder's hut that knows planks from a log; staffed when asked, its resolvers registered as a new hut's are. */
    private AbstractBuilding builderHut(JobEntry job, boolean staffed) {
        AbstractBuilding hut = world.hut("builder", 10, 1);
        SimpleCraftingModule module = hut.addModule(new SimpleCraftingModule(job));
        WorkerBuildingModule worker = hut.addModule(new WorkerBuildingModule(job));
        if (staffed) {
            // Only this branch staffs the hut. unstaffedOrUnsupportedHutsGetNoBridge passes false
            // to check that no bridge appears.
            worker.assignCitizen(Optional::empty);
        }
        hut.addHandler(inventory);
        module.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(RecipeStorage.builder()
            .withInputs(List.of(new ItemStorage(TestWorld.stack("minecraft:oak_log", 1)))).withGridSize(2)
            .withPrimaryOutput(TestWorld.stack("minecraft:oak_planks", 4)).build()));
        hut.registerResolvers();
        return hut;
    }

    private IRequest<?> requestPlanks(int count) {
        // Each call makes a new citizen hut at x 20 + count, so orders of different sizes come
        // from different requesters.
        return manager.getRequestForToken(world.hut("citizen", 20 + count, 1).createRequest(new Stack(TestWorld.stack("minecraft:oak_planks", 1), count, 1)));
    }

    private int count(String id) {
        int total = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            // Items are compared by identity, which works because TestWorld.stack returns the one
            // Item registered for each id.
            total += inventory.getStackInSlot(slot).m_41720_() == TestWorld.stack(id, 1).m_41720_() ? inventory.getStackInSlot(slot).m_41613_() : 0;
        }
        return total;
    }

    @Test
    void aBuildersBridgeCraftsAColonyRequestAndDeliversIt() {
        AbstractBuilding hut = builderHut(ModJobs.builder.get(), true);
        inventory.insertItem(0, TestWorld.stack("minecraft:oak_log", 3), false);
        // The request resolver is expected first and the production resolver second.
        assertEquals(List.of(BridgedCraftingRequestResolver.class, BridgedCraftingProductionResolver.class),
            hut.getResolvers().stream().map(Object::getClass).toList());
        assertEquals(RecipeScope.BRIDGED_PUBLIC, CraftingScopeService.scopeOf(hut, hut.getModule(SimpleCraftingModule.class)));

        IRequest<?> request = requestPlanks(4);
        assertEquals(RequestState.COMPLETED, request.getState());
        assertEquals("[4 minecraft:oak_planks]", request.getDeliveries().toString());
        // One log makes four planks, so a request for 4 uses exactly one of the three logs and
        // leaves 2.
        assertEquals(2, count("minecraft:oak_log"));
        // The hut-to-requester delivery is assigned to the player resolver. It is found by
        // scanning that resolver's requests for the first Delivery.
        Delivery delivery = (Delivery) manager.getPlayerResolver().getAllAssignedRequests().stream().map(t -> manager.getRequestForToken(t).getRequest())
            .filter(Delivery.class::isInstance).findFirst().orElseThrow();
        assertEquals(hut.getLocation(), delivery.getStart());
        assertEquals(request.getRequester().getLocation(), delivery.getTarget());
    }

    @Test
    void anExistingHutGetsItsResolversFromTheCoordinator() {
        AbstractBuilding hut = builderHut(ModJobs.builder.get(), true);
        // With its resolvers removed and only an unrelated token in the assignment store, the hut
        // looks like an existing hut with no bridge resolvers.
        for (IRequestResolver<?> resolver : hut.getResolvers()) {
            manager.getResolverHandler().removeResolver(resolver);
        }
        IToken<?> ownResolver = new StandardToken(UUID.randomUUID());
        manager.getProviderResolverAssignmentDataStore().getAssignments().put(hut.getId(), List.of(ownResolver));

        // Nothing is registered after 39 ticks but everything is after 41, so the coordinator acts
        // on tick 40 or 41.
        world.host.tick(39);
        assertTrue(hut.getResolvers().isEmpty());
        world.host.tick(2);
        // The unrelated token plus the two bridge resolvers make three, so the existing assignment
        // is kept rather than replaced.
        assertEquals(3, manager.getProviderResolverAssignmentDataStore().getAssignments().get(hut.getId()).size());
        assertEquals(List.of(BridgedCraftingRequestResolver.class, BridgedCraftingProductionResolver.class),
            hut.getResolvers().stream().map(Object::getClass).toList());
        assertTrue(world.colony.isDirty());
        assertEquals(BridgeResolverRegistrar.RegistrationResult.ALREADY_REGISTERED, BridgeResolverRegistrar.ensureRegistered(hut));
    }

    @Test
    void resolversSurviveSavingAndLoadingThroughTheirFactories() throws Throwable {
        AbstractBuilding hut = builderHut(ModJobs.miner.get(), true);
        for (IRequestResolver<?> resolver : hut.getResolvers()) {
            StandardFactoryController controller = StandardFactoryController.getInstance();
            // Each resolver is copied twice, once through NBT and once through a byte buffer. The
            // controller hands both copies to the resolver's own factory.
            IRequestResolver<?> loaded = controller.deserialize(controller.serialize(resolver));
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            controller.serialize(buffer, resolver);
            IRequestResolver<?> received = controller.deserialize(buffer);
            for (IRequestResolver<?> copy : List.of(loaded, received)) {
                assertSame(resolver.getClass(), copy.getClass());
                assertEquals(resolver.getId(), copy.getId());
                assertEquals(resolver.getLocation(), copy.getLocation());
                // Both resolver types carry the job entry. assertSame shows the copy holds the
                // registered miner entry itself, not an equal copy.
                assertSame(ModJobs.miner.get(), copy instanceof BridgedCraftingRequestResolver request ? request.getJobEntry()
                    : ((BridgedCraftingProductionResolver) copy).getJobEntry());
            }
        }
    }

    @Test
    void unstaffedOrUnsupportedHutsGetNoBridge() {
        AbstractBuilding unstaffed = builderHut(ModJobs.builder.get(), false);
        inventory.insertItem(0, TestWorld.stack("minecraft:oak_log", 3), false);
        // With no worker the module keeps PRIVATE_SELF scope, no bridge resolver takes the
        // request, and it stays CREATED.
        assertEquals(RecipeScope.PRIVATE_SELF, CraftingScopeService.scopeOf(unstaffed, unstaffed.getModule(SimpleCraftingModule.class)));
        assertEquals(RequestState.CREATED, requestPlanks(4).getState());

        // Clearing the buildings removes the unstaffed hut, which also sits at x 10, before
        // builderHut adds the cook hut there.
        world.colony.getServerBuildingManager().getBuildings().clear();
        AbstractBuilding cook = builderHut(ModJobs.register("cook").get(), true);
        manager.getProviderResolverAssignmentDataStore().getAssignments().put(cook.getId(), List.of(new StandardToken(UUID.randomUUID())));
        // 41 ticks is past the point where the coordinator registered the builder's resolvers in
        // anExistingHutGetsItsResolversFromTheCoordinator. The empty list therefore shows that the
        // cook job is refused, not merely waiting.
        world.host.tick(41);
        assertTrue(cook.getResolvers().isEmpty());
    }

    @Test
    void atMostFiveOrdersAreActiveAndMissingInputsFailTheCraft() {
        builderHut(ModJobs.builder.get(), true);
        // The inventory starts with no logs, so each accepted order waits for inputs. Orders 1 to
        // 5 fill the limit and the sixth is left unassigned.
        IRequest<?> first = requestPlanks(1);
        for (int i = 2; i <= 5; i++) {
            assertEquals(RequestState.ASSIGNED, requestPlanks(i).getState(), "order " + i + " waits for its logs");
        }
        assertEquals(RequestState.CREATED, requestPlanks(6).getState(), "a sixth order is not taken");

        // The chain runs from the plank request to a PublicCrafting child and from there to a
        // Stack child asking for logs.
        IRequest<?> crafting = manager.getRequestForToken(first.getChildren().iterator().next());
        assertInstanceOf(PublicCrafting.class, crafting.getRequest());
        IToken<?> logs = crafting.getChildren().iterator().next();
        assertInstanceOf(Stack.class, manager.getRequestForToken(logs).getRequest());
        // The log request is marked completed although no logs reached the inventory. The craft
        // therefore lacks its inputs, fails, and sends no deliveries to the crafting request or to
        // the original order.
        manager.updateRequestState(logs, RequestState.COMPLETED);
        assertEquals(RequestState.FAILED, crafting.getState());
        assertTrue(crafting.getDeliveries().isEmpty());
        assertTrue(first.getDeliveries().isEmpty());
    }
}
