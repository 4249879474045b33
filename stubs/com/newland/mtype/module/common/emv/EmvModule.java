// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.EmvModule (the reader's EMV kernel); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

public interface EmvModule extends Module {

    EmvTransController getEmvTransController(EmvControllerListener listener);

    void addAID(AIDConfig aid);

    void addCAPublicKey(byte[] rid, CAPublicKey key);

    void clearAllAID();

    void deleteAID(byte[] aid);

    void clearAllCAPublicKey(byte[] rid);

    void deleteCAPublicKey(byte[] rid, int index);

    EmvCardInfo getAccountInfo(Object request);
}
