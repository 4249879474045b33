// Stand-in for the OCR SDK's licence check CDKey (activation-code check). Licence checks stay in
// force and there is no key here: no activation code is valid.
package com.kernal.bankcard.lisence;

public class CDKey {
    public boolean checkjhm(String activationCode, String machineCode, String serial) {
        return false;
    }
}
