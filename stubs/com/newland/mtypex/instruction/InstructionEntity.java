// Stand-in for the card-reader SDK class com.newland.mtypex.instruction.InstructionEntity (the mark of a request instruction and its response); only the members the reader code calls.
package com.newland.mtypex.instruction;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InstructionEntity {

    int[] code();

    Class<?> responseClass();
}
