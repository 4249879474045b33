// Stand-in for the card-reader SDK class com.newland.mtypex.instruction.AbstractResponse (a response instruction from the reader); only the members the reader code calls.
package com.newland.mtypex.instruction;

public abstract class AbstractResponse {
}
