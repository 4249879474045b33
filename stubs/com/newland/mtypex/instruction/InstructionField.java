// Stand-in for the card-reader SDK class com.newland.mtypex.instruction.InstructionField (the mark of a field of an instruction); only the members the reader code calls.
package com.newland.mtypex.instruction;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InstructionField {

    Class<?> codec();

    String description() default "";

    int index();

    int maxLength();

    int minLength() default 0;
}
