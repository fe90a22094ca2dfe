package com.velmevan.easy.joine.lib;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import app.flood.HexUtils;

public class ConfigUdpBroadcast {

    private int port = 8801;
    private DatagramSocket socket;
    private byte[] buffer = new byte[512];
    private DatagramPacket packet;
    private boolean running = true;
    private ConfigResultListener listener;
    private String tag = ConfigUdpBroadcast.class.getSimpleName();
    private byte[] header = new byte[]{((byte) 0xa0),((byte) 0xb0)};

    public interface ConfigResultListener {
        void onResult(ConfigRetObj retObj);
    }

    /**
     * The address is only resolved here, never stored. The listener is kept only when broadcastIp
     * resolves; otherwise results are received but not reported.
     */
    public ConfigUdpBroadcast(String broadcastIp, ConfigResultListener listener) {
        try {
            InetAddress.getByName(broadcastIp);
            this.listener = listener;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void open() {
        try {
            // The socket is created unbound so SO_REUSEADDR can be set before bind, which is the
            // only point where it has effect. It listens on port 8801 on all local addresses.
            socket = new DatagramSocket(null);
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static class ConfigRetObj implements Serializable {
        private static final long serialVersionUID = 1L;
        public int errcode;
        public String ip;
        public String mac;
    }

    /**
     * This spawns a new thread on every call, and all threads share one packet and buffer, so call
     * it once per open().
     */
    public void startReceiving() {
        running = true;
        packet = new DatagramPacket(buffer, buffer.length);

        Thread t = new Thread() {
            @Override
            public void run() {
                Log.i(tag,"config udp receive thread start ....");
                while (running) {
                    Log.i(tag,"config udp receive thread enter....");
                    try {
                        if(socket != null)
                        {
                            socket.receive(packet);
                            if(packet.getLength() > 0)
                            {
                                Log.i(tag,"recevie: " + HexUtils.toHexString(packet.getData()));
                                byte[] data = packet.getData();
                                // Only frames starting with the two header bytes are parsed. Bytes
                                // 2..7 hold the MAC and byte 8 holds the checksum.
                                if(data[0] == header[0] && data[1] == header[1])
                                {
                                    // checksum: sum of the six MAC bytes modulo 256, compared with data[8]
                                    int cal_checksum = 0;
                                    for(int i = 2;i <= 7;i++)
                                    {
                                        int value = ((int)data[i])&0xff;
                                        cal_checksum += value;
                                    }
                                    // For example, MAC bytes 11 22 33 44 55 66 (hex) sum to 357,
                                    // and 357 % 256 = 101, so data[8] must be 0x65.
                                    cal_checksum = cal_checksum%256;
                                    int checksum = ((int)data[8])&0xff;
                                    Log.i(tag,"cal_checksum:" + cal_checksum + ",data[8] checksum:" + checksum);
                                    if(cal_checksum == checksum)
                                    {
                                        byte[] macShort = new byte[6];
                                        System.arraycopy(data, 2, macShort, 0, 6);
                                        String mac = HexUtils.toHexString(macShort);
                                        ConfigRetObj retObj = new ConfigRetObj();
                                        retObj.mac = mac;
                                        retObj.errcode = 0;
                                        // The callback runs on this receive thread, not the
                                        // caller's thread.
                                        if (listener != null) {
                                            listener.onResult(retObj);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // close() from another thread ends a blocking receive here. The loop then
                        // exits only if running was cleared first.
                        e.printStackTrace();
                        Log.i(tag,"receive thread timeout or exception ....");
                    }
                }
                Log.i(tag,"config udp receive thread stop ....");
            }
        };
        t.start();
    }

    /**
     * A blocked receive keeps waiting until a packet arrives or close() is called, so call this
     * before close().
     */
    public void stopReceiving() {
        running = false;
    }
}
