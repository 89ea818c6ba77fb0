/*
 * Background thread that passes its fixed command to the listener's onSend, then sleeps 100 ms,
 * until setRun(false).
 */
package com.example.blue.app;

import android.os.SystemClock;

public class SendThread extends Thread{
   /**
    * volatile so that setRun(false) called from the UI thread is seen by the loop.
    */
   private volatile boolean isRun = true;
   private SendListener mListener;
   private char cmd;

   public SendThread(char cmd) {
      this.cmd=cmd;
   }

   @Override
   public void run() {
      while(isRun) {
         if (mListener!=null) {
            mListener.onSend(cmd);
         }
         SystemClock.sleep(100);
      }
   }

   public void setRun(boolean run) {
      isRun = run;
   }

   public void setListener(SendListener listener) {
      mListener = listener;
   }

   public interface SendListener {
      void onSend(char cmd);
   }
}
