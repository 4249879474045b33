// Stand-in for the ID-card OCR SDK's MathRandom: a random whole number from 0 to 9.
package dalbelia.idcard.android;

import java.util.Random;

public class MathRandom {
    private final Random random = new Random();

    public int PercentageRandom() {
        return random.nextInt(10);
    }
}
