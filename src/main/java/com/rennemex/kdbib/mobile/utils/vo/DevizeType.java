/*
 * Enumerates supported reader models, each tagged with an int code. getDevizeType maps a code back
 * to its constant. getDevizeTypeFromName maps model names, accepting several aliases per constant.
 * Both lookups return null when nothing matches. NULL stands for "no device", with code 99999 and
 * the empty name.
 */
package com.rennemex.kdbib.mobile.utils.vo;

import java.io.Serializable;

/*设备名称*/
public enum DevizeType implements Serializable {

    NULL(99999),
    N38(87986), //N38
    M35(69838), //M35, M35P
    C821(70923), //C821, C821E
    ME30(52360), //ME30
    M188(265431), //M188
    TY(8374090), //TY633, TYhestia711
    MF(8375000), //MF60
    IC(8374091), //I21B, M7
    Qpos(882352), //A19
    LD18(8375001),            //M18
    DL(8376000);              //P27
    private final int id;

    DevizeType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    /**
     * Each constant's code has a case, so getDevizeType(t.getValue()) returns t for every
     * constant; an unknown code gives Java null, not the NULL constant.
     */
    static public DevizeType getDevizeType(int id) {
        switch (id) {
            case 87986:
                return DevizeType.N38;
            case 69838:
                return DevizeType.M35;
            case 70923:
                return DevizeType.C821;
            case 52360:
                return DevizeType.ME30;
            case 8374090:
                return DevizeType.TY;
            case 265431:
                return DevizeType.M188;
            case 8375000:
                return DevizeType.MF;
            case 8374091:
                return DevizeType.IC;
            case 882352:
                return DevizeType.Qpos;
            case 8375001:
                return DevizeType.LD18;
            case 8376000:
                return DevizeType.DL;
            case 99999:
                return DevizeType.NULL;
            default:
                return null;
        }
    }

    /**
     * Matching is exact and case-sensitive, e.g. "M35p" works only because it is listed, while
     * "c821" returns null. A null name throws NullPointerException from the string switch.
     */
    static public DevizeType getDevizeTypeFromName(String name) {
        switch (name) {
            case "":
                return DevizeType.NULL;
            case "N38":
                return DevizeType.N38;
            case "M35":
            case "M35P":
            case "M35p":
                return DevizeType.M35;
            case "C821":
            case "C821E":
            case "C821e":
                return DevizeType.C821;
            case "ME30":
                return DevizeType.ME30;
            case "TY633":
            case "TY":
            case "TYhestia711":
                return DevizeType.TY;
            case "M188":
                return DevizeType.M188;
            case "MF":
            case "MF60":
                return DevizeType.MF;
            case "IC":
            case "I21B":
            case "M7":
                return DevizeType.IC;
            case "Qpos":
            case "A19":
                return DevizeType.Qpos;
            case "LD18":
            case "M18":
                return DevizeType.LD18;
            case "DL":
            case "P27":
                return DevizeType.DL;
            default:
                return null;
        }
    }
}
