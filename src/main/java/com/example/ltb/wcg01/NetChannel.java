/*
 * Keeps one TCP client connection to a set address and port, with one thread that connects and
 * reads and another that writes queued bytes. doStartWork first stops any running session, then
 * starts both threads; the receiver connects, sets the shared OK flag and output stream, and
 * passes each chunk it reads to the notify callback on its own thread. sendBytes copies data into
 * a locked queue, which the sender thread drains one entry per pass, about every millisecond,
 * while the OK flag is set. doStopWork clears the work flag, closes the socket so a blocked read
 * returns, and joins both threads.
 */
package com.example.ltb.wcg01;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class NetChannel {

    private String          m_szIp = "";
    private int             m_nPort = 0;
    /**
     * These flags are written on the caller's thread and on the receiver thread and polled by both
     * worker threads, so they are volatile to make each write visible to the others.
     */
    private volatile boolean m_isWantWork = false;
    private volatile boolean m_bStatusOk = false;

    private Thread          m_threadRecv = null;
    private NetChannelReceiver m_loopRecv = null;
    private Thread          m_threadSend = null;
    private NetChannelSender m_loopSend = null;

    private NetChannelNotify m_notify = null;
    /**
     * Set by the receiver thread after it connects; null before that and again after a stop.
     */
    private OutputStream    m_outStream = null;

    /**
     * Guards mSendBuffer, which sendBytes fills from the caller's thread while the sender thread
     * empties it.
     */
    private ReentrantLock   mNetSyncLock = new ReentrantLock();
    private ArrayList<NetSendBuffer> mSendBuffer = new ArrayList<NetSendBuffer>();

    NetChannel(NetChannelNotify chanNotify) {
        m_notify = chanNotify;
    }

    public boolean isWorking() { return  m_isWantWork; }
    public boolean isStatusOk() { return  m_bStatusOk; }

    /**
     * Only stores the values; the receiver thread started by the next doStartWork connects with
     * them, and the result is always true.
     */
    public boolean setAddress(String szIp, int nPort) {
        m_szIp = szIp;
        m_nPort = nPort;
        return true;
    }

    /**
     * Returns false and drops the data unless a session is running and connected; true means only
     * that the bytes were queued, not written. A non-empty array is copied, so the caller may
     * reuse it; a null or empty one writes nothing.
     */
    public boolean sendBytes(byte[] sendBytes) {
        boolean bFlag = false;
        if (m_isWantWork && m_bStatusOk && m_outStream != null) {
            mNetSyncLock.lock();
            NetSendBuffer item = new NetSendBuffer();
            item.setData(sendBytes);
            mSendBuffer.add(item);
            mNetSyncLock.unlock();

            bFlag = true;
        }
        return bFlag;
    }

    /**
     * Blocks until the threads of any earlier session end, then clears the queue; success or
     * failure of the connection arrives later through the notify callback, so true means only that
     * the threads were started.
     */
    public boolean doStartWork() {
        doStopWork(); // 有事情可作，先停留
        m_isWantWork = true;
        m_bStatusOk = false;
        m_outStream = null;
        mSendBuffer.clear();

        m_loopRecv = new NetChannelReceiver();
        m_loopSend = new NetChannelSender();
        m_threadRecv = new Thread(m_loopRecv);
        m_threadSend = new Thread(m_loopSend);
        m_threadRecv.start();
        m_threadSend.start();

        return true;
    }

    /**
     * Closing the socket makes a read blocked in the receiver throw, ending its loop so the join
     * can return; the sender leaves once a pass sees the cleared work flag. Called at the start of
     * doStartWork, so it must cope with nothing having been started.
     */
    public void doStopWork() {
        m_isWantWork = false; // 停止工作标记
        if (m_loopRecv != null) {
            m_loopRecv.doClose();
        }
        m_bStatusOk = false;

        // 排除不可能的任何线程冲突，等待工作线程退出
        if (m_threadSend != null) {
            try {
                m_threadSend.join(); // 等待工作线程退出
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_threadSend = null;
        }
        if (m_threadRecv != null) {
            try {
                m_threadRecv.join(); // 等待工作线程退出
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_threadRecv = null;
        }
        m_loopRecv = null;
        m_loopSend = null;
        m_outStream = null;
    }

    /**
     * Runs once per session: connect, then read until the stream ends, a read fails or work stops.
     */
    public class NetChannelReceiver implements Runnable {

        private InputStream m_inStream = null;
        private Socket m_sock = null;

        @Override
        public void run() {
            try {
                Socket cliSock = new Socket();
                m_sock = cliSock;

                SocketAddress sAddr = new InetSocketAddress(m_szIp, m_nPort);
                // A timeout or refused connection throws IOException, which the catch below
                // reports as a connection error.
                cliSock.connect(sAddr, 5000);  // 连接超时5秒
                if (cliSock.isConnected()) { // 成功连接到服务器
                    m_inStream = cliSock.getInputStream();
                    m_outStream = cliSock.getOutputStream();

                    doNotifyOk();
                    doRecvCheck(); //循环收取数据
                } else {
                    doNotifyError();
                }
            } catch (IOException e) {
                e.printStackTrace();
                doNotifyError();  // 网络异常
            }
            // The session is over, also when a stop came before the connect finished.
            doClose();
        }

        /**
         * The flag goes up before the callback so a listener that sends at once already passes the
         * status check in sendBytes.
         */
        private void doNotifyOk() {
            // !!! 先设置状态标志，然后再发出通知
            m_bStatusOk = true;
            if (m_isWantWork && m_notify != null) {
                m_notify.onConnectOk();
            }
        }

        /**
         * Clearing the flag also stops the sender from taking entries off the queue; callbacks are
         * skipped once work has stopped, so a deliberate stop is not reported as an error.
         */
        private void doNotifyError() {
            m_bStatusOk = false;
            if (m_isWantWork && m_notify != null) {
                m_notify.onConnectError();
            }
        }

        /**
         * The same buffer is reused for the next read, so a listener that keeps the data must copy
         * bytes 0..nLen-1 before returning.
         */
        private void doNotifyRecvBytes(byte[] recvBytes, int nLen) {
            if (m_isWantWork && m_notify != null) {
                m_notify.onRecvBytes(recvBytes, nLen);
            }
        }

        public void doClose() {
            if (m_sock != null) {
                try {
                    m_sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A read returning -1 means the peer closed the stream and ends the loop just as an
         * exception does; each chunk is at most 256 bytes, and zero-length reads pass nothing on.
         */
        public void doRecvCheck() { // 轮询收取数据
            if (m_isWantWork && m_inStream != null) {
                byte[] recvBuffer = new byte[256];
                int len = -1;
                boolean bOk = true;
                while (m_isWantWork && bOk) {
                    try {
                        len = m_inStream.read(recvBuffer);   // 无数据阻塞
                    } catch (IOException e) {
                        e.printStackTrace();
                        bOk = false;
                    } // Exception
                    if (bOk) {
                        if (len < 0) {
                            bOk = false;
                        } else if (len > 0){
                            doNotifyRecvBytes(recvBuffer, len);
                        }
                    } // bOK
                } // while

                if (!bOk) {
                    doNotifyError();  // 网络异常
                }
            }
        }
    }

    /**
     * Takes at most one queued entry per pass and sleeps about 1 ms between passes, so entries go
     * out in the order sendBytes queued them; a failed write is only printed and that entry is
     * gone.
     */
    public class NetChannelSender implements Runnable {

        @Override
        public void run() {
            // One holder is reused for every pass; setData replaces its data on each.
            NetSendBuffer tempSendBuffer = new NetSendBuffer();
            while (m_isWantWork) {
                boolean bHasData = false;
                if (m_bStatusOk) {
                    mNetSyncLock.lock();
                    if (mSendBuffer.size() > 0) {
                        NetSendBuffer item = mSendBuffer.get(0);
                        tempSendBuffer.setData(item.data);
                        mSendBuffer.remove(0);
                        bHasData = true;
                    }
                    mNetSyncLock.unlock();

                    if (bHasData && m_outStream != null) {
                        try {
                            m_outStream.write(tempSendBuffer.data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } // m_bStatusOk

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } // while
        }
    }

    /**
     * Holds a private copy of the caller's bytes; data is empty when the input is null or empty.
     */
    private class NetSendBuffer {
        byte[] data = null;

        void setData(byte[] dbValue) {
            if (dbValue != null && dbValue.length > 0) {
                data = new byte[dbValue.length];
                System.arraycopy(dbValue, 0, data, 0, dbValue.length);
            } else {
                data = new byte[0];
            }
        }
    }

    /**
     * All three methods are called on the receiver thread, not the UI thread, so implementers must
     * move any UI work off it themselves.
     */
    public interface NetChannelNotify {
        void onConnectOk();
        void onConnectError();
        void onRecvBytes(byte[] recvBytes, int nLen);
    }
}
