// Stand-in for the card-reader SDK class com.newland.me.command.codec.ByteArrayCodec (the field codec for bytes); only the members the reader code calls.
package com.newland.me.command.codec;

public class ByteArrayCodec {
}
