/*
 * Mutable start parameters: transaction type, time, date, amounts and card-type restrictions.
 */
package com.zaldalia.p27.lib.lefu;

public class StartPBOCParam {
    /**
     * Boxed Byte, so it stays null unless a caller sets it.
     */
    public Byte transactionType; //交易类型
    public String time;
    public String date;

    public String authorizedAmount;			//授权金额
    public String otherAmount;				//其他金额

    public boolean forbidContactCard = false;
    public boolean forbidContactlessCard = false;
    public boolean forbidMagicCard = false;
    /**
     * Unlike the three forbid flags, which default to false, this defaults to true.
     */
    public boolean forceOnline = true;				//强制联机
}
