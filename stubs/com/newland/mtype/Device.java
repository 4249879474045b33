// Stand-in for the card-reader SDK class com.newland.mtype.Device (the connected reader); only the members the reader code calls.
package com.newland.mtype;

import com.newland.mtype.tlv.TLVPackage;

import java.io.InputStream;

public interface Device {

    Module getStandardModule(ModuleType type);

    DeviceInfo getDeviceInfo();

    TLVPackage getDeviceParams(int tag);

    void setDeviceParams(TLVPackage params);

    void reset();

    void updateApp(InputStream in);
}
