/*
 * Hooks the player's experience grant methods so that, for server players, points and levels pass
 * through XpLimitManager before they are applied. A point grant is trimmed at its head and flagged
 * in a thread-local until it returns. Level grants made while that flag is set pass through
 * unfiltered, because the point filter has already counted the level-ups those points cause.
 */
package com.normenia.xplimiter.mixin;

import com.normenia.xplimiter.XpLimitManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerExperienceMixin {
    // Set while points are being granted so level-ups caused by those points are not counted twice.
    @Unique
    private static final ThreadLocal<Boolean> XP_LIMITER_PROCESSING_POINTS = ThreadLocal.withInitial(() -> false);

    @ModifyVariable(method = "giveExperiencePoints", at = @At("HEAD"), argsOnly = true)
    private int xpLimiter$filterPoints(int requestedPoints) {
        // Players that are not server players are left untouched.
        if ((Object) this instanceof ServerPlayer player) {
            // The flag is set before filtering so that any level grant made inside this point
            // grant sees it.
            XP_LIMITER_PROCESSING_POINTS.set(true);
            return XpLimitManager.filterExperiencePoints(player, requestedPoints);
        }
        return requestedPoints;
    }

    @Inject(method = "giveExperiencePoints", at = @At("RETURN"))
    private void xpLimiter$finishPoints(int requestedPoints, CallbackInfo callback) {
        // remove() drops the thread's value, so the next get() returns the initial false.
        if ((Object) this instanceof ServerPlayer) XP_LIMITER_PROCESSING_POINTS.remove();
    }

    @ModifyVariable(method = "giveExperienceLevels", at = @At("HEAD"), argsOnly = true)
    private int xpLimiter$filterLevels(int requestedLevels) {
        // This is checked first, so level-ups nested inside a point grant are not counted a second
        // time.
        if (XP_LIMITER_PROCESSING_POINTS.get()) return requestedLevels;
        if ((Object) this instanceof ServerPlayer player) {
            return XpLimitManager.filterExperienceLevels(player, requestedLevels);
        }
        return requestedLevels;
    }
}
