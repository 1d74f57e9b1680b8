/*
 * Checks the Web Mercator helpers worldX and worldY through reflection on the file class
 * NativePlaceMapKt. Renaming either helper or changing its Double parameter breaks this test only
 * at run time.
 */
package com.bravano.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** NativePlaceMap's Web Mercator helpers (private; reached by reflection). */
class MapProjectionTest {
    private fun world(name: String, value: Double) = Class.forName("com.bravano.app.NativePlaceMapKt")
        .getDeclaredMethod(name, Double::class.javaPrimitiveType).run { isAccessible = true; invoke(null, value) as Double }

    @Test
    fun worldCoordinatesRunFromZeroToOneAndClampAtTheMercatorLimit() {
        assertEquals(listOf(0.0, 0.5, 1.0), listOf(-180.0, 0.0, 180.0).map { world("worldX", it) })
        assertEquals(0.5, world("worldY", 0.0), 1e-12)
        assertEquals(0.0, world("worldY", 85.0511), 1e-6)
        assertEquals(1.0, world("worldY", -85.0511), 1e-6)
        // Latitudes past ±85.0511 clamp: 90 and -120 give exactly the limits' values.
        assertEquals(world("worldY", 85.0511), world("worldY", 90.0), 0.0)
        assertEquals(world("worldY", -85.0511), world("worldY", -120.0), 0.0)
    }
}
