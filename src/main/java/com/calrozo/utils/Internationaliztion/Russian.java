package com.calrozo.utils.Internationaliztion;

public class Russian {

    /**
     * Picks the Russian plural form for the number: one for 1, 21, 31...; few for 2-4, 22-24...;
     * many for 0, 5-20, 25-30... (11-14 take many).
     */
    public static int getStringForPluralNumber(int number, int oneResId, int fewResId, int manyResId) {
        int lastDigit = Math.abs(number) % 10;
        int lastTwoDigits = Math.abs(number) % 100;

        if (lastDigit == 1 && lastTwoDigits != 11)
            return oneResId;
        if (lastDigit >= 2 && lastDigit <= 4 && (lastTwoDigits < 12 || lastTwoDigits > 14))
            return fewResId;
        return manyResId;
    }
}
