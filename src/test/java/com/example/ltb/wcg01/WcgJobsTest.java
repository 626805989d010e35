/*
 * One test for each job of the app, run as a user would: PageLogin from the launcher intent,
 * WcgApp as the application, and the device stand-in of stubs/ on 127.0.0.1.
 */
package com.example.ltb.wcg01;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.WcgDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts its own WcgDevice, drives the app from the launcher, and then checks either the
 * frames the device recorded or what the app shows on screen. Work that background threads post to
 * the main looper runs only when a test idles that looper, so every wait goes through waitFor or
 * answer.
 */
@RunWith(RobolectricTestRunner.class)
public class WcgJobsTest {
    private WcgDevice device;
    private WcgApp app;
    private ActivityController<PageMain> mainPage;

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the system pick a free port, and the tests read it back through
        // device.port().
        device = new WcgDevice(0);
        device.start();
        app = (WcgApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAll() throws Exception {
        // m_netChannel stays null when no test got as far as connecting, so its work is stopped
        // only if a channel exists. After that the device is closed, which also closes the client
        // socket.
        if (app.m_netChannel != null) {
            app.m_netChannel.doStopWork();
        }
        device.stop();
    }

    /**
     * Returns right after the click without waiting, so callers watch for a toast or for the page
     * finishing to see the outcome.
     */
    private PageLogin login(String ip, String port) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The page class comes from the launcher intent rather than being named directly, so the
        // manifest's launcher entry is exercised too. If that entry is not PageLogin, the cast on
        // the next line throws.
        Class<? extends Activity> page = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        PageLogin login = (PageLogin) Robolectric.buildActivity(page, launch).setup().get();
        ((EditText) login.findViewById(R.id.txt_ip)).setText(ip);
        ((EditText) login.findViewById(R.id.txt_port)).setText(port);
        login.findViewById(R.id.bt_sure).performClick();
        return login;
    }

