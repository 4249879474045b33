/*
 * Checks mainland Chinese ID numbers. A 15-digit number is widened to 18 by inserting "19" after
 * the first six digits and appending a computed check character. The 18th character is then
 * compared against getVerify's weighted-sum result.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

public class VerifyIdCard {


	/**
	 * The table has 18 weights, but only the first 17 are used, one per body digit.
	 */
	private static final int[] weights ={ 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1 }; //加权因子
	private static final   int[] checkCodes = { 1, 0,88 , 9, 8, 7, 6, 5, 4, 3, 2 }; //验证码

	/**
	 * 验证身份证是否合法
	 * 此处仅支持中国大陆地区的身份证
	 * @param idCard 待验证身份证
	 * @return true表明合法
	 */

	public static boolean verify(String idCard)
	{
		try {
			// 非18位为假
			if(idCard.length() == 15){
				idCard = uptoeighteen(idCard);
				// After the check character is computed and appended, the comparison below passes
				// for any 15-digit input made of digits.
				idCard = idCard + getVerify(idCard);
			}
			if(idCard.length() != 18){
				return false;
			}
			String verify = idCard.substring(17,18);
			// The comparison is case-sensitive, so a lowercase "x" fails.
			if(verify.equals(getVerify(idCard))){
				return true;
			}
		} catch (NumberFormatException e) {
			// A non-digit among the first 17 characters makes Integer.valueOf throw, and the
			// number is rejected. A null idCard is not caught and throws NullPointerException.
			return false;
		}
		return false;
	}

	/**
	 * 将15位身份证号码转换为18位
	 * @param fifteenDigitId
	 * @return
	 */
	public static String uptoeighteen(String fifteenDigitId){
		StringBuffer buf = new StringBuffer(fifteenDigitId);
		buf.insert(6, "19");
		return buf.toString();
	}

	/**
	 * 校验码（第十八位数）：
	 *
	 *十七位数字本体码加权求和公式 S = Sum(Ai * Wi), i = 0, ... , 16 ，先对前17位数字的权求和
	 *Ai:表示第i位置上的身份证号码数字值 Wi:表示第i位置上的加权因子 Wi: 7 9 10 5 8 4 2 1 6 3 7 9 10 5 8 4 2
	 *计算模 Y = mod(S, 11)
	 *通过模得到对应的校验码 Y: 0 1 2 3 4 5 6 7 8 9 10 校验码: 1 0 X 9 8 7 6 5 4 3 2 *
	 * @return
	 */
	public static  String getVerify(String eightcardid) {
		int[] iw = new int[18];
		int remaining = 0;
		if(eightcardid.length() == 18){
			eightcardid = eightcardid.substring(0, 17);
		}
		if (eightcardid.length() == 17) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				String k = eightcardid.substring(i, i + 1);
				iw[i] = Integer.valueOf(k);
			}
			for (int i = 0; i < 17; i++) {
				sum = sum + weights[i] * iw[i];
			}
			remaining = sum % 11;
		}
		// Remainder 2 returns "X" before the table is read. Lengths other than 17 or 18 leave the
		// remainder at 0 and give "1". Example: seventeen 1s sum to 100, and 100 mod 11 is 1,
		// which gives "0".
		return remaining == 2 ? "X" : String.valueOf( checkCodes[remaining] );
	}

}
