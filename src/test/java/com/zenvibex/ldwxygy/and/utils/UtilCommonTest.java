/*
 * Pins the parsing of BOX(lon lat,lon lat) strings and the MD5 hex format.
 */
package com.zenvibex.ldwxygy.and.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilCommonTest {

    @Test
    public void boxStringGivesItsNumbersAndCentre() {
        assertArrayEquals(new double[]{114.2, 37.8, 114.9, 38.3}, UtilCommon.getLongLatFromBoxString("BOX(114.2 37.8,114.9 38.3)"), 1e-9);
        // (100+102)/2 = 101 and (30+32)/2 = 31; a space after the comma still parses.
        assertArrayEquals(new double[]{101, 31}, UtilCommon.getCenterLongLatFromBoxString("BOX(100 30, 102 32)"), 1e-9);
    }

    @Test
    public void md5IsLowerCaseHexWithLeadingZeros() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilCommon.md5("abc"));
        // The hash of "a" begins with 0, so dropping leading zeros would fail here.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", UtilCommon.md5("a"));
    }
}
