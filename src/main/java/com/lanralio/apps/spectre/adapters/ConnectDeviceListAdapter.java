package com.lanralio.apps.spectre.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the watches a scan found, in the order found, each with its name above its address. The
 * list is the caller's, so notifyDataSetChanged shows its changes.
 */
public class ConnectDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    public ConnectDeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
