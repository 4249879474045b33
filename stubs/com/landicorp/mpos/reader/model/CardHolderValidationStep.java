// Stand-in for the reader SDK's cardholder verification step.
package com.landicorp.mpos.reader.model;

public enum CardHolderValidationStep {
	COMPLETE
}
