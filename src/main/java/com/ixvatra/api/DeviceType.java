/*
 * String values that DeviceInfo.getDeviceType reports for the kind of device.
 */
package com.ixvatra.api;

public interface DeviceType {
    final String TV = "tv";
    final String PHONE = "phone";
    final String TABLET = "tablet";
}
