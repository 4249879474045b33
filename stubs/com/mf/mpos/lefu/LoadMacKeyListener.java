// Stand-in for the mf reader SDK's LoadMacKeyListener: the shared
// com.dornenex.pos.listener.LoadMacKeyListener under the name some callers give it.
package com.mf.mpos.lefu;

public interface LoadMacKeyListener extends com.dornenex.pos.listener.LoadMacKeyListener {
}
