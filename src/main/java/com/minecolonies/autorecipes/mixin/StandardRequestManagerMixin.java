/*
 * Keeps the per-colony terminal teaching snapshot cache in step with the request manager. Creating
 * any request marks the colony's snapshot dirty. A state change to COMPLETED or CANCELLED marks it
 * dirty only while the manager still returns a request for that token. Both hooks run at RETURN,
 * after the manager has applied its own changes.
 */
package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.autorecipes.network.TerminalTeachingSnapshotCache;
import com.minecolonies.core.colony.requestsystem.management.manager.StandardRequestManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the server-side terminal snapshot dirty when requests are created,
 * completed or cancelled.
 */
@Mixin(value = StandardRequestManager.class, remap = false)
public abstract class StandardRequestManagerMixin
{
    /**
     * The manager's colony, passed to the snapshot cache and used to look the token up again.
     */
    @Shadow @Final private IColony colony;

    /**
     * Invalidates after every newly created request.
     */
    @Inject(method = "createRequest", at = @At("RETURN"))
    private <T extends IRequestable> void autoRecipes$createRequest(final IRequester requester,
        final T object,
        final CallbackInfoReturnable<IToken<?>> cir)
    {
        TerminalTeachingSnapshotCache.markDirty(colony);
    }

    /**
     * Invalidates when a request that is still known to the manager is completed or cancelled.
     */
    @Inject(method = "updateRequestState", at = @At("RETURN"))
    private void autoRecipes$updateRequestState(final IToken<?> token,
        final RequestState newState,
        final CallbackInfo ci)
    {
        // Without a colony or token there is nothing to look up, so the state change is ignored.
        if (colony == null || token == null)
        {
            return;
        }

        if (newState == RequestState.COMPLETED || newState == RequestState.CANCELLED)
        {
            try
            {
                // If no request is returned for the token, the snapshot is left as is. Any
                // RuntimeException from the lookup or the marking is swallowed, so it cannot
                // propagate out of updateRequestState.
                if (colony.getRequestManager().getRequestForToken(token) != null)
                {
                    TerminalTeachingSnapshotCache.markDirty(colony);
                }
            }
            catch (final RuntimeException ignored)
            {
                // A failed lookup leaves the snapshot untouched.
            }
        }
    }
}
