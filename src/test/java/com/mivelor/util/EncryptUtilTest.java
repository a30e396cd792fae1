package com.mivelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EncryptUtilTest {

    /**
     * The viewer sends "c-hi:" + createMapping(suffix); the camera reads it back from the ':'
     * on (MQTTManager) and from the "on_" presence message without it.
     */
    @Test
    public void tokenReadsBackInBothFormsAndPassesTheParser() {
        String suffix = "_Kitchen n:1;2-3";
        String mapping = EncryptUtil.createMapping(suffix);

        String value = "hi:" + mapping;
        assertEquals(suffix, EncryptUtil.createPassword(value.substring(value.indexOf(":"))));
        String commBody = "on_" + mapping;
        assertEquals(suffix, EncryptUtil.createPassword(commBody.substring(commBody.indexOf("_") + 1)));

        for (String c : new String[]{"-", ";", ":", "n"}) {
            assertFalse(c, mapping.contains(c));
        }
    }
}
