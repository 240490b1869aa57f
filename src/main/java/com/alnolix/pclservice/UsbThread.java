/*
 * Bridges a USB serial companion device to the service's IP threads on a background thread. The
 * run loop polls once a second until a companion is activated and a permitted, activated USB
 * device is plugged in, then calls connect to open the device and its serial port. On success it
 * starts the IpThread and IpTxThread pair and reads the port in 100 ms slices, handing each chunk
 * to the service's update handler. write sends bytes to the same port; the static lock keeps a
 * close from landing inside a write. A broadcast receiver records attached devices and tears the
 * link down when the tracked device is detached, and cancel stops everything from another thread.
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

	/**
	 * This thread handle PCL messages over USB
	 */
	class UsbThread extends Thread
	{
	    private static final String TAG = "PCLSERVICELIB_2.2.02";

        /**
         * Used both to build the permission PendingIntent in the constructor and to recognise the
         * permission result in the receiver.
         */
        private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";

        private UsbManager 					mUsbManager = null;

	    /**
	     * Static, so one lock serves every instance; it guards mUsbSerialPort in
	     * closeUsbSerialPort and write, while the read loop copies the field to a local instead of
	     * locking.
	     */
	    static final Object 					mUsbSerialPortLock = new Object();
	    private UsbSerialPort 				mUsbSerialPort;
		/**
		 * Latest result of getActivatedCompanion; run only tests it for null and logs it.
		 */
		private String 						mActivatedCompanion;
	    /**
	     * Companion of the device in use; an attach broadcast sets it only when it is null,
	     * connect overwrites it, and detaching that same device clears it.
	     */
	    private PclUtilities.UsbCompanion 	mUsbCompanion = null;
		private UsbDeviceConnection 		mUsbDeviceConnection = null;
		/**
		 * Notified by the receiver after every permission answer, whether granted or refused.
		 */
		private Object 						mSyncObject = new Object();
        /**
         * Cleared by cancel on another thread; volatile so the wait and read loops in run see the
         * change.
         */
        private volatile boolean 			mThreadRunning;
        /**
         * True only between a successful open in connect and the next closeUsbSerialPort; clearing
         * it ends the read loop.
         */
        private volatile boolean mUsbConnected;

        private final BluetoothService bluetoothService;

        /**
		 * BroadcastReceiver when insert/remove the device USB plug into USB port
		 */
		private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
		{
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				// Both permission outcomes only log and notify; connect still checks hasPermission
				// itself before opening the device.
				if (ACTION_USB_PERMISSION.equals(action))
				{
					// Here this is the anonymous receiver, so the lock orders broadcasts against
					// each other only, not against run.
					synchronized (this)
					{
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
						{	//user choose YES for your previously popup window asking for grant permission for this usb device
							PclService.PclLog.i(TAG, "UsbThread: Permission granted for device\n" + usbDevice);
						}
						else
						{ 	//user choose NO for your previously popup window asking for grant permission for this usb device
							PclService.PclLog.w(TAG, "UsbThread: Permission refused for device\n" + usbDevice);
						}						

						synchronized (mSyncObject)
						{
							mSyncObject.notify();
						}
					}
				}
			    else if ("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action))
			    {
			        synchronized (this)
			        {
			            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			            if (usbDevice != null)
			            {
			                 PclService.PclLog.i(TAG, "UsbThread: Device attached\n"+usbDevice);
			                 if (mUsbCompanion == null)
			                 {
			                     mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
			                 }
			            }
			        }
			    }
			    else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			    {
			        synchronized (this)
			        {
			            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			            if (usbDevice != null)
			            {
			                 PclService.PclLog.i(TAG, "UsbThread: Device attached\n"+usbDevice);
			                 if (mUsbCompanion == null)
			                 {
			                     mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
			                 }
			            }
			        }
			    }
				else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
				{
					synchronized (this)
					{
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (usbDevice != null)
						{
							PclService.PclLog.w(TAG, "UsbThread: Device detached\n"+usbDevice);

							// Only removal of the tracked device tears down: closing the port
							// clears mUsbConnected so the read loop exits, the IP threads are
							// cancelled, and the companion is cleared so a later attach or connect
							// can pick another.
							if ((mUsbCompanion != null) && usbDevice.equals(mUsbCompanion.getUsbDevice()))
							{
								closeUsbSerialPort();
								manageDisconnectedSocket();
								mUsbCompanion = null;
							}
						}
					}
				}
			}
		};
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public UsbThread(BluetoothService bluetoothService)
		{
            this.bluetoothService = bluetoothService;

			// The USB host API needs HONEYCOMB_MR1. Below that, mUsbManager stays null and no
			// receiver is registered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {   // Android 3.1
                mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);

                if (mUsbManager != null)
                {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this.bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), 0);

                    // The receiver listens for the permission result and both attach actions plus
                    // detach; run unregisters it once its loop ends.
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    filter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
                    bluetoothService.registerReceiver(mUsbReceiver, filter);
                }
            }
		}

        /**
         * Takes the first activated companion in list order, then needs permission, an open device
         * connection, a serial port for the device and a successful open; any failure returns
         * false and run retries after one second.
         */
        private boolean connect()
        {
            mUsbConnected = false;
            UsbDevice usbDevice=null;
            for (PclUtilities.UsbCompanion usbCompanion : bluetoothService.mPclUtil.getUsbCompanions())
            {
                if (usbCompanion.isActivated())
                {
                    usbDevice = usbCompanion.getUsbDevice();
                    mUsbCompanion = usbCompanion;
                    break;
                }
            }
            String errorString = "UsbThread: connect ";
            // check if usbDevice was detected
            if (usbDevice == null)
            {
                PclService.PclLog.e(TAG,errorString+"device is null!");
                return false;
            }

            // check permission
            PclService.PclLog.d(TAG,"UsbThread: connect to "+mUsbCompanion.getName());
            if (!mUsbManager.hasPermission(usbDevice))
            {
                PclService.PclLog.e(TAG,errorString+"hasPermission returns false!");
                return false;
            }

            mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
            if (mUsbDeviceConnection == null)
            {
                PclService.PclLog.e(TAG,errorString+"openDevice returns null!");
                return false;
            }

            mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(usbDevice);
            if (mUsbSerialPort == null)
            {
                PclService.PclLog.e(TAG, errorString + "getUsbSerialPort returns null!");
                // Also closes the device connection opened just above.
                closeUsbSerialPort();
                return false;
            }

            try
            {
                mUsbSerialPort.open(mUsbDeviceConnection);
                mUsbConnected = true;
            }
            catch (IOException ignored)
            {
                // The open error is dropped; mUsbConnected stays false, so false is returned.
                closeUsbSerialPort();
            }
            return mUsbConnected;
        }
        private void manageConnectedSocket()
        {
            //To wait both threads are started
            bluetoothService.mLatch = new CountDownLatch(2);

            bluetoothService.mIpThread = new IpThread(bluetoothService);
            bluetoothService.mIpThread.start();

            bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
            bluetoothService.mIpTxThread.start();

            try
            {
                bluetoothService.mLatch.await();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
        }

        /**
         * Cancels each IP thread only if it exists and is still alive, so calling this again after
         * both have ended does nothing.
         */
        private void manageDisconnectedSocket()
        {
			if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive()) {
				bluetoothService.mIpTxThread.cancel();
			}
			if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive()) {
				bluetoothService.mIpThread.cancel();
			}
        }

        void cancel()
        {
			PclService.PclLog.d(TAG, "UsbThread: Cancelling...");

	        // The order matters: clearing the flag ends the loops at their next check, closing the
	        // port makes a pending read fail, and the interrupt cuts short any one-second sleep.
	        mThreadRunning = false;
	    	closeUsbSerialPort();
			interrupt();
		}
    	
    	/**
    	 * Called from the receiver, cancel, connect and the read loop; the port is closed and
    	 * nulled under the shared lock, so write sees either the open port or null.
    	 */
    	public void closeUsbSerialPort()
		{
            PclService.PclLog.w(TAG,"UsbThread: closeUsbSerialPort");
			synchronized (mUsbSerialPortLock)
	        {
				if (mUsbSerialPort != null)
				{
					try
					{
						mUsbSerialPort.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					mUsbSerialPort = null;
				}
	        }
			if (mUsbDeviceConnection != null)
			{
				mUsbDeviceConnection.close();
			}
			mUsbConnected = false;
		}
    	@Override
	    public void run()
    	{
			PclService.PclLog.d(TAG, "UsbThread: Started");


            PclUtilities.UsbCompanion usbCompanion;
            Boolean deviceIsPlugged = false;
	    	mThreadRunning = true;


	    	while (mThreadRunning)
	    	{
                // The body runs once, since every path ends in a break; it serves as a block that
                // can be left early when the thread is cancelled.
                do
                {
                    // wait for activated Usb
                    do {
                        mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
                        if (mActivatedCompanion == null)
                        {
                            try
                            {
                                // An interrupt from cancel is only printed; the loop condition
                                // then sees the cleared flag and exits.
                                sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } while ((mThreadRunning) && (mActivatedCompanion == null));
                    if (!mThreadRunning)
                        break;

                    PclService.PclLog.i(TAG,"UsbThread: Activated companion = "+mActivatedCompanion);
                    // wait for activated Usb is plugged
					deviceIsPlugged = false;
					do {
                        PclService.PclLog.w(TAG, "UsbThread: getUsbDevices");
						// Only devices with granted permission are examined, so a plugged
						// companion waits here until permission is given; once set, the flag stays
						// true for this pass.
						for (UsbDevice nextUsbDevice : bluetoothService.mPclUtil.getUsbDevices())
						{
							if (mUsbManager.hasPermission(nextUsbDevice))
							{
                                PclService.PclLog.w(TAG, "UsbThread: getUsbCompanion");
								usbCompanion = bluetoothService.mPclUtil.getUsbCompanion(nextUsbDevice);
								if ((usbCompanion != null) && usbCompanion.isActivated())
                                    deviceIsPlugged = true;
							}
						}
                        if (!deviceIsPlugged) {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } while ((mThreadRunning) && (!deviceIsPlugged));
					if (!mThreadRunning)
						break;

                    PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");
                    break;
                } while (true);

                if (!mThreadRunning)
                    break;

                    // After a failed connect the thread sleeps one second and continues from the
                    // top, repeating both waits; an interrupt during that sleep restores the
                    // interrupt flag and leaves the loop for cleanup.
                    if (!connect())
                    {
						PclService.PclLog.e(TAG,"UsbThread: connect failed!");
						try
						{
							sleep(1000);
							continue;
						}
						catch (InterruptedException e2)
						{
							// Restore the interrupted status
							Thread.currentThread().interrupt();
							PclService.PclLog.d(TAG, "UsbThread: Interrupted");
							break;
						}
	                
						
					}
					
                	if (mThreadRunning)
                	{
	                    manageConnectedSocket();
                	}
	                else
					{
	                	PclService.PclLog.d(TAG, "UsbThread: Cancelled");
					}
                    
	                // Each pass allocates a fresh 8192-byte buffer and reads with a 100 ms
	                // timeout. If the port is already null, bytesRead stays -1 and the loop
	                // repeats until mUsbConnected is cleared, which closeUsbSerialPort does along
	                // with nulling the port.
	                while ((mThreadRunning) && mUsbConnected)
	                {
	                    int bytesRead = -1;
                        byte[] buffer = new byte[8192];

		                UsbSerialPort usbSerialPort = mUsbSerialPort;
		                if (usbSerialPort != null)
		                {
		                	try
		                	{
								bytesRead = usbSerialPort.read(buffer,100);
		                	}
		                	catch (IOException iexcpt1)
		                	{
							    PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
			                	closeUsbSerialPort();
			                	manageDisconnectedSocket();
		                	}
		                }
		                
	                	if (bytesRead > 0)
	                	{
                            // For a 12-byte read this builds a message with what 4944, arg1 12,
                            // arg2 -1 and the buffer as obj; dispatchMessage runs the handler at
                            // once on this thread, not through its queue.
                            Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, bytesRead, -1, buffer);
                            bluetoothService.mUpdateHandler.dispatchMessage(msg);
	                	}
	                }
	                PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");

	    	}
	                    	
	    	// Cleanup for every exit from the loop; the port close and thread cancels repeat
	    	// harmlessly if they already ran.
	    	closeUsbSerialPort();
	        manageDisconnectedSocket();
            bluetoothService.unregisterReceiver(mUsbReceiver);

                	
			PclService.PclLog.d(TAG, "UsbThread: Ended");
	    }
    	
        public void write(byte[] originalbuffer, int len)
        {
            // Copies the first len bytes, so len must not exceed originalbuffer's length or the
            // copy throws ArrayIndexOutOfBoundsException.
            byte[] buffer = new byte[len];
            for(int ii=0;ii<len;ii++)
                buffer[ii] = originalbuffer[ii];

            int bytesToWrite = buffer.length;
            // The whole write loop holds the lock, so closeUsbSerialPort waits until it ends; if
            // the port is null the bytes are dropped without notice.
            synchronized (mUsbSerialPortLock)
            {

                if (mUsbSerialPort != null)
                {
                    try
                    {
                        int bytesWritten = 0;
                        do {
                            int timeoutMillis = 100;
                            // Only the unwritten tail is sent each pass: with len 10 and a first
                            // write of 6, the next pass wraps offset 6, length 4 and copies those
                            // 4 bytes; a write of 4 then brings the total to 10 and breaks.
                            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, bytesWritten, bytesToWrite - bytesWritten);
                            // only the bytes not yet written
                            byte[] remaining = new byte[byteBuffer.remaining()];
                            byteBuffer.get(remaining);
                            bytesWritten += mUsbSerialPort.write(remaining, timeoutMillis);
                            if ( bytesWritten >= bytesToWrite )
                                break;
                        } while (true);
                    }
                    catch (IOException iexcpt1)
                    {
                        // The error is only logged; any bytes not yet written are lost.
                        PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                    }
                }
            }
        }

    }
