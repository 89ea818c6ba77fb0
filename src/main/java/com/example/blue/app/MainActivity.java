/*
 * Remote-control screen that scans for Bluetooth devices into a list, connects to a tapped device,
 * and sends one-byte commands through BluetoothService. Function buttons f1 to f8 send one letter
 * per click. Touching an arrow button starts a SendThread that calls back onSend, which resends
 * that arrow's digit until touch-up. The shared cmd field holds the last chosen command, and
 * mSendThreads tracks running threads per arrow. Status callbacks swap the device list for the
 * disconnect button and close the progress dialog. onDestroy stops searching, drops the listeners,
 * closes the service and stops every send thread.
 */
package com.example.blue.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarelin.btlib.BluetoothService;
import cn.drarelin.btlib.OnRecvDataListener;
import cn.drarelin.btlib.OnSearchDeviceListener;
import cn.drarelin.btlib.OnStatusChangeListener;

import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener,
      SwipeRefreshLayout.OnRefreshListener, OnSearchDeviceListener, OnStatusChangeListener, OnRecvDataListener,
      View.OnTouchListener, View.OnLongClickListener, SendThread.SendListener {
   private TextView btn_quit;
   private ImageButton btn_up;
   private ImageButton btn_down;
   private ListView lv;
   private SwipeRefreshLayout srl;
   private ImageButton btn_f1;
   private ImageButton btn_f2;
   private ImageButton btn_f3;
   private ImageButton btn_f4;
   private ImageButton btn_f5;
   private ImageButton btn_f6;
   private ImageButton btn_f7;
   private ImageButton btn_f8;
   private TextView btn_scan;
   private ImageButton btn_left;
   private ImageButton btn_right;
   private DeviceAdapter mAdapter;
   /**
    * Backing list for mAdapter, filled by the discovery callbacks and indexed by list position on
    * item click.
    */
   private List<BluetoothDevice> mDevices = new ArrayList<>();
   private TextView btn_disconnect;
   private BluetoothAdapter mBluetoothAdapter;
   /**
    * Last command character chosen by a click, long click or touch-down, written on the UI thread.
    */
   private char cmd;
   /**
    * Running repeat-send threads keyed by the arrow button's view id, added on touch-down and
    * removed on touch-up or cancel.
    */
   private Map<Integer, SendThread> mSendThreads=new HashMap<>();
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      initView();
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      // Turns Bluetooth on without asking the user; enabling completes asynchronously, which is
      // why the scan button checks isEnabled again.
      if (!mBluetoothAdapter.isEnabled()) {
         mBluetoothAdapter.enable();
      }
      // Both listeners registered here are unregistered in onDestroy.
      mBluetoothService.registerStatusListener(this);
      mBluetoothService.registerRecvListener(this);
      srl.setOnRefreshListener(this);
      // Pull-to-refresh is disabled, so the SwipeRefreshLayout serves only as a scan spinner
      // driven by setRefreshing from the search callbacks; this is why onRefresh is empty.
      srl.setEnabled(false);
      // Requests location permissions at runtime, which Android requires before Bluetooth
      // discovery reports nearby devices.
      AndPermission.with(this)
            .runtime()
            .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .start();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      mBluetoothService.cancelSearchDevices();
      mBluetoothService.unregisterStatusListener(this);
      mBluetoothService.unregisterRecvListener(this);
      mBluetoothService.close();
      // Stops any arrow send thread still running; each one exits after finishing its current 100
      // ms sleep.
      for (SendThread sendThread : mSendThreads.values()) {
         sendThread.setRun(false);
      }
   }

   private void initView() {
      btn_quit = findViewById(R.id.btn_quit);
      btn_up = findViewById(R.id.btn_up);
      btn_down = findViewById(R.id.btn_down);
      lv = findViewById(R.id.lv);
      srl = findViewById(R.id.srl);
      btn_f1 = findViewById(R.id.btn_f1);
      btn_f2 = findViewById(R.id.btn_f2);
      btn_f3 = findViewById(R.id.btn_f3);
      btn_f4 = findViewById(R.id.btn_f4);
      btn_f5 = findViewById(R.id.btn_f5);
      btn_f6 = findViewById(R.id.btn_f6);
      btn_f7 = findViewById(R.id.btn_f7);
      btn_f8 = findViewById(R.id.btn_f8);
      btn_scan = findViewById(R.id.btn_scan);
      btn_left = findViewById(R.id.btn_left);
      btn_right = findViewById(R.id.btn_right);
      btn_quit.setOnClickListener(this);
      btn_up.setOnClickListener(this);
      btn_down.setOnClickListener(this);
      btn_f1.setOnClickListener(this);
      btn_f2.setOnClickListener(this);
      btn_f3.setOnClickListener(this);
      btn_f4.setOnClickListener(this);
      btn_f5.setOnClickListener(this);
      btn_f6.setOnClickListener(this);
      btn_f7.setOnClickListener(this);
      btn_f8.setOnClickListener(this);
      btn_scan.setOnClickListener(this);
      btn_left.setOnClickListener(this);
      btn_right.setOnClickListener(this);
      // Only the four arrows get touch handling; because onTouch returns false, their click and
      // long-click handlers still run.
      btn_left.setOnTouchListener(this);
      btn_right.setOnTouchListener(this);
      btn_up.setOnTouchListener(this);
      btn_down.setOnTouchListener(this);
      // onLongClick returns true, which consumes the press so no click follows a long press; an f
      // button held down therefore sends nothing.
      for (View v : new View[] { btn_up, btn_down, btn_left, btn_right, btn_f1, btn_f2, btn_f3, btn_f4,
            btn_f5, btn_f6, btn_f7, btn_f8 }) {
         v.setOnLongClickListener(this);
      }
      mAdapter = new DeviceAdapter(mContext, mDevices);
      lv.setAdapter(mAdapter);
      btn_disconnect = findViewById(R.id.btn_disconnect);
      btn_disconnect.setOnClickListener(this);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog stays up until onChange reports CONNECTED or FAILED.
            showProgress("", getString(R.string.please_wait));
            // Discovery is cancelled before connecting, because a running scan slows down
            // Bluetooth connections.
            mBluetoothService.cancelSearchDevices();
            mBluetoothService.connect(mDevices.get(position).getAddress());
         }
      });
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.btn_disconnect:
            mBluetoothService.disconnect();
            break;
         // Arrow clicks send nothing here, since their commands go out from onTouch through
         // SendThread; a click only warns when disconnected.
         case R.id.btn_up:
         case R.id.btn_down:
         case R.id.btn_left:
         case R.id.btn_right:
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f1:
            // Each function button maps to one letter, A for f1 through H for f8, sent once per
            // click; for example, f3 sends 'C' as byte 67.
            cmd = 'A';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f2:
            cmd = 'B';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f3:
            cmd = 'C';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f4:
            cmd = 'D';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f5:
            cmd = 'E';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f6:
            cmd = 'F';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f7:
            cmd = 'G';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_f8:
            cmd = 'H';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            } else {
               sendDatas(cmd);
            }
            break;
         case R.id.btn_quit:
            finish();
            break;
         case R.id.btn_scan:
            // Scan is refused while Bluetooth is off or a device is connected; otherwise it
            // cancels a running search or starts a new one with this activity as the listener.
            if (!mBluetoothAdapter.isEnabled()) {
               ToastUtils.showToast(mContext, "请打开蓝牙开关");
               return;
            }
            if (isConnected()) {
               return;
            }
            // isRefreshing tracks the search state, because onStartDiscovery sets it and
            // onSearchCompleted clears it.
            if (srl.isRefreshing()) {
               mBluetoothService.cancelSearchDevices();
            } else {
               mBluetoothService.searchDevices(this);
            }
            break;
      }
   }

   @Override
   public void onRefresh() {

   }

   @Override
   public void onStartDiscovery() {
      // Each new scan starts from an empty list.
      mDevices.clear();
      mAdapter.notifyDataSetChanged();
      srl.setRefreshing(true);
   }

   @Override
   public void onNewDeviceFound(BluetoothDevice device) {
      // Skips duplicates, since discovery can report the same device more than once and
      // BluetoothDevice equality is by address.
      if (!mDevices.contains(device)) {
         mDevices.add(device);
         mAdapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onSearchCompleted(List<BluetoothDevice> devices, List<BluetoothDevice> connectedDevices) {
      // Only the spinner is stopped; the passed lists are ignored, and the screen keeps the
      // devices collected by onNewDeviceFound.
      srl.setRefreshing(false);
   }

   @Override
   public void onError(Exception e) {

   }

   @Override
   public void onChange(BluetoothService.STATUS status) {
      switch (status) {
         // When connected, the device list is hidden and the disconnect button is shown.
         case CONNECTED:
            lv.setVisibility(View.GONE);
            btn_disconnect.setVisibility(View.VISIBLE);
            hideProgress();
            ToastUtils.showToast(mContext,getString(R.string.connection_succeed));
            break;
         case FAILED:
            lv.setVisibility(View.VISIBLE);
            btn_disconnect.setVisibility(View.GONE);
            hideProgress();
            ToastUtils.showToast(mContext,getString(R.string.connection_failed));
            break;
         // LOST restores the list but, unlike FAILED, leaves any progress dialog open and shows no
         // toast.
         case LOST:
            lv.setVisibility(View.VISIBLE);
            btn_disconnect.setVisibility(View.GONE);
            break;
      }
   }

   @Override
   public void onReceived(byte[] datas) {

   }

   /**
    * Wraps cmd as a single byte by keeping the char's low 8 bits, so '2' becomes 50. It sends only
    * while connected and returns whether the byte was handed to the service. It is synchronized
    * because SendThread calls it from background threads while clicks call it on the UI thread.
    */
   private synchronized boolean sendDatas(char cmd) {
      byte[] datas = new byte[] { (byte) cmd };
         if (isConnected()) {
            mBluetoothService.send(datas, null);
            return true;
         }
      return false;
   }

   private boolean isConnected() {
      // Connection state is read from the service on every call rather than cached.
      return mBluetoothService.getState() == BluetoothService.STATUS.CONNECTED;
   }


   @Override
   public boolean onLongClick(View v) {
      // A long click only updates cmd and warns when disconnected; it never sends anything itself.
      switch (v.getId()) {
         case R.id.btn_up:
         case R.id.btn_down:
         case R.id.btn_left:
         case R.id.btn_right:
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f1:
            cmd = 'A';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f2:
            cmd = 'B';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f3:
            cmd = 'C';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f4:
            cmd = 'D';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f5:
            cmd = 'E';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f6:
            cmd = 'F';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f7:
            cmd = 'G';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
         case R.id.btn_f8:
            cmd = 'H';
            if (!isConnected()) {
               ToastUtils.showToast(mContext, "请先连接蓝牙设备");
            }
            break;
      }
      return true;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // DOWN starts a thread that repeats cmd every 100 ms, and UP or CANCEL stops it. For
      // example, holding for one second sends about 10 commands.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         // Arrow digits are up 0, down 1, left 2 and right 3.
         switch (v.getId()) {
            case R.id.btn_down:
               cmd = '1';
               break;
            case R.id.btn_left:
               cmd = '2';
               break;
            case R.id.btn_right:
               cmd = '3';
               break;
            case R.id.btn_up:
               cmd = '0';
               break;
         }
         // Each DOWN starts a new thread that copies the digit in its constructor, so later
         // changes to cmd do not affect it.
         SendThread sendThread=new SendThread(cmd);
         sendThread.setListener(this);
         sendThread.start();
         // Keyed by view id so the matching UP or CANCEL for that button can find and stop the
         // thread.
         mSendThreads.put(v.getId(),sendThread);
      }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
         // A missing entry is ignored, and the id is removed either way.
         SendThread sendThread=mSendThreads.get(v.getId());
         if (sendThread!=null) {
            sendThread.setRun(false);
         }
         mSendThreads.remove(v.getId());
      }
      // Returning false lets the button's own click and long-click handling go ahead.
      return false;
   }

   @Override
   public void onSend(char cmd) {
      sendDatas(cmd);
   }
}
