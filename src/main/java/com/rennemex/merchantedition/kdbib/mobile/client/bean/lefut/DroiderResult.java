/*
 * Wraps a list of QuestionVO entries, each with an id, question and answer.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class DroiderResult{


    public ArrayList<QuestionVO> qstnList;
}
