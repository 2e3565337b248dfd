/*
 * Helpers for Bluetooth Low Energy: three methods test a GATT characteristic's property bitmask
 * for write, read or notify support, and one checks that the device's Bluetooth adapter exists and
 * is switched on.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

@TargetApi(18)
public class BluetoothUtils {

  /**
   * Either write flag counts, so a characteristic that only allows writes without response is
   * still reported as writable.
   */
  public static boolean isWritable(BluetoothGattCharacteristic characteristic) {
    return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
  }

  public static boolean isReadable(BluetoothGattCharacteristic characteristic) {
    return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
  }

  public static boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
    return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ;
  }

  public static boolean isBluetoothEnabled(Context context) {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager.getAdapter();
    // The adapter is null on devices without Bluetooth hardware, and that case is reported as not
    // enabled.
    return adapter != null && adapter.isEnabled();
  }

}
