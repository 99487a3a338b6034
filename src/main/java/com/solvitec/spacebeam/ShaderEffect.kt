package com.solvitec.spacebeam

/** A full-screen effect pass with its parameters; GL calls run on the renderer's thread. */
abstract class ShaderEffect(val id: String, val name: String, protected val activity: MainActivity) {
    val controls = ArrayList<PropertyControl>()

    /** Keeps [c] for [ctrl] and the panel, and in activity.controls for modulation and presets. */
    protected fun addControl(c: PropertyControl) {
        controls.add(c)
        activity.controls.add(c)
    }

    /** Current output of the control [id], or [default] when there is none. */
    fun ctrl(id: String, default: Float) = controls.firstOrNull { it.id == id }?.output ?: default

    open val needsMipmaps: Boolean get() = false
    open fun isBypassed() = false
    open fun reset() {}
    open fun update(deltaTime: Float) {}
    abstract fun init()
    abstract fun render(inputTexId: Int, outputFbo: Int, w: Int, h: Int)
    abstract fun release()
}
