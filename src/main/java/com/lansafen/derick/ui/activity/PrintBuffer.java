package com.lansafen.derick.ui.activity;

/**
 * 打印数据
 * The ESC/POS bytes of the receipt to print. OrderUtil.printReceipt and
 * PurchaseHelper.printPurchase set them before the device dialog opens, and
 * BluetoothDeviceManager writes them to the printer the user taps.
 */
public class PrintBuffer {

    public static byte[] data;
}
