/*
 * Runs evaluate and evaluateWithRounding on rule strings of "|"-separated condition:expression
 * tiers, with P standing for the order value and an optional L tier for a cap. The static limit is
 * reset before each test because its value is shared across tests.
 */
package com.mivirel.android.domiciliosbogota.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The delivery fee that checkout re-checks (J19): tiered rules, chained conditions and the cap. */
public class DeliveryFeeUtilsTest {

    @Before
    public void noCap() {
        // Static and shared by every test, so it is reset here to keep one test's value out of the
        // next.
        DeliveryFeeUtils.limit = 0;
    }

    @Test
    public void lastMatchingTierGivesTheFee() {
        // For 15000 only "P" matches, giving 3000; for 25000 both tiers match and the later one
        // gives 25000*0.1 = 2500.
        String rule = "fee|P:3000|P>=20000:P*0.1";
        assertEquals(3000, DeliveryFeeUtils.evaluate(15000, rule), 0);
        assertEquals(2500, DeliveryFeeUtils.evaluate(25000, rule), 0);
    }

    @Test
    public void chainedConditionsCombineWithAndAndOr() {
        // "y" is and and "o" is or: 3000 meets 1000<P<5000 and gives 1000, while 8000 meets
        // P>=5000 and gives 0.
        String rule = "fee|P>1000yP<5000:1000|P>=5000oP=0:0";
        assertEquals(1000, DeliveryFeeUtils.evaluate(3000, rule), 0);
        assertEquals(0, DeliveryFeeUtils.evaluate(8000, rule), 0);
    }

    @Test
    public void capLimitsTheFee() {
        // 50000*0.2 = 10000 is cut to the 4000 cap, while 10000*0.2 = 2000 stays under it.
        assertEquals(4000, DeliveryFeeUtils.evaluate(50000, "fee|P:P*0.2|L:4000"), 0);
        assertEquals(2000, DeliveryFeeUtils.evaluate(10000, "fee|P:P*0.2|L:4000"), 0);
        assertEquals(10000, DeliveryFeeUtils.evaluate(50000, "fee|P:P*0.2"), 0);
    }

    @Test
    public void threeConditionsCombineInTheirOrder() {
        // The conditions are read left to right as (P>1000 and P<5000) or P=0, so 0 gives 1000,
        // while 8000 fails both and keeps the first tier's 3000.
        String rule = "fee|P:3000|P>1000yP<5000oP=0:1000";
        assertEquals(1000, DeliveryFeeUtils.evaluate(3000, rule), 0);
        assertEquals(1000, DeliveryFeeUtils.evaluate(0, rule), 0);
        assertEquals(3000, DeliveryFeeUtils.evaluate(8000, rule), 0);
    }

    @Test
    public void expressionsWithSeveralOperatorsGiveTheirValue() {
        assertEquals(3000, DeliveryFeeUtils.evaluate(20000, "fee|P:P*0.1+1000"), 0);
        // Multiplication binds before addition in either order: 20000*0.1+1000 = 3000.
        assertEquals(3000, DeliveryFeeUtils.evaluate(20000, "fee|P:1000+P*0.1"), 0);
        assertEquals(3000, DeliveryFeeUtils.evaluateWithRounding(20000, "fee|P:P*0.1+1000"), 0);
        assertEquals(2500, DeliveryFeeUtils.evaluateWithRounding(20000, "fee|P:P/10+500"), 0);
        assertEquals(3000, DeliveryFeeUtils.evaluateWithRounding(20000, "fee|P:3000"), 0);
    }
}
