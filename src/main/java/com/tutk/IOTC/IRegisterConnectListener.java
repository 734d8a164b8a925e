/*
 * Callbacks receiving the SID and the AV index as ints.
 */
package com.tutk.IOTC;

public interface IRegisterConnectListener {

    public void receiveSID(final int sid);

    public void receiveAvIndex(final int index);
}
