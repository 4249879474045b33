// Stand-in for the ID-card captor SDK's SWIG enum CardTypeForJava: which side of the card to capture.
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

/**
 * Unlike a SWIG enum class, this stub has no swigToEnum lookup.
 */
public final class CardTypeForJava {
    public static final CardTypeForJava ID_CARD_FRONT = new CardTypeForJava(0);
    public static final CardTypeForJava ID_CARD_BACK = new CardTypeForJava(1);

    private final int value;

    private CardTypeForJava(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
