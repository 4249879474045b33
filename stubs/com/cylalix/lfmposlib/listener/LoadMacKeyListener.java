// Stand-in for the reader SDK's LoadMacKeyListener of the TY reader: the shared
// com.dornenex.pos.listener.LoadMacKeyListener under the name some callers give it.
package com.cylalix.lfmposlib.listener;

public interface LoadMacKeyListener extends com.dornenex.pos.listener.LoadMacKeyListener {
}
