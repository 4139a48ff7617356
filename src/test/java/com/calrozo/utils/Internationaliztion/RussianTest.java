/*
 * Checks that Russian.getStringForPluralNumber picks the right form: 1 and 21 take the one form, 3
 * the few form, and 5 and 11 the many form.
 */
package com.calrozo.utils.Internationaliztion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RussianTest {

    private static final int ONE = 1, FEW = 2, MANY = 3;

    @Test
    public void picksRussianPluralForm() {
        int[][] numberToForm = {{1, ONE}, {3, FEW}, {5, MANY}, {11, MANY}, {21, ONE}};
        for (int[] pair : numberToForm) {
            assertEquals("form for " + pair[0], pair[1],
                    Russian.getStringForPluralNumber(pair[0], ONE, FEW, MANY));
        }
    }
}
