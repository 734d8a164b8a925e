package com.tutk.P2PCam264.obj;

import com.tutk.DeviceResult;

/**
 * The cloud's reply to a registration: result 1 when done, else the reason.
 */
public class RegistResult extends DeviceResult {
}
