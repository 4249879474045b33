// Stand-in for the reader SDK's interface of parameters that are sent as TLV items.
package com.landicorp.mpos.reader;

import com.landicorp.mpos.util.BERTLV;

import java.util.List;

public interface MPosPackTLVInterface {
	List<BERTLV> toTLVs() throws Exception;
}
