/*
 * Holds the network channel and receive buffer for the whole process, both created once by
 * InitCheck. Channel callbacks are sent out as broadcasts with the action LOCAL_ACTION, carrying
 * an int "type" (a BroadType value) and, for received data, a "data" string. Received bytes are
 * added to WcgBuffer, and each newline-terminated line is pulled out and broadcast on its own.
 * getCodeName gives the display name for each list item code.
 */
package com.example.ltb.wcg01;

import android.app.Application;
import android.content.Intent;

public class WcgApp extends Application {
    /**
     * Used as the action on sent broadcasts and in PageMain's IntentFilter; both must match for
     * notifications to arrive.
     */
    public static final String LOCAL_ACTION = "com.example.ltb.wcg01.ACTION";


    /**
     * Both stay null until InitCheck runs; PageMain calls it in onCreate before using the channel.
     */
    public NetChannel m_netChannel = null;
    public WcgBuffer m_recvBuffer = null;


    private boolean m_bInit = false;

    /**
     * Idempotent: the flag is set first, so later calls keep the existing channel and buffer.
     */
    public void  InitCheck()
    {
        if (!m_bInit)
        {
            m_bInit = true;

            m_recvBuffer = new WcgBuffer();

            m_netChannel = new NetChannel(new NetChannel.NetChannelNotify() {
                @Override
                public void onConnectOk() {

                    doSendNotify(BroadType.TCP_CONNECT_OK);
                }

                @Override
                public void onConnectError() {
                    doSendNotify(BroadType.TCP_CONNECT_ERROR);
                }

                @Override
                public void onRecvBytes(byte[] recvBytes, int nLen) {
                    //接收到了数据，先放入到缓冲buffer中，然后继续检查buffer的数据是否构成一个完整的数据包

                    m_recvBuffer.appendBytes(recvBytes, nLen);

                    // Keeps extracting while checkBuffer returns a non-empty line, so several
                    // lines from one chunk are broadcast in the order they arrived.
                    String szCheck = m_recvBuffer.checkBuffer();
                    while (szCheck.length() > 0) {

                        doSendNotifyWithString(BroadType.TCP_RECV_BYTES, szCheck);

                        szCheck = m_recvBuffer.checkBuffer();
                    }


                }
            });

        }

    }



    //*****************************************************************************************************************
    //广播与界面消息类型
    public static class BroadType
    {
        /**
         * Values 1–3 come from the network via broadcasts, and 11–14 are posted only within
         * PageMain. All share PageMain's handler, so each value must be distinct.
         */
        public static final int TCP_CONNECT_OK = 1;
        public static final int TCP_CONNECT_ERROR = 2;
        public static final int TCP_RECV_BYTES = 3;
        public static final int UI_EDIT_VALUE = 11;
        public static final int UI_EDIT_SYSNAME = 12;
        public static final int UI_EDIT_SCREENLINE = 13;
        public static final int UI_EDIT_CAPNUM = 14;



    }


    /**
     * Like doSendNotify, but also attaches the line text as the "data" extra.
     */
    private void doSendNotifyWithString(int nType, String szData)
    {
        Intent notifyAction = new Intent();
        notifyAction.putExtra("type", nType);
        notifyAction.putExtra("data", szData);
        notifyAction.setAction(LOCAL_ACTION);
        sendBroadcast(notifyAction);
    }

    private void doSendNotify(int nType)
    {
        Intent notifyAction = new Intent();
        notifyAction.putExtra("type", nType);
        notifyAction.setAction(LOCAL_ACTION);
        sendBroadcast(notifyAction);
    }

