/*
 * Carries the card-swipe fee and settlement settings from a server response: the payload under the
 * object key lands in an Obj whose fields are all Strings. Rates, amounts and flags therefore
 * arrive as text such as "0.003600" or "500.00", and whoever uses them must parse them. The outer
 * toString embeds Obj's toString, giving one readable line for logging.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import com.google.gson.annotations.SerializedName;

public class SwipInfoShowBean extends NewBaseResponseBean {


    /**
     * object : {"cardRate":"10:00:10","upperLimitFee":"500.00","lowerLimitFee":"1.00","computeMode":"1","rate":"0.003600","fixationCost":"2.00","upperLimitCost":"150.00","lowerLimitCost":"4.50","singleLimit":"5000.00","singleUpperLimit":"5000.00","singleLowerLimit":"0.00","DF42":"20011600","SettleType":"1"}
     */

    public Obj object;

    /**
     * A null object prints as object=null rather than throwing, because string concatenation turns
     * null into "null".
     */
    @Override
    public String toString() {
        return "SwipInfoShowBean{" +
                "object=" + object +
                '}';
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing SwipInfoShowBean; any key
     * missing from the input leaves its field null.
     */
    public class Obj {
        public String enableT0BalanceCheck;//是否开启T+0时刷时做额度校验0： 关闭，1：开启
        public String cardRate;//10:00:10刷卡费率
        public String upperLimitFee;//500.00封顶金额
        public String lowerLimitFee;//1.00保底金额
        public String computeMode;//1费率扣率方式,0扣率，1费率
        /**
         * Held as text, so the six decimal places of "0.003600" survive unchanged; no fee is
         * computed in this class.
         */
        public String rate;//0.003600扣率费率
        public String fixationCost;//2.00固定手续费
        /**
         * Paired with lowerLimitCost as the per-transaction fee bounds; in the sample above they
         * are 4.50 and 150.00.
         */
        public String upperLimitCost;//150.00单笔刷卡手续费上限
        public String lowerLimitCost;//4.50单笔刷卡手续费下限
        public String limitAmount;//月限总额
        public String servRate;

        public String settleDate;//结算日期，M/D/二进制串表式
        public String settleWeek;//结算星期，周/二进制串表式
        /**
         * The sample value "5000.00" equals singleUpperLimit in the same sample; the comparison
         * against an amount happens outside this class.
         */
        public String singleLimit;//5000.00单笔 小于5000走快捷，大于走小额
        public String singleLowerLimit;//单笔刷卡下限
        public String singleUpperLimit;//单笔刷卡上限
        public String t1LimitAmount;//t1拉卡拉限额
        public String settleDayMD;//结算日期（M/D）
        public String settleDayT1;//结算日期（M/D）
        public String DF42;//20011600结算结构码
        /**
         * The JSON sample spells this key "SettleType" while the field is settleType, so both
         * spellings are mapped onto this field.
         */
        @SerializedName(value = "settleType", alternate = {"SettleType"})
        public String settleType;//结算方式,1-T0，2-T1，3-伙刷，xxx
        public String cardRate_YSF;//银商付费率 刷卡费率


        /**
         * Prints most fields in its own order and labels settleType as SettleType; a new field
         * shows up here only if it is added by hand.
         */
        @Override
        public String toString() {
            return "Obj{" +
                    "cardRate='" + cardRate + '\'' +
                    ", upperLimitFee='" + upperLimitFee + '\'' +
                    ", lowerLimitFee='" + lowerLimitFee + '\'' +
                    ", computeMode='" + computeMode + '\'' +
                    ", rate='" + rate + '\'' +
                    ", fixationCost='" + fixationCost + '\'' +
                    ", upperLimitCost='" + upperLimitCost + '\'' +
                    ", lowerLimitCost='" + lowerLimitCost + '\'' +
                    ", settleDate='" + settleDate + '\'' +
                    ", settleWeek='" + settleWeek + '\'' +
                    ", limitAmount='" + limitAmount + '\'' +
                    ", singleLimit='" + singleLimit + '\'' +
                    ", singleLowerLimit='" + singleLowerLimit + '\'' +
                    ", singleUpperLimit='" + singleUpperLimit + '\'' +
                    ", t1LimitAmount='" + t1LimitAmount + '\'' +
                    ", settleDayMD='" + settleDayMD + '\'' +
                    ", settleDayT1='" + settleDayT1 + '\'' +
                    ", DF42='" + DF42 + '\'' +
                    ", SettleType='" + settleType + '\'' +
                    ", enableT0BalanceCheck='" + enableT0BalanceCheck + '\'' +
                    ", cardRate_YSF='" + cardRate_YSF + '\'' +
                    '}';
        }
    }
}
