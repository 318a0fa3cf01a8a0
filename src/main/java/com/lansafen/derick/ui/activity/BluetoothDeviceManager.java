/*
 * Keeps two device lists, each paired with a string adapter that holds the same rows in the same
 * order, so a tapped row position picks the right BluetoothDevice. The constructor wires the
 * adapters and tap handlers, refreshDevices reloads the paired list, onClick restarts the search,
 * and the receiver appends found devices until the search ends. Connecting and writing happen on a
 * new thread, and the socket is closed whether the write succeeds or fails.
 */
package com.lansafen.derick.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lansafen.derick.util.LogUtils;
import com.lansafen.derick.util.ToastUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙设备管理
 * Fills the two lists of the print dialog: paired devices and devices found by a search. The
 * search button (this is its click listener) starts a search. A tap on a device connects to it
 * as a serial port (SPP over RFCOMM) and writes PrintBuffer.data, the receipt the caller built.
 */
public class BluetoothDeviceManager implements View.OnClickListener {

    /**
     * 串口服务(SPP)的UUID
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    private Button searchButton;
    /**
     * Changed only together with unbondedAdapter: every add or clear on one is matched on the
     * other, so row positions stay aligned.
     */
    private List<BluetoothDevice> unbondedDevices = new ArrayList<BluetoothDevice>();
    private List<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> unbondedAdapter;
    private ArrayAdapter<String> bondedAdapter;
    /**
     * Guards both register and unregister so neither runs twice; Android throws on unregistering a
     * receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Found devices come as broadcasts while a search runs; the receiver is dropped when the
     * search ends and registered again by the next one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are left out because refreshDevices lists them separately, and
                // contains keeps a device that is reported more than once from showing twice.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED
                        && !unbondedDevices.contains(device)) {
                    unbondedDevices.add(device);
                    unbondedAdapter.add(deviceLabel(device));
                    unbondedAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The receiver removes itself here, so the next search must register it again,
                // which onClick does first.
                unregisterReceiver();
                searchButton.setText("搜索设备");
                searchButton.setEnabled(true);
            }
        }
    };

    public BluetoothDeviceManager(Activity activity, ListView unbondedListView, ListView bondedListView, Button searchButton) {
        this.activity = activity;
        this.searchButton = searchButton;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Each adapter gets its own ArrayList, so clear and add on the adapter change only that
        // list.
        unbondedAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        bondedAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        unbondedListView.setAdapter(unbondedAdapter);
        bondedListView.setAdapter(bondedAdapter);
        unbondedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for unbondedDevices because that list and its adapter are
                // filled in the same order.
                print(unbondedDevices.get(position));
            }
        });
        bondedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                print(bondedDevices.get(position));
            }
        });

        // The callers start a search when Bluetooth is on, before they create this manager, so its
        // results are caught too. It may not report as running yet.
        if (bluetoothAdapter.isEnabled()) {
            registerReceiver();
        }
    }

    /**
     * Only swaps the button that the receiver and onClick update; it does not make this manager
     * the new button's click listener.
     */
    public void bindSearchButton(Button button) {
        this.searchButton = button;
    }

    /**
     * 显示已配对设备
     */
    public void refreshDevices() {
        // Both are cleared first so repeated calls do not stack duplicate rows.
        bondedDevices.clear();
        bondedAdapter.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            bondedDevices.add(device);
            bondedAdapter.add(deviceLabel(device));
        }
        bondedAdapter.notifyDataSetChanged();
    }

    /**
     * 搜索设备
     */
    @Override
    public void onClick(View v) {
        // Registered before discovery starts so no found broadcast is missed; the flag turns a
        // second registration into a no-op.
        registerReceiver();
        unbondedDevices.clear();
        unbondedAdapter.clear();
        unbondedAdapter.notifyDataSetChanged();
        // Cancelling a running search means the new one starts out empty, matching the lists that
        // were just cleared.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // With Bluetooth off no search starts, and the button stays as it is.
        if (bluetoothAdapter.startDiscovery()) {
            // The button stays disabled until the discovery-finished broadcast sets it back.
            searchButton.setText("正在搜索...");
            searchButton.setEnabled(false);
        }
    }

    /**
     * 连接打印机并发送打印数据, 在后台线程中进行
     */
    private void print(final BluetoothDevice device) {
        // A running search slows the connection down.
        bluetoothAdapter.cancelDiscovery();
        ToastUtils.showToast(activity, "正在连接打印机...");
        // The connect and write calls block, so they run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    // PrintBuffer.data is read when this thread runs, so whatever the buffer holds
                    // at that moment is what gets printed.
                    out.write(PrintBuffer.data);
                    out.flush();
                    ToastUtils.showToast(activity, "打印完成");
                } catch (IOException e) {
                    LogUtils.info("蓝牙连接错误: BluetoothDeviceManager连接打印机出错");
                    e.printStackTrace();
                    ToastUtils.showToast(activity, "连接打印机失败,请检查打印机是否开启");
                } finally {
                    // socket stays null only if creating it threw; once it exists it is closed,
                    // including after a failed connect or write.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    private String deviceLabel(BluetoothDevice device) {
        String name = device.getName();
        // Example: a device that reports no name is shown as 未知设备, with its address on a second
        // line.
        return (name == null ? "未知设备" : name) + "\n" + device.getAddress();
    }

    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            activity.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            activity.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }
}
