/*
 * Checks Native.gps84_to_gcj02, which returns latitude then longitude: a point in Shanghai must
 * move 300 to 800 m to the south-east, and a point in Paris must come back unchanged.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.bridevia.classes.Native;

import org.junit.Test;

/** WGS-84 to GCJ-02. */
public class NativeTest extends AppBase {

    @Test
    public void shiftsAPointInChinaByAFewHundredMetres() {
        double[] gcj = Native.gps84_to_gcj02(31.2304, 121.4737);
        // A degree of latitude is about 111320 m; a degree of longitude is shorter by
        // cos(latitude), about 0.855 at 31.23 degrees.
        double north = (gcj[0] - 31.2304) * 111320;
        double east = (gcj[1] - 121.4737) * 111320 * Math.cos(Math.toRadians(31.2304));
        double metres = Math.hypot(north, east);
        assertTrue(metres + " m", metres > 300 && metres < 800);
        assertTrue("Shanghai moves south-east", north < 0 && east > 0);
    }

    @Test
    public void leavesAPointOutsideChinaAsItIs() {
        assertArrayEquals(new double[]{48.8566, 2.3522}, Native.gps84_to_gcj02(48.8566, 2.3522), 0);
    }
}
