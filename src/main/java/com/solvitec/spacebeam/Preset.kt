package com.solvitec.spacebeam

/** Snapshot of a visual state: all PropertyControl snapshots + flip/rotation
 *  flags + symmetry axis. */
data class Preset(
    val controlSnapshots: Map<String, PropertyControl.Snapshot>,
    val flipX: Float,
    val flipY: Float,
    val rot180: Boolean,
    val axis: Int
)
