package com.solvitec.spacebeam

/**
 * Upper bound, presumably in seconds, on one frame step, keeping a long stall from becoming one
 * large jump.
 */
private const val MAX_FRAME_DELTA = 0.1f
