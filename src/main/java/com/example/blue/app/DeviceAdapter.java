/*
 * Turns a caller's list of BluetoothDevice into rows of the platform's two-line list item, reusing
 * recycled rows. The list is kept by reference, so getCount and getItem read whatever it holds
 * when the list view asks.
 */
package com.example.blue.app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the devices of the list it is given, a name and an address each. The caller changes that
 * list and then calls notifyDataSetChanged.
 */
public class DeviceAdapter extends BaseAdapter {
   private Context mContext;
   private List<BluetoothDevice> mDevices;

   public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
      mContext = context;
      mDevices = devices;
   }

   @Override
   public int getCount() {
      return mDevices.size();
   }

   @Override
   public BluetoothDevice getItem(int position) {
      return mDevices.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The position doubles as the id, so an id does not follow a device when the list changes.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
         // A row is inflated only when the list view offers none to recycle.
         convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
      }
      BluetoothDevice device = getItem(position);
      ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
      ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
      return convertView;
   }
}
