/*
 * Zips parallel arrays into TestLocations with ids 0, 1, 2 and so on; lats sets the length, so
 * lngs and accuracies must be at least as long.
 */
package com.brateria.location;

public class TestLocationArrayFactory {

    public static TestLocation[] buildTestLocationArray(double[] lats, double[] lngs, float[] accuracies) {
        TestLocation[] testLocations = new TestLocation[lats.length];

        for(int i = 0; i < lats.length; ++i) {
            testLocations[i] = new TestLocation(Integer.toString(i), lats[i], lngs[i], accuracies[i]);
        }
        return testLocations;
    }

}
