/*
 * Hooks five methods of class_3222 so that, when each returns, Briviro's checkIfPlayerStuck runs
 * with the player and a world. The hooks for teleport and moveToWorld pass the destination world
 * they receive; the hooks for onSpawn and requestTeleport pass the player's own world from the
 * shadowed method_51469. The teleport, moveToWorld and requestTeleport hooks also call
 * method_5684(true) and queue method_5684(false) three seconds later on one shared scheduler
 * thread.
 */
package org.briviro.briviro.mixin;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2784;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5459;

import org.briviro.briviro.Briviro;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerEntityMixin {

    /**
     * Bound by Mixin to the target class's own method, this supplies the player's world where the
     * hooked method takes no world argument.
     */
    @Shadow
    public abstract class_3218 method_51469();


    // Clears the temporary invulnerability granted after a teleport; one daemon thread for all players
    @Unique
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, task -> {
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive, so resets still pending at shutdown are
        // simply dropped.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * At RETURN the handler runs after teleport has finished, so the stuck check sees the position
     * after the move.
     */
    @Inject(method = "teleport(Lnet/minecraft/server/world/ServerWorld;DDDFF)V", at = @At("RETURN"))
    private void onTeleport(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of class_3222
        // when compiled.
        class_3222 player = (class_3222) (Object) this;
        player.method_5684(true);

        Briviro.Companion.getInstance()
                .checkIfPlayerStuck(player, targetWorld);

        // This lambda runs on the scheduler thread, not on the thread that called teleport.
        scheduler.schedule(() -> {
            player.method_5684(false);
        }, 3, TimeUnit.SECONDS);
    }

    @Inject(method = "moveToWorld", at = @At("RETURN"))
    private void onMoveToWorld(class_3218 targetWorld, CallbackInfoReturnable<class_1297> cir) {
        class_3222 player = (class_3222) (Object) this;
        player.method_5684(true);
        Briviro.Companion.getInstance().checkIfPlayerStuck(player, targetWorld);
        scheduler.schedule(() -> {
            player.method_5684(false);
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Unlike the teleport hooks, spawning sets no flag and queues no reset.
     */
    @Inject(method = "onSpawn", at = @At("RETURN"))
    private void onSpawn(CallbackInfo ci) {
        class_3222 player = (class_3222) (Object) this;
        Briviro.Companion.getInstance().checkIfPlayerStuck(player, this.method_51469());
    }

    @Inject(method = "requestTeleport", at = @At("RETURN"))
    public void onRequestTeleport(double destX, double destY, double destZ, CallbackInfo ci) {
        class_3222 player = (class_3222) (Object) this;
        player.method_5684(true);
        Briviro.Companion.getInstance()
                .checkIfPlayerStuck(player, this.method_51469());
        scheduler.schedule(() -> {
            player.method_5684(false);
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * The Optional held by cir is neither read nor replaced.
     */
    @Inject(method = "getPortalRect",at=@At("RETURN"))
    private void onUsePortal(class_3218 destWorld, class_2338 destPos, boolean destIsNether, class_2784 worldBorder, CallbackInfoReturnable<Optional<class_5459.class_5460>> cir) {
        class_3222 player = (class_3222) (Object) this;
        Briviro.Companion.getInstance().checkIfPlayerStuck(player, destWorld);
    }
}
