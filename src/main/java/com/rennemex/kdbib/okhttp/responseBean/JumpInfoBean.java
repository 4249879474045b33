/*
 * Response bean extending NewBaseResponseBean whose object nests an isAllow flag and a JumpInfo
 * named swipeCardPlan.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class JumpInfoBean extends NewBaseResponseBean {
    @Override
    public String toString() {
        return "JumpInfoBean{" +
                "object=" + object +
                '}';
    }

    public Obj object;

    /**
     * Declares no toString, so the outer toString prints object in the default class-name-and-hash
     * form.
     */
    public class Obj {
        public String isAllow;
        public JumpInfo swipeCardPlan;

        public String getIsAllow() {
            return isAllow;
        }

        public void setIsAllow(String isAllow) {
            this.isAllow = isAllow;
        }
    }



}
