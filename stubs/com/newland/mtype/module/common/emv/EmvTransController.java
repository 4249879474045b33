// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.EmvTransController (one EMV transaction on the chip); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {

    void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline);

    void secondIssuance(SecondIssuanceRequest request);

    void cancelEmv();
}
