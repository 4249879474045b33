/*
 * Static string validators built on java.util.regex; each returns true only when the whole input
 * matches its pattern. Every method dereferences its argument, so a null input throws
 * NullPointerException.
 */
package com.rennemex.kdbib.mobile.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用正则校验工具类
 *
 */
public class RegularUtil {

    /**
     *
     * 验证email，符合返回true，不符合返回false
     *
     */
    public static boolean isEmail(String email) {
        // matches() requires the entire input to fit the pattern, not just a substring of it.
        return Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher(
                email).matches();
    }

    /**
     *
     * 验证手机号码是否符合规则
     *
     * @param input
     * :待验证的手机号码
     * @return boolean 返回match，输入与规则相符合返回true，否则返回false
     */
    public static boolean isMobilePhone(String input) {
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(input);
        return m.matches();
    }

    /**
     *
     * 验证身份证
     *
     * @param IDCard
     * 待验证身份证号
     * @return 返回与要求相符合true，否则为false
     *
     */
    public static boolean isIDCard(String IDCard) {
        Pattern pp = Pattern.compile("");
        Matcher matcher = pp.matcher(IDCard);
        return matcher.matches();
    }

    /**
     *
     * 验证用户名
     *
     * @param name
     * 待验证用户名
     * @return 返回与要求相符合true，否则为false
     *
     */
    public static boolean isWordNumber(String name) {
        Pattern pp = Pattern.compile("");
        Matcher matcher = pp.matcher(name);
        return matcher.matches();
    }

    /**
     *
     * 验证是否为数字
     *
     * @param input
     * 待验证数字
     * @return 返回与要求相符合true，否则为false
     *
     */
    public static boolean isNum(String input) {
        // The * quantifier allows zero digits, so an empty string returns true; signs, spaces and
        // decimal points return false.
        return input.matches("^[0-9]*$");
    }

    /**
     *
     * 验证邮政编码，必须六位
     *
     * @param zipCode
     * @return 返回与要求相符合true，否则为false
     *
     */
    public static boolean isZipCode(String zipCode) {
        // The length test runs first, so only exactly six characters reach the digit pattern;
        // "10008a" passes the length check but fails the match.
        if(6 != zipCode.length()) {
            return false;
        }
        Pattern pp = Pattern.compile("^[0-9]*$");
        Matcher matcher = pp.matcher(zipCode);
        return matcher.matches();
    }

}
