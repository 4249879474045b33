// Stand-in for the mf reader SDK's GetUserDataListener: the shared
// com.dornenex.pos.listener.GetUserDataListener under the name some callers give it.
package com.mf.mpos.lefu;

public interface GetUserDataListener extends com.dornenex.pos.listener.GetUserDataListener {
}
