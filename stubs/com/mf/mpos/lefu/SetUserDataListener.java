// Stand-in for the mf reader SDK's SetUserDataListener: the shared
// com.dornenex.pos.listener.SetUserDataListener under the name some callers give it.
package com.mf.mpos.lefu;

public interface SetUserDataListener extends com.dornenex.pos.listener.SetUserDataListener {
}
