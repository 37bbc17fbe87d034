package com.talmelia.hospital.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The amounts the pay screens show: padded to two decimals, with whatever label comes before. */
public class TextUtilTest {

    @Test
    public void wholeAmountGetsCents() {
        assertEquals("￥30.00", TextUtil.padToCents("￥30"));
        // The label before the amount is kept as it is.
        assertEquals("费用总额：￥275.00", TextUtil.padToCents("费用总额：￥275"));
    }

    @Test
    public void oneDecimalGetsItsSecondDigit() {
        assertEquals("￥128.50", TextUtil.padToCents("￥128.5"));
        // A zero before the point is kept.
        assertEquals("￥0.50", TextUtil.padToCents("￥0.5"));
    }

    @Test
    public void twoDecimalsStayAsTheyAre() {
        assertEquals("￥57.82", TextUtil.padToCents("￥57.82"));
        assertEquals("￥0.00", TextUtil.padToCents("￥0.00"));
    }
}
