/*
 * Checks that PresetCodec turns a Preset into JSON text and back: a control's whole snapshot
 * survives the round trip, keys left out of the JSON take defaults, and a missing controls object
 * or control value raises JSONException.
 */
package com.solvitec.spacebeam

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PresetCodecTest {
    @Test fun aParametersWholeStateRoundTrips() {
        val c = PropertyControl("D_MIX", "STRENGTH", 0f, 1f, 0).apply {
            value = 1; isLfo = false; rate = 2; depth = 3; shape = "SQUARE"; smoothing = 4; isSynced = true; syncIndex = 5
            sensorAmounts[5] = 6; handAmount[3] = 7; faceAmount[2] = 8
        }
        val preset = PresetCodec.decode(PresetCodec.encode(Preset(mapOf(c.id to c.snapshot()), -1f, 1f, true, 0)))
        // A fresh control restored from the decoded snapshot must snapshot equal to the source, so
        // restore and snapshot carry the same fields.
        val back = PropertyControl("D_MIX", "STRENGTH", 0f, 1f, 0).apply { restore(preset.controlSnapshots.getValue(id)) }
        assertEquals(Preset(mapOf(c.id to c.snapshot()), -1f, 1f, true, 0), preset)
        assertEquals(c.snapshot(), back.snapshot())
    }

    @Test fun missingKeysTakeTheDefaults() {
        val fresh = PropertyControl("D_MIX", "STRENGTH", 0f, 1f, 7).snapshot()
        // Only v is given, so the expected preset shows the decoder's fallbacks: 1f, -1f, false
        // and 2, plus a fresh control snapshot.
        assertEquals(Preset(mapOf("D_MIX" to fresh), 1f, -1f, false, 2), PresetCodec.decode("""{"controls":{"D_MIX":{"v":7}}}"""))
    }

    @Test fun missingControlsOrValueThrows() {
        assertThrows(JSONException::class.java) { PresetCodec.decode("""{"axis":1}""") }
        assertThrows(JSONException::class.java) { PresetCodec.decode("""{"controls":{"D_MIX":{"r":1}}}""") }
    }
}
