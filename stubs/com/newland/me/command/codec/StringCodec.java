// Stand-in for the card-reader SDK class com.newland.me.command.codec.StringCodec (the field codec for a string); only the members the reader code calls.
package com.newland.me.command.codec;

public class StringCodec {
}
