/*
 * Records where each player is when they disconnect, saves those positions to a JSON file, and
 * when that player's entity next loads, teleports them back if isPositionSafe accepts the spot.
 * The UUID-keyed map is the shared state: DISCONNECT and SERVER_STOPPED write it to disk,
 * SERVER_STARTED merges the file back in, and ENTITY_LOAD uses each entry once and removes it.
 * checkIfPlayerStuck and checkPlayerSafety queue work on the player's field_13995 executor and
 * move a player upward past blocked positions.
 */
package org.briviro.briviro

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.mojang.logging.LogUtils

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import kotlin.math.floor

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_2338
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3612

class Briviro : ModInitializer {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * An entry lasts from disconnect or file load until that player's entity next loads, so later
     * saves no longer contain entries that have been used.
     */
    private val playerLocations: MutableMap<UUID, class_243> = mutableMapOf()
    /**
     * This is a relative path, so it resolves against the process working directory.
     */
    private val locationsFile = File("config/blanketTPM/player_data.json")

    companion object {
        // Set first thing in onInitialize, and reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var instance: Briviro
            private set
    }

    override fun onInitialize() {
        instance = this

        ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
            val player = handler.field_14140
            // Overwrites any earlier entry for the same UUID, then rewrites the whole file.
            playerLocations[player.method_5667()] = player.method_19538()
            savePlayerLocations()
        }

        ServerEntityEvents.ENTITY_LOAD.register { entity, world ->
            if (entity is class_3222) {
                val savedPos = playerLocations[entity.method_5667()]
                if (savedPos != null) {
                    // Flooring picks the containing block, so x = -0.5 gives block -1, where toInt
                    // alone would give 0.
                    val playerPos = class_2338(floor(savedPos.field_1352).toInt(), floor(savedPos.field_1351).toInt(), floor(savedPos.field_1350).toInt())
                    if (isPositionSafe(playerPos, world)) {
                        entity.method_14251(world, savedPos.field_1352, savedPos.field_1351, savedPos.field_1350, entity.method_36454(), entity.method_36455())
                    }
                    // The entry is dropped even when the spot was rejected, so a rejected position
                    // is not retried.
                    playerLocations.remove(entity.method_5667())
                }
            }
        }

        ServerLifecycleEvents.SERVER_STARTED.register { _ ->
            ensureDirectoryExists()
            // putAll merges into the map, so any entries already in memory stay unless the file
            // has the same UUID.
            loadPlayerLocations()
        }

        ServerLifecycleEvents.SERVER_STOPPED.register { _ ->
            ensureDirectoryExists()
            savePlayerLocations()
        }
    }

    fun checkIfPlayerStuck(player: class_3222, world: class_3218) {
        // The body runs later on this executor, not during the call.
        player.field_13995.execute {
            val pos = player.method_24515()
            val state = world.method_8320(pos)

            if (isPositionSafe(pos, world)) {
                if (state.method_26215()) {
                    state.method_26220(world, pos).method_1110()
                }
                // Applies the same checks to the block one above the player.
                if (world.method_8320(pos.method_10084()).method_26215()) {
                    world.method_8320(pos.method_10084()).method_26220(world, pos.method_10084()).method_1110()
                }
                checkPlayerSafety(player, world)
            }
        }
    }

    private fun checkPlayerSafety(player: class_3222, world: class_3218) {
        player.field_13995.execute {
            val pos = player.method_24515()
            var currentY = pos.method_10264()
            // Move up until a non-solid spot or the world top is reached
            while (currentY < world.method_31600() &&
                !world.method_22347(class_2338(pos.method_10263(), currentY, pos.method_10260())) &&
                !world.method_8320(class_2338(pos.method_10263(), currentY, pos.method_10260())).method_26220(world, class_2338(pos.method_10263(), currentY, pos.method_10260())).method_1110()) {
                currentY++
            }

            // Teleports only if the loop moved, using the integer x and z, so the player lands on
            // the block's corner rather than their old horizontal offset.
            if (currentY != pos.method_10264()) {
                player.method_14251(world, pos.method_10263().toDouble(), currentY.toDouble(), pos.method_10260().toDouble(), player.method_36454(), player.method_36455())
            }
        }
    }

    private fun isPositionSafe(pos: class_2338, world: class_3218): Boolean {
        val belowPos = pos.method_10074()
        val upPos = pos.method_10084()
        val upUpPos = upPos.method_10084()
        val blockState = world.method_8320(pos)
        // Matching is by substring of the block's toString, so any block whose text contains these
        // words counts.
        val isCarpet = blockState.method_26204().toString().contains("carpet")
        val isFlower = blockState.method_26204().toString().contains("flower")
        val isTallGrass = blockState.method_26204().toString().contains("tall_grass")

        // Any of these at pos returns true at once, so none of the later checks run for them.
        if (blockState.method_26215() || isCarpet || isFlower || isTallGrass) {
            return true
        }
        // The block at pos and the two above it must all pass method_22347.
        if (!world.method_22347(pos) || !world.method_22347(upPos) || !world.method_22347(upUpPos)) {
            return false
        }

        val belowState = world.method_8320(belowPos)
        // The block below must pass method_26225, and its fluid must be neither of the two listed
        // fluids.
        if (!belowState.method_26225() || belowState.method_26227().method_39360(class_3612.field_15908) || belowState.method_26227().method_39360(class_3612.field_15910)) {
            return false
        }

        val collisionShape = world.method_8320(pos).method_26220(world, pos)
        if (!collisionShape.method_1110()) {
            return false
        }

        // Void check
        if (world.method_27983() == class_3218.field_25181 && pos.method_10264() < 0) {
            return false
        }
        if (world.method_27983() == class_3218.field_25179 && pos.method_10264() < -10) {
            return false
        }

        if (world.method_8320(pos).method_26204().method_9564().method_26219() || world.method_8320(upPos).method_26204().method_9564().method_26219()) {
            return false
        }

        // Last check: method_22339 at pos must return at least 7, so 6 fails.
        return world.method_22339(pos) >= 7
    }

    private fun ensureDirectoryExists() {
        val directory = File("config/blanketTPM")
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    private fun savePlayerLocations() {
        // Write errors are logged and not rethrown, so a failed save does not interrupt disconnect
        // or shutdown.
        val json = gson.toJson(playerLocations)
        try {
            FileWriter(locationsFile).use { writer ->
                writer.write(json)
            }
        } catch (e: IOException) {
            LogUtils.getLogger().error("Failed to save player locations", e)
        }
    }

    private fun loadPlayerLocations() {
        if (locationsFile.exists()) {
            try {
                val json = String(Files.readAllBytes(Paths.get(locationsFile.toURI())))
                val type = object : TypeToken<Map<UUID, class_243>>() {}.type
                // Gson returns null for an empty file, hence the fallback; on a syntax error the
                // catch below logs it and leaves the map as it was.
                playerLocations.putAll(gson.fromJson(json, type) ?: emptyMap())
            } catch (e: IOException) {
                LogUtils.getLogger().error("Failed to load player locations", e)
            } catch (e: JsonSyntaxException) {
                LogUtils.getLogger().error("Invalid JSON format in player locations file", e)
            }
        }
    }
}
