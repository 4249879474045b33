/*
 * Feeds raw answer strings to SimpleObserver.onNext and checks the JSONEntity that the anonymous
 * subclass receives in onParse, once for a success answer with a payload and once for an error
 * answer with only a code and message.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Answers go through SimpleObserver, which parses them into the type its subclass names.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONEntityTest {

    /**
     * onParse writes it and the assertions read it; JUnit makes a new instance for each test, so
     * nothing carries over between tests.
     */
    private JSONEntity<UserInfoBean> parsed;

    private final SimpleObserver<JSONEntity<UserInfoBean>> observer = new SimpleObserver<JSONEntity<UserInfoBean>>() {
        @Override
        public void onParse(JSONEntity<UserInfoBean> entity) {
            parsed = entity;
        }
    };

    @Test
    public void successAnswerCarriesCodeAndPayload() {
        // The assertions follow onNext directly, so parsing and the onParse call happen inside
        // onNext.
        observer.onNext("{\"code\":\"0000\",\"msg\":\"成功\",\"object\":{\"accountName\":\"张三\",\"idNo\":\"110101199001011234\"}}");
        assertEquals("0000", parsed.getCode());
        assertEquals("张三", parsed.getObject().getAccountName());
        assertEquals("110101199001011234", parsed.getObject().getIdNo());
    }

    @Test
    public void errorAnswerCarriesCodeAndMessageWithoutPayload() {
        observer.onNext("{\"returnCode\":\"0001\",\"returnMsg\":\"登录超时\"}");
        assertEquals("0001", parsed.getReturnCode());
        assertEquals("登录超时", parsed.getReturnMsg());
        // The error answer has no object key, so no payload is built.
        assertNull(parsed.getObject());
    }
}
