// Stand-in for the card-reader SDK class com.newland.me.command.codec.IntegerCodec (the field codec for an integer); only the members the reader code calls.
package com.newland.me.command.codec;

public class IntegerCodec {
}
