// Stand-in for the reader SDK's com.elvotro.protol.android.ProtocolType: the command protocol
// version a card-reading command is sent in.
package com.elvotro.protol.android;

public enum ProtocolType {
    PROTOCOL_36
}
