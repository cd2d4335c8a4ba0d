package org.briviro.briviro

import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import net.fabricmc.loader.Knot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BriviroTest {
    private val a = "11111111-1111-1111-1111-111111111111"
    private val b = "22222222-2222-2222-2222-222222222222"
    private val file = File("config/blanketTPM/player_data.json")

    /**
     * Joins the commands with newlines and drops the last element of lines(), which is the empty
     * string after the final println; with no output at all the result is empty.
     */
    private fun run(vararg commands: String): List<String> {
        val out = ByteArrayOutputStream()
        Knot.launch(commands.joinToString("\n").reader(), PrintStream(out))
        return out.toString().lines().dropLast(1)
    }

    @BeforeEach
    fun clean() { File("config").deleteRecursively() }

    @Test
    fun positionsAreSavedAndRestored() {
        run("join $a overworld 5.5 64 5.5", "join $b the_end 7.5 64 7.5", "leave $a")
        assertEquals(setOf(a, b), JsonParser.parseString(file.readText()).asJsonObject.keySet())
        // b is saved without a leave command because the console leaves every player when its
        // input ends; a's saved spot 5.5 64 5.5 replaces the join position.
        assertEquals(listOf("$a overworld 5.5 64.0 5.5 invulnerable"), run("join $a overworld 0.5 64 0.5", "list"))
    }

    @Test
    fun teleportLiftsAndProtectsForThreeSeconds() {
        val lines = run("setblock overworld 10 64 10 white_carpet", "join $a overworld 0.5 64 0.5", "tp $a overworld 10.5 64 10.5", "list", "wait 4", "list")
        assertEquals(listOf("$a overworld 10.0 65.0 10.0 invulnerable", "$a overworld 10.0 65.0 10.0"), lines)
        // Only the test thread may remain non-daemon, so ending the protection must not leave a
        // thread that keeps the JVM alive.
        assertEquals(listOf(Thread.currentThread()), Thread.getAllStackTraces().keys.filter { !it.isDaemon })
    }

    @Test
    fun requestTeleportLifts() {
        assertEquals(listOf("$a overworld 3.0 65.0 3.0 invulnerable"), run("setblock overworld 3 64 3 red_carpet", "join $a overworld 0.5 64 0.5", "move $a 3.5 64 3.5", "list"))
    }

    @Test
    fun portalLiftsInTheDestinationAndProtects() {
        val lines = run("setblock the_nether 3 64 3 red_carpet", "join $a overworld 3.5 64 3.5", "join $b overworld 0.5 64 0.5", "portal $a the_nether", "portal $b the_end", "list")
        assertEquals(listOf("$a the_nether 3.0 65.0 3.0 invulnerable", "$b the_end 0.5 64.0 0.5 invulnerable"), lines)
    }

    @Test
    fun spawnLifts() {
        assertEquals(listOf("$a overworld 3.0 65.0 3.0 invulnerable"), run("setblock overworld 3 64 3 red_carpet", "join $a overworld 3.5 64 3.5", "list"))
    }

    @Test
    fun unsafeSavedSpotIsNotRestoredAndIsDropped() {
        run("join $a overworld -5.5 64 -5.5")
        // The saved spot -5.5 64 -5.5 floors to block -6 64 -6, where stone makes it unsafe; the
        // later run with air there still starts at 0.5 because the spot was dropped.
        val lines = run("setblock overworld -6 64 -6 stone", "join $a overworld 0.5 64 0.5", "list", "setblock overworld -6 64 -6 air", "join $a overworld 0.5 64 0.5", "list")
        assertEquals(listOf("$a overworld 0.5 64.0 0.5", "$a overworld 0.5 64.0 0.5"), lines)
    }

    @Test
    fun onlyBlocksWithCollisionLiftAndStackedCarpetsLiftByTwo() {
        val lines = run("setblock overworld 1 64 1 cornflower", "setblock overworld 5 64 5 white_carpet", "setblock overworld 5 65 5 white_carpet", "join $a overworld 1.5 64 1.5", "join $b overworld 5.5 64 5.5", "list")
        // The cornflower has no collision, so a stays at 64, while two stacked carpets lift b from
        // 64 to 66.
        assertEquals(listOf("$a overworld 1.5 64.0 1.5", "$b overworld 5.0 66.0 5.0 invulnerable"), lines)
    }

    @Test
    fun brokenFileIsLoggedAndTheServerGoesOn() {
        file.parentFile.mkdirs()
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err))
        try {
            for (text in listOf("", "{broken")) {
                file.writeText(text)
                assertEquals(listOf("$a overworld 0.5 64.0 0.5"), run("join $a overworld 0.5 64 0.5", "list"))
            }
        } finally { System.setErr(stderr) }
        assertTrue(err.toString().contains("Invalid JSON format in player locations file"))
    }
}
