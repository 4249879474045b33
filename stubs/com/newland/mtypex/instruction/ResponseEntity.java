// Stand-in for the card-reader SDK class com.newland.mtypex.instruction.ResponseEntity (the mark of a response instruction); only the members the reader code calls.
package com.newland.mtypex.instruction;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseEntity {
}
