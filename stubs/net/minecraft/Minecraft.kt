// Stand-in for Minecraft 1.20.1's classes that the mod uses, under their intermediary names.
package net.minecraft

import java.util.Optional
import java.util.UUID
import kotlin.math.floor
import net.minecraft.server.MinecraftServer

class class_243(val field_1352: Double, val field_1351: Double, val field_1350: Double)

data class class_2338(val x: Int, val y: Int, val z: Int) {
    fun method_10263() = x
    fun method_10264() = y
    fun method_10260() = z
    fun method_10074() = class_2338(x, y - 1, z)
    fun method_10084() = class_2338(x, y + 1, z)
}

class class_3611

object class_3612 {
    val field_15908 = class_3611()
    val field_15910 = class_3611()
}

class class_3610(private val fluid: class_3611?) {
    fun method_39360(fluid: class_3611) = this.fluid === fluid
}

class class_265(private val empty: Boolean) {
    fun method_1110() = empty
}

class class_2248(val id: String) {
    private val defaultState = class_2680(this)
    fun method_9564() = defaultState
    override fun toString() = "Block{minecraft:$id}"
}

class class_2680(private val block: class_2248) {
    private val id = block.id
    private val fluid = when (id) { "water" -> class_3612.field_15910; "lava" -> class_3612.field_15908; else -> null }
    /**
     * Collision comes from the id alone: air, water, lava, ids containing flower and ids ending in
     * grass have none, whereas Minecraft uses each block's own shape.
     */
    private val noCollision = id == "air" || fluid != null || id.contains("flower") || id.endsWith("grass")
    fun method_26204() = block
    fun method_26215() = id == "air"
    fun method_26220(world: class_3218, pos: class_2338) = class_265(noCollision)
    fun method_26225() = !noCollision && !id.contains("carpet")
    fun method_26227() = class_3610(fluid)
    fun method_26219() = id.startsWith("redstone")
}

class class_5321

class class_3218(private val key: class_5321) {
    val blocks = HashMap<class_2338, class_2680>()
    fun method_8320(pos: class_2338) = blocks[pos] ?: AIR
    fun method_22347(pos: class_2338) = method_8320(pos).method_26215()
    fun method_31600() = 320
    fun method_27983() = key
    fun method_22339(pos: class_2338) = if ((pos.y + 1 until method_31600()).any { method_8320(class_2338(pos.x, it, pos.z)).method_26225() }) 0 else 15

    companion object {
        val field_25179 = class_5321()
        val field_25181 = class_5321()
        private val AIR = class_2248("air").method_9564()
    }
}

class class_2784

class class_5459 {
    class class_5460
}

open class class_1297

class class_3222(val field_13995: MinecraftServer, private var world: class_3218, private val uuid: UUID, private var pos: class_243) : class_1297() {
    private var yaw = 0f
    private var pitch = 0f
    @Volatile var invulnerable = false
        private set

    fun method_5667() = uuid
    fun method_19538() = pos
    fun method_24515() = class_2338(floor(pos.field_1352).toInt(), floor(pos.field_1351).toInt(), floor(pos.field_1350).toInt())
    fun method_36454() = yaw
    fun method_36455() = pitch
    fun method_5684(invulnerable: Boolean) { this.invulnerable = invulnerable }
    fun method_51469() = world

    fun method_14251(world: class_3218, x: Double, y: Double, z: Double, yaw: Float, pitch: Float) {
        this.world = world
        pos = class_243(x, y, z)
        this.yaw = yaw
        this.pitch = pitch
    }

    fun method_5859(x: Double, y: Double, z: Double) { pos = class_243(x, y, z) }

    fun method_5731(world: class_3218): class_1297 {
        this.world = world
        return this
    }

    fun method_34225() {}

    /**
     * Always empty, and method_5731 below only swaps the world and keeps the coordinates;
     * Minecraft looks for or builds a destination portal.
     */
    fun method_30330(world: class_3218, pos: class_2338, destIsNether: Boolean, border: class_2784): Optional<class_5459.class_5460> = Optional.empty()
}

class class_3244(val field_14140: class_3222)
