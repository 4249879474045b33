// Stand-in for the native bank-card recognition engine (BankCardAPI). The engine is a device: it
// takes the NV21 frame it is handed and reads the card that a run or test sets through
// setSimulatedCard (number, then the bank's name, the card's name, its type and the bank code);
// without one nothing is read. RecognizeNV21 fills the number (and the bank code) into the given
// buffers and answers the count of digits read, 0 for none; GetBankInfo answers the card's bank
// record as "$name$card$type$code$".
package kernal.bankcard.android;

public class BankCardAPI {
    private static volatile String[] simulatedCard;

    public static void setSimulatedCard(String[] card) {
        simulatedCard = card;
    }

    public int RecognizeNV21(byte[] data, int width, int height, int[] rect, char[] number, int size,
                             int[] rectLeft, int[] rectRight, char[] code) {
        String[] card = simulatedCard;
        java.util.Arrays.fill(number, ' ');
        java.util.Arrays.fill(code, ' ');
        if (card == null || data == null || data.length < width * height) {
            return 0;
        }
        String digits = card[0];
        String bankCode = card.length > 4 ? card[4] : "";
        digits.getChars(0, Math.min(digits.length(), size), number, 0);
        bankCode.getChars(0, Math.min(bankCode.length(), code.length), code, 0);
        return Math.min(digits.length(), size);
    }

    public String GetBankInfo(String number) {
        String[] card = simulatedCard;
        if (card == null || !card[0].equals(number) || card.length < 5) {
            return "$$$$$";
        }
        return "$" + card[1] + "$" + card[2] + "$" + card[3] + "$" + card[4] + "$";
    }
}