    /**
     * Waits until PageLogin finishes, which happens after a successful connect. It then builds
     * PageMain from the intent PageLogin started and keeps the controller in mainPage for
     * recreate().
     */
    private PageMain loginOk() throws Exception {
        PageLogin login = login("127.0.0.1", String.valueOf(device.port()));
        waitFor(login::isFinishing);
        mainPage = Robolectric.buildActivity(PageMain.class, shadowOf(login).getNextStartedActivity()).setup();
        return mainPage.get();
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 5 seconds. Before each check it runs the
     * tasks queued on the main looper, so results posted by network threads become visible.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Idling once before the first check lets a condition that is already met pass without any
        // sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForToast(int resId) throws InterruptedException {
        waitFor(() -> app.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Expects the newest dialog to be an AlertDialog whose custom view has an EditText as its
     * first child; any other layout fails with a cast or null error. Idling afterwards runs the
     * positive button's handler.
     */
    private AlertDialog answer(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(Activity page, int id, String text) {
        page.findViewById(id).performClick();
        answer(text);
    }

    @Test
    public void logInOpensMainPage() throws Exception {
        PageLogin login = login("127.0.0.1", String.valueOf(device.port()));
        waitFor(login::isFinishing);
        assertEquals(PageMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The first three logins check their toasts with no wait: "1.2" fails as an IP, 70000 is above
     * 65535, and "x" is not a number. Once the device is stopped, the connect fails and its toast
     * arrives asynchronously.
     */
    @Test
    public void logInRejectsBadIpPortAndDeadDevice() throws Exception {
        login("1.2", "5000");
        assertEquals(app.getString(R.string.tip_errorip), ShadowToast.getTextOfLatestToast());
        login("127.0.0.1", "70000");
        assertEquals(app.getString(R.string.tip_errorport), ShadowToast.getTextOfLatestToast());
        login("127.0.0.1", "x");
        assertEquals(app.getString(R.string.tip_errorport), ShadowToast.getTextOfLatestToast());
        device.stop();
        login("127.0.0.1", String.valueOf(device.port()));
        waitForToast(R.string.tip_errorconnect);
    }

    @Test
    public void deviceLinesAndLostLinkShowInTip() throws Exception {
        PageMain main = loginOk();
        TextView tip = main.findViewById(R.id.item_tip);
        click(main, R.id.bt_capnum, "42");
        waitFor(() -> tip.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d > 16=0242"));
        // Stopping the device closes the app's socket, and the app reports this both in the tip
        // and as a toast.
        device.stop();
        waitFor(() -> tip.getText().toString().endsWith(" > " + app.getString(R.string.tip_neterror)));
        waitForToast(R.string.tip_errorconnect);
    }

    @Test
    public void systemNameIsSentInGbk() throws Exception {
        // The 04 in the frame matches the GBK byte length of the name: one byte each for A and B
        // and two for the Chinese character, while the character count would be 3.
        click(loginOk(), R.id.bt_sysname, "AB\u4e2d");
        waitFor(() -> device.frames.size() > 0);
        assertEquals("#1204AB\u4e2d#", device.frames.get(0));
    }

    @Test
    public void systemTimeIsSentWithWeekday() throws Exception {
        loginOk().findViewById(R.id.bt_systime).performClick();
        waitFor(() -> device.frames.size() > 0);
        // The frame carries 14 digits of yyyyMMddHHmmss, then 0 and one weekday digit. That digit
        // must equal DAY_OF_WEEK minus 1, so Sunday is 0 and Saturday is 6.
        Matcher frame = Pattern.compile("#1416(\\d{14})0(\\d)#").matcher(device.frames.get(0));
        assertTrue(device.frames.get(0), frame.matches());
        Calendar sent = Calendar.getInstance();
        sent.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(frame.group(1)));
        assertTrue(Math.abs(System.currentTimeMillis() - sent.getTimeInMillis()) < 60000);
        assertEquals(sent.get(Calendar.DAY_OF_WEEK) - 1, Integer.parseInt(frame.group(2)));
    }

    @Test
    public void screenLinesAreSent() throws Exception {
        loginOk();
        // The page is recreated before any click, so the buttons must still send frames from a new
        // PageMain instance.
        PageMain main = mainPage.recreate().get();
        click(main, R.id.bt_screen, "5");
        click(main, R.id.bt_screen, "");
        waitFor(() -> device.frames.size() > 1);
        // An empty answer is still sent, as value 00, instead of being skipped.
        assertEquals(Arrays.asList("#150205#", "#150200#"), device.frames);
    }

    @Test
    public void captureNumberZeroSendsNothing() throws Exception {
        PageMain main = loginOk();
        click(main, R.id.bt_capnum, "0");
        click(main, R.id.bt_capnum, "7");
        waitFor(() -> device.frames.size() > 0);
        assertEquals(Collections.singletonList("#160207#"), device.frames);
        // An empty write must leave the link usable: the frame for 8 still has to arrive
        // afterwards.
        app.m_netChannel.sendBytes(new byte[0]);
        click(main, R.id.bt_capnum, "8");
        waitFor(() -> device.frames.size() > 1);
        assertEquals(Arrays.asList("#160207#", "#160208#"), device.frames);
    }

    @Test
    public void itemValueIsEditedExceptCode24() throws Exception {
        ListView list = loginOk().findViewById(R.id.main_list);
        ItemCtrlAdapter adapter = (ItemCtrlAdapter) list.getAdapter();
        // The order of the rows in the list. Code 15 sits after 7, code 16 after 11, and there is
        // no 12. Each title is found by name, so code 5 maps to item_name_05.
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 15, 8, 9, 10, 11, 16, 13, 14, 24};
        assertEquals(codes.length, adapter.getCount());
        for (int i = 0; i < codes.length; i++) {
            TextView title = adapter.getView(i, null, list).findViewById(R.id.item_title);
            int name = app.getResources().getIdentifier(String.format("item_name_%02d", codes[i]), "string", app.getPackageName());
            assertEquals(app.getString(name), title.getText().toString());
        }

        // Position 4 holds code 5. Rebuilding the row from the same convertView shows -12, so the
        // value is stored by the adapter and not only in the view.
        View row = adapter.getView(4, null, list);
        row.findViewById(R.id.item_bt_value).performClick();
        TextView dialogTitle = answer("-12").findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.item_name_05), dialogTitle.getText().toString());
        row = adapter.getView(4, row, list);
        assertEquals("-12", ((TextView) row.findViewById(R.id.item_value)).getText().toString());

        // Position 15 holds code 24. Its value button opens no dialog, since the latest dialog
        // stays the same, and the row shows 100.
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        row = adapter.getView(15, null, list);
        row.findViewById(R.id.item_bt_value).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals("100", ((TextView) row.findViewById(R.id.item_value)).getText().toString());
    }

    @Test
    public void itemValueIsSentOnlyWhenValid() throws Exception {
        ListView list = loginOk().findViewById(R.id.main_list);
        // Row 0 has no value yet, so pressing set only shows the input-error toast.
        View empty = list.getAdapter().getView(0, null, list);
        empty.findViewById(R.id.item_bt_set).performClick();
        assertEquals(app.getString(R.string.tip_inputerror), ShadowToast.getTextOfLatestToast());

        View row = list.getAdapter().getView(4, null, list);
        row.findViewById(R.id.item_bt_value).performClick();
        answer("99999");
        // The toast record is cleared so the next assertion sees a toast from the set press and
        // not an older one.
        ShadowToast.reset();
        row.findViewById(R.id.item_bt_set).performClick();
        assertEquals(app.getString(R.string.tip_inputerror), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.item_bt_value).performClick();
        answer("-12");
        row.findViewById(R.id.item_bt_set).performClick();
        waitFor(() -> device.frames.size() > 0);
        // The device recorded exactly one frame, so neither rejected value, the empty one or
        // 99999, was sent.
        assertEquals(Collections.singletonList("#0510012#"), device.frames);
    }

    @Test
    public void backKeyStopsTheLink() throws Exception {
        PageMain main = loginOk();
        // All permissions are allowed, but System.exit is turned into a SecurityException. That
        // keeps the test JVM alive and shows that the back key reached exit. The old manager is
        // restored in the finally block.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(main.isFinishing());
        // clientClosed becomes true once the device's read hits end of stream, meaning the app
        // closed its socket.
        waitFor(() -> device.clientClosed);
    }

    @Test
    public void bufferSplitsLinesAcrossChunks() {
        // WcgBuffer is an inner class, so it needs the app instance. appendBytes takes the bytes
        // and a count, and checkBuffer returns the next complete line without its terminator, or
        // "" when no full line is buffered.
        WcgApp.WcgBuffer buffer = app.new WcgBuffer();
        buffer.appendBytes("OK\r\nA".getBytes(), 5);
        // "OK\r\nA" yields OK, and the partial A stays buffered. It is then joined with "B\n" to
        // give AB.
        assertEquals("OK", buffer.checkBuffer());
        assertEquals("", buffer.checkBuffer());
        buffer.appendBytes("B\nC\n".getBytes(), 4);
        assertEquals("AB", buffer.checkBuffer());
        assertEquals("C", buffer.checkBuffer());
        // The leading \n and the empty \r\n line are skipped, so only D and then E come out.
        buffer.appendBytes("\nD\r\n\r\nE\n".getBytes(), 8);
        assertEquals("D", buffer.checkBuffer());
        assertEquals("E", buffer.checkBuffer());
    }
}
