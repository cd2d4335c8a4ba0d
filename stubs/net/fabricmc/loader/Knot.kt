// Stand-in for Fabric Loader: applies the mod's mixins with the Mixin library, calls its main entrypoints, then runs the server's console.
package net.fabricmc.loader

import com.google.gson.JsonParser
import java.io.PrintStream
import java.io.Reader
import java.net.URL
import net.fabricmc.api.ModInitializer
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.*

object Knot {
    private val gamePackages = listOf("org.briviro.", "net.minecraft.", "net.fabricmc.fabric.", "com.mojang.")
    internal val parent: ClassLoader = Knot::class.java.classLoader
    internal var transformer: IMixinTransformer? = null

    @JvmStatic
    fun main(args: Array<String>) {
        launch(System.`in`.reader(), System.out)
    }

    // Runs the start and the console on input until stop or its end; Mixin is set up once per process.
    fun launch(input: Reader, out: PrintStream) {
        val mod = JsonParser.parseReader(parent.getResourceAsStream("fabric.mod.json")!!.reader()).asJsonObject
        if (transformer == null) {
            MixinBootstrap.init()
            // Each entry is read as a string; Fabric Loader also accepts objects that name a
            // config and an environment.
            mod["mixins"].asJsonArray.forEach { Mixins.addConfiguration(it.asString) }
            val gotoPhase = MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java)
            gotoPhase.isAccessible = true
            gotoPhase(null, MixinEnvironment.Phase.INIT)
            gotoPhase(null, MixinEnvironment.Phase.DEFAULT)
        }
        val loader = GameClassLoader()
        // Only plain class names built through a public no-argument constructor work here; Fabric
        // Loader also takes entries with a language adapter, such as a Kotlin object.
        mod["entrypoints"].asJsonObject["main"].asJsonArray.forEach { (loader.loadClass(it.asString).getConstructor().newInstance() as ModInitializer).onInitialize() }
        val server = loader.loadClass("net.minecraft.server.MinecraftServer").getConstructor().newInstance()
        server.javaClass.getMethod("runConsole", Reader::class.java, PrintStream::class.java).invoke(server, input, out)
    }

    internal fun classBytes(name: String) = parent.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() } ?: throw ClassNotFoundException(name)

    // Child-first for the mod's, Minecraft's and Fabric API's classes, each passed through Mixin's transformer.
    private class GameClassLoader : ClassLoader(parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (gamePackages.none { name.startsWith(it) }) return super.loadClass(name, resolve)
            findLoadedClass(name) ?: transformer!!.transformClassBytes(name, name, classBytes(name)).let { defineClass(name, it, 0, it.size) }
        }
    }
}

// The Mixin service of this loader, found through META-INF/services.
class KnotMixinService : MixinServiceAbstract(), IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private data class Key(val name: String) : IPropertyKey

    override fun getName() = "Knot"
    override fun isValid() = true
    override fun getClassProvider() = this
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider() = null
    override fun getClassTracker() = null
    override fun getAuditTrail() = null
    override fun getPlatformAgents() = listOf<String>()
    override fun getPrimaryContainer() = ContainerHandleVirtual(name)
    override fun getResourceAsStream(name: String) = Knot.parent.getResourceAsStream(name)
    override fun offer(internal: IMixinInternal) { if (internal is IMixinTransformerFactory) Knot.transformer = internal.createTransformer() }

    override fun getClassPath() = arrayOf<URL>()
    override fun findClass(name: String) = findClass(name, true)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, Knot.parent)
    override fun findAgentClass(name: String, initialize: Boolean) = findClass(name, initialize)
    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int) = ClassNode().also { ClassReader(Knot.classBytes(name)).accept(it, readerFlags) }

    override fun resolveKey(name: String): IPropertyKey = Key(name)
    override fun <T> getProperty(key: IPropertyKey): T = getProperty(key, null as T)
    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey, defaultValue: T) = properties.getOrDefault(key, defaultValue) as T
    override fun setProperty(key: IPropertyKey, value: Any?) { properties[key] = value }
    override fun getPropertyString(key: IPropertyKey, defaultValue: String?) = properties[key]?.toString() ?: defaultValue

    private companion object { val properties = HashMap<IPropertyKey, Any?>() }
}
