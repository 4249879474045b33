// Stand-in for the card-reader SDK class com.newland.mtype.Module (a reader module); only the members the reader code calls.
package com.newland.mtype;

public interface Module {
}
