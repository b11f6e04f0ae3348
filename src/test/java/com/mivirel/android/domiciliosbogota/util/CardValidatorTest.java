package com.mivirel.android.domiciliosbogota.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Card entry (J16/J20): the brand comes from the prefix and the length; anything else is refused. */
public class CardValidatorTest {

    @Test
    public void brandFromPrefixAndLength() {
        assertEquals(0, CardValidator.getCardType("4111111111111111"));
        assertEquals(1, CardValidator.getCardType("5500000000000004"));
        assertEquals(2, CardValidator.getCardType("340000000000009"));
        assertEquals(4, CardValidator.getCardType("30000000000004"));
    }

    @Test
    public void wrongLengthOrLettersAreRefused() {
        assertEquals(-1, CardValidator.getCardType("411111111111"));
        assertEquals(-1, CardValidator.getCardType("4111abcd11111111"));
        assertEquals(-1, CardValidator.getCardType(""));
    }
}
