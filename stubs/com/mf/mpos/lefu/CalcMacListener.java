// Stand-in for the mf reader SDK's CalcMacListener: the shared
// com.dornenex.pos.listener.CalcMacListener under the name some callers give it.
package com.mf.mpos.lefu;

public interface CalcMacListener extends com.dornenex.pos.listener.CalcMacListener {
}
