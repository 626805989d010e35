/*
 * Drives the main settings screen: it shows a list of numbered items plus four buttons, and turns
 * user input into text frames of the form "#...#" that it sends over the shared network channel
 * held by WcgApp. Dialog callbacks only store the new value and post a message to m_handler, and
 * the handler then builds and sends the frame, so every send runs on the main thread. Network
 * events arrive as broadcasts, which LocalNotifyBroadReceiver passes to the same handler, and the
 * handler updates the status line. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.example.ltb.wcg01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PageMain extends AppCompatActivity {
    private WcgApp theApp = null;
    private LocalNotifyBroadReceiver m_receiver = null;
    private ListView m_listView = null;
    private TextView m_txtTip = null;
    private LinearLayout m_btSysname = null;
    private LinearLayout m_btSystime = null;
    private LinearLayout m_btScreen = null;
    private LinearLayout m_btCapnum = null;
    private ItemCtrlAdapter m_ctrlAdapter = null;
    /**
     * Code of the list item whose edit dialog was opened last; the confirm callback in
     * doListValueEdit reads this field rather than its own argument.
     */
    private int m_nEditCode = 0;//编辑值的码
    /**
     * These three values exist only in this activity and are never read back from the device, so
     * the dialogs first show these defaults: an empty name, 3 lines and 10.
     */
    private String m_szSysName = "";
    private int m_nScreenLine = 3;
    private int m_nCapCount = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_main);

        theApp = (WcgApp)getApplicationContext();
        // InitCheck builds the channel and buffer only on its first call, so a recreated activity
        // reuses the same channel.
        theApp.InitCheck();

        AddReceiver();


        m_txtTip = findViewById(R.id.item_tip);

        m_btSysname = findViewById(R.id.bt_sysname);
        m_btSystime = findViewById(R.id.bt_systime);
        m_btScreen = findViewById(R.id.bt_screen);
        m_btCapnum = findViewById(R.id.bt_capnum);

        m_btSysname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtSysname();
            }
        });
        m_btSystime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtSystime();
            }
        });
        m_btScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtScreen();
            }
        });
        m_btCapnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtCapnum();
            }
        });

        m_listView = findViewById(R.id.main_list);

        initListView();


    }

    @Override
    protected void onDestroy() {

        // The channel is stopped before the receiver is removed, unless the page is only being
        // rebuilt, for example after a rotation: the new page goes on with the same channel.
        if (isFinishing()) {
            theApp.m_netChannel.doStopWork();
        }

        DelReceiver();

        super.onDestroy();
    }


    //handle 变量定义
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == WcgApp.BroadType.TCP_CONNECT_OK)
            {
                setTipInfo(PageMain.this.getString(R.string.tip_netok));
            }
            else if (msg.what == WcgApp.BroadType.TCP_CONNECT_ERROR)
            {
                setTipInfo(PageMain.this.getString(R.string.tip_neterror));
                Toast.makeText(getApplicationContext(), R.string.tip_errorconnect, Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == WcgApp.BroadType.TCP_RECV_BYTES)
            {
                Bundle dataBundle = msg.getData();
                if (dataBundle != null) {
                    // The text is one complete line already split out and trimmed by
                    // WcgApp.WcgBuffer.
                    String szWork = dataBundle.getString("data");
                    setTipInfo(szWork);
                }
            }
            else if (msg.what == WcgApp.BroadType.UI_EDIT_VALUE)
            {
                //编辑某个值完成，更新列表数据

                Bundle retdata = msg.getData();
                String szValue = retdata.getString("value");
                int nCode = retdata.getInt("code");


                // The raw dialog text is stored as typed; it is checked only later, when doListSet
                // converts it for sending.
                m_ctrlAdapter.setItemByCode(nCode, szValue, true);

            }
            else if (msg.what == WcgApp.BroadType.UI_EDIT_SYSNAME)
            {
                //点击系统名称修改，发送该数据

                doSendSysname();
            }
            else if (msg.what == WcgApp.BroadType.UI_EDIT_SCREENLINE)
            {
                //点击屏幕行数修改

                doSendScreenLine();
            }
            else if (msg.what == WcgApp.BroadType.UI_EDIT_CAPNUM)
            {
                //点击抓拍序号修改

                doSendCapNum();
            }



        }
    };

    //字符宽度计数：单字节字符计1，其他计2
    private int getWordCount(String s)
    {
        int length = 0;
        for(int i = 0; i < s.length(); i++)
        {
            int ascii = Character.codePointAt(s, i);
            if(ascii >= 0 && ascii <=255)
                length++;
            else
                length += 2;
        }
        return length;
    }

    private void doSendSysname()
    {
        //发送整理
        int nLen = getWordCount(m_szSysName);

        // The width is left-padded to two digits. The name is capped at 40 characters in
        // doBtSysname, so the width is at most 80 and always fits in two digits.
        String szLen = String.valueOf(nLen);
        if (szLen.length() == 1)
        {
            szLen = "0" + szLen;
        }

        // For the name "AB" plus one Chinese character, the frame is "#1204", then the name, then
        // "#".
        String szSend = "#12" + szLen + m_szSysName + "#";
        byte[] bytesSend = null;
        try {
            // Only this frame is encoded as GBK; the other senders call getBytes() with the
            // platform default charset. The choice only matters for non-ASCII characters.
            bytesSend = szSend.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        theApp.m_netChannel.sendBytes(bytesSend);

    }

    private  void doBtSysname()
    {
        // Declared final so the positive-button callback can read the text after the dialog
        // closes.
        final EditText mNameEdit = new EditText(this);

        String szTitle = getString(R.string.txt_sysname);

        InputFilter[] filters = {new InputFilter.LengthFilter(40)};
        mNameEdit.setFilters(filters);

        mNameEdit.setText(m_szSysName);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(szTitle)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(mNameEdit)
                .setPositiveButton(getString(R.string.txt_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the name is stored here; the handler sends it once this click
                        // returns.
                        m_szSysName = mNameEdit.getText().toString();
                        Message msg = m_handler.obtainMessage(WcgApp.BroadType.UI_EDIT_SYSNAME);
                        m_handler.sendMessage(msg);
                    }
                })
                .setNegativeButton(getString(R.string.txt_cancel), null);

        dialog.show();
    }



    private void doBtSystime()
    {
        //设置当前的系统时间


        Calendar calender = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so nWeekDay runs from 0 for Sunday to
        // 6 for Saturday.
        int  nWeekDay = calender.get(Calendar.DAY_OF_WEEK) - 1;

        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");

        // After "#14" come "16" and then 16 characters: the 14-digit yyyyMMddHHmmss local time,
        // "0" and the weekday digit, closed by "#".
        String szSend = "#1416" + fmt.format(new Date()) + "0" + String.valueOf(nWeekDay) + "#";
        theApp.m_netChannel.sendBytes(szSend.getBytes());
    }

    private void doSendScreenLine()
    {
        //发送屏幕行数

        if (m_nScreenLine >= 0 && m_nScreenLine <= 99)
        {
            String szNum = String.valueOf(m_nScreenLine);
            if (szNum.length() == 1)
            {
                szNum = "0" + szNum;
            }

            // For example, 3 becomes "03", and the frame is "#150203#".
            String szSend = "#1502" + szNum + "#";
            theApp.m_netChannel.sendBytes(szSend.getBytes());
        }
    }

    private void doBtScreen()
    {
        //设置屏幕行数

        final EditText mNumEdit = new EditText(this);

        String szTitle = getString(R.string.txt_screen);

        // The length filter keeps one character. The second filter returns null to accept the
        // inserted text unchanged, or "" to drop the whole insertion if any character in it is not
        // a digit, so a pasted "3a" inserts nothing.
        InputFilter[] filters = {new InputFilter.LengthFilter(1), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean bOk = true;

                for (int i = start; i < end; i++) {
                    // 检查这个字符是否合法,不合法时返回空字符串
                    if (! Character.isDigit(source.charAt(i))) {
                        bOk = false;
                        break;
                    }
                }
                return bOk ? null : "";
            }
        }};

        mNumEdit.setFilters(filters);

        mNumEdit.setText(String.valueOf(m_nScreenLine));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(szTitle)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(mNumEdit)
                .setPositiveButton(getString(R.string.txt_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field gives 0, and 0 is stored and sent as "#150200#".
                        String szTxt = mNumEdit.getText().toString().trim();
                        int nInput = 0;
                        if (szTxt.length() > 0) {
                            nInput = Integer.valueOf(szTxt);
                        }

                        m_nScreenLine = nInput;
                        Message msg = m_handler.obtainMessage(WcgApp.BroadType.UI_EDIT_SCREENLINE);
                        m_handler.sendMessage(msg);
                    }
                })
                .setNegativeButton(getString(R.string.txt_cancel), null);

        dialog.show();
    }



    private void doSendCapNum()
    {
        //发送抓拍序号

        if (m_nCapCount >= 0 && m_nCapCount <= 99)
        {
            String szNum = String.valueOf(m_nCapCount);
            if (szNum.length() == 1)
            {
                szNum = "0" + szNum;
            }

            // For example, 7 is sent as "#160207#".
            String szSend = "#1602" + szNum + "#";
            theApp.m_netChannel.sendBytes(szSend.getBytes());
        }
    }

    private void doBtCapnum()
    {
        //设置抓拍序号

        final EditText mCapEdit = new EditText(this);
        String szTitle = getString(R.string.txt_capnum);

        // Same digit-only filter as the screen dialog, but it allows two digits, 0–99.
        InputFilter[] filters = {new InputFilter.LengthFilter(2), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean bOk = true;

                for (int i = start; i < end; i++) {
                    // 检查这个字符是否合法,不合法时返回空字符串
                    if (! Character.isDigit(source.charAt(i))) {
                        bOk = false;
                        break;
                    }
                }
                return bOk ? null : "";
            }
        }};

        mCapEdit.setFilters(filters);

        mCapEdit.setText(String.valueOf(m_nCapCount));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(szTitle)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(mCapEdit)
                .setPositiveButton(getString(R.string.txt_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String szTxt = mCapEdit.getText().toString().trim();
                        int nInput = 0;
                        if (szTxt.length() > 0)
                        {
                            nInput = Integer.valueOf(szTxt);
                        }

                        // Zero or an empty field is ignored: the value is not stored, no message
                        // is posted and nothing is sent.
                        if (nInput > 0)
                        {
                            m_nCapCount = nInput;

                            Message msg = m_handler.obtainMessage(WcgApp.BroadType.UI_EDIT_CAPNUM);
                            m_handler.sendMessage(msg);
                        }



                    }
                })
                .setNegativeButton(getString(R.string.txt_cancel), null);

        dialog.show();
    }

    private String getCurTimeString()
    {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");

        return fmt.format(new Date());
    }

    //在界面上设置信息
    private void setTipInfo(String szTip)
    {
        // For example "12:30:05 > " followed by the tip text, using the device's local time.
        m_txtTip.setText(getCurTimeString() + " > " + szTip);
    }

    //********************************************************************************************************************************************
    //控件相关的操作===================================================================

    private void initListView()
    {
        // The null check makes the adapter and its items be built only once for each activity
        // instance.
        if (m_ctrlAdapter == null) {
            m_ctrlAdapter = new ItemCtrlAdapter(theApp, new ItemCtrlAdapter.ICtrlItemCallBack() {

                @Override
                public void onValueClick(int nCode) {

                    doListValueEdit(nCode);
                }

                @Override
                public void onButtonClick(int nCode) {
                    doListSet(nCode);
                }
            });

            m_listView.setAdapter(m_ctrlAdapter);

            // Sixteen item codes are added, with 15 placed after 7 and 16 after 11. Codes 0, 12
            // and 17 have names in WcgApp.getCodeName but are not added.
            m_ctrlAdapter.addItem(1, false);
            m_ctrlAdapter.addItem(2, false);
            m_ctrlAdapter.addItem(3, false);
            m_ctrlAdapter.addItem(4, false);
            m_ctrlAdapter.addItem(5, false);
            m_ctrlAdapter.addItem(6, false);
            m_ctrlAdapter.addItem(7, false);
            m_ctrlAdapter.addItem(15, false);
            m_ctrlAdapter.addItem(8, false);
            m_ctrlAdapter.addItem(9, false);
            m_ctrlAdapter.addItem(10, false);
            m_ctrlAdapter.addItem(11, false);
            m_ctrlAdapter.addItem(16, false);
            m_ctrlAdapter.addItem(13, false);
            m_ctrlAdapter.addItem(14, false);
            m_ctrlAdapter.addItem(24, false);



            // Code 24 cannot be edited in doListValueEdit, so in this class its value stays "100".
            // doListSet then sends it as "#2400100#".
            m_ctrlAdapter.setItemByCode(24, "100", false);

        }


    }

    /**
     * Pads codes below 10 to two digits: 5 gives "05", 24 gives "24".
     */
    private String wcgCodeToString(int nCode)
    {
        if (nCode < 10)
        {
            return "0" +String.valueOf(nCode);
        }
        else
        {
            return String.valueOf(nCode);
        }
    }

    /**
     * Converts an item value to five characters: a sign digit ("1" for negative, "0" otherwise)
     * followed by the magnitude padded to four digits. It returns "" for text that is not an
     * integer or lies outside −9999..9999.
     */
    private String wcgValueToString(String szValue)
    {
        String szRet = "";

        if (szValue.isEmpty())
        {
            return szRet;
        }

        if (szValue.length() < 1)
        {
            return szRet;
        }

        int nValue;
        try {
            // Text such as "-", or a five-digit number, ends here with "" or in the range checks
            // below. For example "99999" is above 9999.
            nValue = Integer.valueOf(szValue);
        } catch (NumberFormatException e) {
            //不是有效的数字，例如只输入了"-"
            return szRet;
        }
        if (nValue < -9999)
        {
            return szRet;
        }

        if (nValue > 9999)
        {
            return szRet;
        }

        // -12 gives "1" + "0012" = "10012"; 345 gives "00345"; 0 gives "00000".
        if (nValue < 0)
        {
            szRet = "1" + String.format("%04d", -nValue);
        }
        else
        {
            szRet = "0" + String.format("%04d", nValue);
        }

        return szRet;
    }

    private void doListValueEdit(int nCode)
    {
        // Code 24 keeps its preset value and opens no dialog.
        if (nCode == 24)
        {
            //该项不能在这里修改
            return;
        }

        final EditText mLocalEdit = new EditText(this);

        String szValue = m_ctrlAdapter.getItemValueByCode(nCode);
        String szTitle = theApp.getCodeName(nCode);

        // Codes that getCodeName does not know return an empty title, and no dialog is shown for
        // them.
        if (szTitle.length() < 1)
        {
            return;
        }

        m_nEditCode = nCode;

        // Allows at most five characters, so "-9999" fits. Only digits and '-' are accepted, and
        // an insertion with any other character is dropped whole.
        InputFilter[] filters = {new InputFilter.LengthFilter(5), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean bOk = true;

                for (int i = start; i < end; i++) {
                    // 检查这个字符是否合法,不合法时返回空字符串
                    char cCheck = source.charAt(i);
                    if (! Character.isDigit(cCheck)) {
                        if (cCheck != '-')
                        {
                            bOk = false;
                            break;
                        }

                        // A '-' is accepted only as the first character of the inserted text and
                        // only at position 0 of the field. Typing "-5" works; typing '-' after "5"
                        // is rejected because dstart is 1.
                        if (i != 0 || dstart != 0)
                        {
                            bOk = false;
                            break;
                        }
                    }
                }
                return bOk ? null : "";
            }
        }};

        mLocalEdit.setFilters(filters);

        mLocalEdit.setText(szValue);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(szTitle)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(mLocalEdit)
                .setPositiveButton(getString(R.string.txt_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The text is passed on without further checks.
                        String szInput = mLocalEdit.getText().toString();

                        Message msg = m_handler.obtainMessage(WcgApp.BroadType.UI_EDIT_VALUE);
                        Bundle retdata = new Bundle();
                        retdata.putString("value", szInput);
                        retdata.putInt("code", m_nEditCode);
                        msg.setData(retdata);
                        m_handler.sendMessage(msg);
                    }
                })
                .setNegativeButton(getString(R.string.txt_cancel), null);

        dialog.show();
    }

    private void doListSet(int nCode)
    {
        // The item's stored text is converted here, at send time, so invalid input only shows up
        // when the set button is pressed.
        String szValue = m_ctrlAdapter.getItemValueByCode(nCode);
        m_ctrlAdapter.getItemDirByCode(nCode);

        String szSendValue = wcgValueToString(szValue);

        // Invalid or empty values show a toast, and no frame is sent.
        if (szSendValue.length() < 1)
        {
            Toast.makeText(getApplicationContext(), R.string.tip_inputerror, Toast.LENGTH_SHORT).show();

            return;
        }

        // For example, code 5 with value "-12" sends "#0510012#".
        String szSend = "#" + wcgCodeToString(nCode) + szSendValue + "#";
        theApp.m_netChannel.sendBytes(szSend.getBytes());
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean bCheck = false;

        // Pressing back stops the channel, finishes the activity and ends the process, and returns
        // true so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            bCheck = true;

            theApp.m_netChannel.doStopWork();
            finish();
            System.exit(0);

        }

        if (bCheck)
        {
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }


    /*
        使用接收器做通讯的接口，
        1、连接成功，连接失败后，调用 主线程的方法修改界面信息
        2、接收到的数据，通过本地接收器，转发出去
    */

    private class LocalNotifyBroadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "type" extra gives 0, which matches no case, so the broadcast is ignored.
            int nBroadType = intent.getIntExtra("type", 0);

            switch (nBroadType)
            {
                case WcgApp.BroadType.TCP_CONNECT_OK:

                    // Connection results carry no data; only the message type is forwarded.
                    Message msg = m_handler.obtainMessage(nBroadType);
                    m_handler.sendMessage(msg);

                    break;

                case WcgApp.BroadType.TCP_CONNECT_ERROR:
                    msg = m_handler.obtainMessage(nBroadType);
                    m_handler.sendMessage(msg);
                    break;

                case WcgApp.BroadType.TCP_RECV_BYTES:

                    msg = m_handler.obtainMessage(nBroadType);

                    Bundle dataBundle = new Bundle();
                    // The received line is copied into the message Bundle under "data", which the
                    // handler reads.
                    dataBundle.putString("data", intent.getStringExtra("data"));

                    msg.setData(dataBundle);
                    m_handler.sendMessage(msg);

                    break;

            }
        }
    }

    private void AddReceiver()
    {
        // The null check keeps the same receiver from being registered twice; DelReceiver clears
        // the field so registration can happen again.
        if (m_receiver == null)
        {
            m_receiver = new LocalNotifyBroadReceiver();
            // 实例化过滤器并设置要过滤的广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(WcgApp.LOCAL_ACTION);
            // 注册广播
            registerReceiver(m_receiver, filter);
        }
    }

    private void DelReceiver()
    {
        if (m_receiver != null) {
            unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

}
