/*
 * Pairs one question with its answer, both plain Strings declared in a single statement.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

/**
 * 常见问题答案
 */
public class UsualQuestion {
    public String question, answer;

    @Override
    public String toString() {
        return "UsualQuestion [question=" + question + ", answer=" + answer + "]";
    }
}
