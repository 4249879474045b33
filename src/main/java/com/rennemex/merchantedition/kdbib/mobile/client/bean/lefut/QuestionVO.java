/*
 * One question entry with qId, the question text and the answer, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class QuestionVO {

    public String qId;
    public String question;
    public String answer;
}
