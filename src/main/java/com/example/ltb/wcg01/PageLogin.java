/*
 * Login screen that takes an IP and port, checks them and starts the application's shared network
 * channel with them. The outcome arrives as a broadcast whose "type" extra is passed on to a
 * Handler: type 1 opens the main control page and closes this one, type 2 shows a connection error
 * toast. The broadcast receiver is registered in onCreate and removed in onDestroy, so results
 * arriving after the page has closed are not handled here.
 */
package com.example.ltb.wcg01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PageLogin extends AppCompatActivity {

    private WcgApp theApp = null;
    private LocalNotifyBroadReceiver m_receiver = null;

    private EditText m_editIp = null;
    private EditText m_editPort = null;
    private LinearLayout m_btSure = null;

    /**
     * Created with the activity on the main thread, so its messages run there; any what other than
     * 1 or 2, including the 3 the receiver passes on, is ignored.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WcgApp.BroadType.TCP_CONNECT_OK) { // 网络连接OK
                Intent openIntent = new Intent();
                openIntent.setClass(PageLogin.this, PageMain.class);
                startActivity(openIntent);
                PageLogin.this.finish();  // 关闭自己，进入控制主页面
            } else if (msg.what == WcgApp.BroadType.TCP_CONNECT_ERROR) {
                Toast.makeText(getApplicationContext(), R.string.tip_errorconnect, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_login);

        theApp = (WcgApp) getApplicationContext();
        theApp.InitCheck();
        AddReceiver();

        m_editIp = findViewById(R.id.txt_ip);
        m_editPort = findViewById(R.id.txt_port);
        m_btSure = findViewById(R.id.bt_sure);

        m_editIp.setText("192.168.1.210");
        m_editPort.setText("5000");

        m_btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtSure();
            }
        });
    }

    @Override
    protected void onDestroy() {
        DelReceiver();
        super.onDestroy();
    }

    /**
     * Empty or non-numeric port text becomes 0 and fails the range check; "70000" parses but is
     * above 65535, so it gets the port toast too. A valid press starts the channel, and a second
     * press restarts it, with doStartWork waiting on the UI thread for the old threads to end.
     */
    private void doBtSure() {
        String szIp = m_editIp.getText().toString().trim();
        String szPort = m_editPort.getText().toString().trim();
        int nPort = 0;
        if (szPort.length() > 0) {
            try {
                nPort = Integer.valueOf(szPort);
            } catch (NumberFormatException e) {
                nPort = 0; // 非法端口，下面提示错误
            }
        }

        // The IP check only requires at least 7 characters, the length of the shortest dotted-quad
        // form, four one-digit parts and three dots; the format itself is not checked, so any such
        // text reaches the socket.
        if (szIp.length() < 7) {
            Toast.makeText(getApplicationContext(), R.string.tip_errorip, Toast.LENGTH_SHORT).show();
            m_editIp.requestFocus();
        } else if (nPort < 1 || nPort > 65535) {
            Toast.makeText(getApplicationContext(), R.string.tip_errorport, Toast.LENGTH_SHORT).show();
            m_editPort.requestFocus();
        } else {
            theApp.m_netChannel.setAddress(szIp, nPort);
            theApp.m_netChannel.doStartWork();
        }
    }


    /**
     * The null check keeps a second call from registering twice; the filter matches this single
     * action, and the receiver stays registered until DelReceiver runs in onDestroy.
     */
    private void AddReceiver() {
        if (m_receiver == null) {
            m_receiver = new LocalNotifyBroadReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WcgApp.LOCAL_ACTION);
            registerReceiver(m_receiver, filter);
        }
    }

    private void DelReceiver() {
        if (m_receiver != null) {
            unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Relays types 1 to 3 unchanged as Handler message codes; any other type is dropped.
     */
    private class LocalNotifyBroadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int nBroadType = intent.getIntExtra("type", 0); // 不支持此类型会返回0
            switch (nBroadType) {
                case WcgApp.BroadType.TCP_CONNECT_OK:
                {
                    Message msg = m_handler.obtainMessage(nBroadType);
                    m_handler.sendMessage(msg);
                }
                break;
                case WcgApp.BroadType.TCP_CONNECT_ERROR: {
                    Message msg = m_handler.obtainMessage(nBroadType);
                    m_handler.sendMessage(msg);
                }
                break;
                case WcgApp.BroadType.TCP_RECV_BYTES:
                {
                    Message msg = m_handler.obtainMessage(nBroadType);
                    m_handler.sendMessage(msg);
                }
            }
        }
    }

}
