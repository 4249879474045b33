// Stand-in for the mf reader SDK's CloseDeviceListener: the TY reader's
// com.cylalix.lfmposlib.listener.CloseDeviceListener under the name some callers give it.
package com.mf.mpos.lefu;

public interface CloseDeviceListener extends com.cylalix.lfmposlib.listener.CloseDeviceListener {
}
