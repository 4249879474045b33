// Stand-in for the reader SDK's SetUserDataListener of the TY reader: the shared
// com.dornenex.pos.listener.SetUserDataListener under the name some callers give it.
package com.cylalix.lfmposlib.listener;

public interface SetUserDataListener extends com.dornenex.pos.listener.SetUserDataListener {
}
