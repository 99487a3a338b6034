/*
 * Converts a Preset to a JSON string and back. encode writes the axis, flips and rot180 at the top
 * level, and one object per control name under "controls", with short keys for the snapshot
 * fields. decode reads the same keys back into a LinkedHashMap, filled in the order keys() returns
 * them. It falls back to a fixed default for every key except "controls" and "v".
 */
package com.solvitec.spacebeam

import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * JSON codec for [Preset]: one object per property under "controls"
 * (v = value, lfo = LFO on, r/d = LFO rate/depth, s = smoothing).
 *
 * - missing key -> default value;
 * - extra key -> ignored by the decoder;
 * - missing "controls" or "v" -> the decoder throws.
 */
object PresetCodec {

    fun encode(preset: Preset): String {
        val root = JSONObject()
        root.put("axis", preset.axis)
        // The flips are widened to Double, and decode reads them with optDouble and narrows them
        // back to Float.
        root.put("flipX", preset.flipX.toDouble())
        root.put("flipY", preset.flipY.toDouble())
        root.put("rot180", preset.rot180)
        val controlsJson = JSONObject()
        for ((name, s) in preset.controlSnapshots) {
            val o = JSONObject()
            o.put("v", s.value)
            o.put("lfo", s.isLfo)
            o.put("r", s.rate)
            o.put("d", s.depth)
            // The shape is kept as its string name, and decode falls back to "SINE".
            o.put("shape", s.shape)
            o.put("s", s.smoothing)
            o.put("synced", s.isSynced)
            o.put("syncIdx", s.syncIndex)
            o.put("sax", s.sensorAccelX)
            o.put("say", s.sensorAccelY)
            o.put("saz", s.sensorAccelZ)
            o.put("sp", s.sensorPitch)
            o.put("sro", s.sensorRoll)
            o.put("sy", s.sensorYaw)
            o.put("hi", s.handIndex)
            o.put("hm", s.handMiddle)
            o.put("hr", s.handRing)
            o.put("hp", s.handPinky)
            o.put("ha", s.handAngle)
            o.put("hd", s.handDist)
            o.put("fr", s.faceRot)
            o.put("fd", s.faceDist)
            o.put("fm", s.faceMouth)
            controlsJson.put(name, o)
        }
        root.put("controls", controlsJson)
        return root.toString()
    }

    /**
     * Throws JSONException on malformed text, a missing "controls", a control entry that is not an
     * object, or a missing or non-integer "v".
     */
    fun decode(json: String): Preset {
        val root = JSONObject(json)
        // These defaults match the renderer's starting state: axis 2, flipX 1, flipY -1 and no
        // half turn.
        val axis = root.optInt("axis", 2)
        val flipX = root.optDouble("flipX", 1.0).toFloat()
        val flipY = root.optDouble("flipY", -1.0).toFloat()
        val rot180 = root.optBoolean("rot180", false)
        val controls = LinkedHashMap<String, PropertyControl.Snapshot>()
        val controlsJson = root.getJSONObject("controls")
        val keys = controlsJson.keys()
        while (keys.hasNext()) {
            val name = keys.next()
            val o = controlsJson.getJSONObject(name)
            // Each absent field takes a fixed default: the LFO on at rate 200, depth 0 and SINE,
            // smoothing 500, sync index 3, sensor amounts 500, and hand and face amounts 0.
            controls[name] = PropertyControl.Snapshot(
                value = o.getInt("v"),
                isLfo = o.optBoolean("lfo", true),
                rate = o.optInt("r", 200),
                depth = o.optInt("d", 0),
                shape = o.optString("shape", "SINE"),
                smoothing = o.optInt("s", 500),
                isSynced = o.optBoolean("synced", false),
                syncIndex = o.optInt("syncIdx", 3),
                sensorAccelX = o.optInt("sax", 500),
                sensorAccelY = o.optInt("say", 500),
                sensorAccelZ = o.optInt("saz", 500),
                sensorPitch = o.optInt("sp", 500),
                sensorRoll = o.optInt("sro", 500),
                sensorYaw = o.optInt("sy", 500),
                handIndex = o.optInt("hi", 0),
                handMiddle = o.optInt("hm", 0),
                handRing = o.optInt("hr", 0),
                handPinky = o.optInt("hp", 0),
                handAngle = o.optInt("ha", 0),
                handDist = o.optInt("hd", 0),
                faceRot = o.optInt("fr", 0),
                faceDist = o.optInt("fd", 0),
                faceMouth = o.optInt("fm", 0)
            )
        }
        // The arguments are positional, in the constructor's order: controls, flipX, flipY,
        // rot180, axis.
        return Preset(controls, flipX, flipY, rot180, axis)
    }
}
