// Stand-in for the reader SDK's LoadPinKeyListener of the TY reader: the shared
// com.dornenex.pos.listener.LoadPinKeyListener under the name some callers give it.
package com.cylalix.lfmposlib.listener;

public interface LoadPinKeyListener extends com.dornenex.pos.listener.LoadPinKeyListener {
}