    /**
     * Returns "" for any code without a case, such as 18–23, values above 24 or negative values.
     * PageMain treats "" as "not editable".
     */
    public String getCodeName(int nType)
    {
        String szRet = "";

        switch (nType)
        {
            case 0 :
                szRet = getString(R.string.item_name_00);
                break;
            case 1 :
                szRet = getString(R.string.item_name_01);
                break;
            case 2 :
                szRet = getString(R.string.item_name_02);
                break;
            case 3 :
                szRet = getString(R.string.item_name_03);
                break;
            case 4 :
                szRet = getString(R.string.item_name_04);
                break;
            case 5 :
                szRet = getString(R.string.item_name_05);
                break;
            case 6 :
                szRet = getString(R.string.item_name_06);
                break;
            case 7 :
                szRet = getString(R.string.item_name_07);
                break;
            case 8 :
                szRet = getString(R.string.item_name_08);
                break;
            case 9 :
                szRet = getString(R.string.item_name_09);
                break;
            case 10 :
                szRet = getString(R.string.item_name_10);
                break;
            case 11 :
                szRet = getString(R.string.item_name_11);
                break;
            case 12 :
                szRet = getString(R.string.item_name_12);
                break;
            case 13 :
                szRet = getString(R.string.item_name_13);
                break;
            case 14 :
                szRet = getString(R.string.item_name_14);
                break;
            case 15 :
                szRet = getString(R.string.item_name_15);
                break;
            case 16 :
                szRet = getString(R.string.item_name_16);
                break;
            case 17 :
                szRet = getString(R.string.item_name_17);
                break;
            case 24 :
                szRet = getString(R.string.item_name_24);
                break;

        }

        return szRet;
    }

    //*****************************************************************************************************************
    //缓冲数据消息
    public class WcgBuffer
    {
        private byte[] m_buffer = null;
        private int m_nCurSize = 0;
        /**
         * Fixed capacity of 1024 bytes; appended data that does not fit is dropped.
         */
        private int maxSize = 1024;

        WcgBuffer()
        {
            m_buffer = new byte[maxSize];
            m_nCurSize = 0;

        }

        /**
         * Returns false without copying if nLen is larger than the source array, or if the data
         * would not fit.
         */
        public boolean appendBytes(byte[] bzValue, int nLen)
        {
            boolean bRet = false;
            if (bzValue.length < nLen)
            {
                return bRet;
            }

            // If more than 512 unread bytes are waiting, they are thrown away before appending, so
            // an unterminated line longer than that is lost.
            if (m_nCurSize > 512) {
                //已经塞入了一半的数据，先进行清空
                m_nCurSize = 0;
            }

            // For example, 500 pending bytes plus a 600-byte chunk makes 1100, which is over 1024,
            // so the chunk is dropped and false is returned.
            if (m_nCurSize + nLen <= maxSize) {
                System.arraycopy(bzValue, 0, m_buffer, m_nCurSize, nLen);

                m_nCurSize += nLen;

                bRet = true;
            }

            return bRet;
        }

        /**
         * Looks for the first newline byte (0x0A). If none is found, it returns "" and keeps the
         * buffer unchanged. If one is found, it removes the line, including the newline, from the
         * front of the buffer and returns its trimmed text; a line that trims to "" is dropped and
         * the next one is looked for.
         */
        public String checkBuffer()
        {
            //检查buffer中，是否有一个完整的字符串
            String szRet = "";
            int nPos = -1;
            for (int i=0; i<m_nCurSize; i++)
            {
                if (m_buffer[i] == 0x0A)//换行，数据行最后一个字节
                {
                    nPos = i;
                    break;
                }
            }

            if (nPos < 0)
            {
                //没有找到
                return  szRet;
            }

            // A newline at index 0 is removed alone, and the next line is looked for.
            if (nPos == 0)
            {
                //第一个字节就是换行，丢弃它
                int nSize = m_nCurSize - 1;
                if (nSize > 0)
                {
                    byte[] bzTemp = new byte[nSize];
                    System.arraycopy(m_buffer, 1, bzTemp, 0, nSize);

                    System.arraycopy(bzTemp, 0, m_buffer, 0, nSize);

                }

                m_nCurSize = nSize;


                return  checkBuffer();
            }

            //获得需要的数据，放入返回的数据中
            byte[] bzRet = new byte[nPos + 1];
            // For example, the bytes "OK\r\nAB" give nPos 3; the 4 bytes "OK\r\n" are taken, and
            // "AB" (2 bytes) is moved to the front.
            System.arraycopy(m_buffer, 0, bzRet, 0, nPos + 1);

            //剩余数据放入buffer的前端
            int nSize = m_nCurSize - nPos - 1;
            if (nSize > 0)
            {
                byte[] bzTemp = new byte[nSize];
                System.arraycopy(m_buffer, nPos + 1, bzTemp, 0, nSize);

                System.arraycopy(bzTemp, 0, m_buffer, 0, nSize);

            }

            m_nCurSize = nSize;

            // Decoded with the platform default charset. trim() removes the trailing '\r' and '\n'
            // and any spaces at either end.
            szRet = new String(bzRet);
            szRet = szRet.trim();

            return szRet.length() > 0 ? szRet : checkBuffer();
        }

    }
}
