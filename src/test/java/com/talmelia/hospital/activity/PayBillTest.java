/*
 * Drives the bill screen and the pay screen through a logged-in member's bills. Each test starts
 * with logIn, and most open a bill by its hic_sn through openBill, which waits until the amounts
 * have arrived. Paying goes from the bill screen's commit button to a PayActivity intent that the
 * test launches itself, and the pay screen's result is handed back to the bill screen by hand with
 * receiveResult. The helpers text, dialogSaying and click are static so the other pay tests can
 * import them. dialogSaying only looks at the latest dialog, so each dialog must be answered
 * before the next one is awaited.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Opening a bill from its pay message, cancelling it, and paying it with the pay password. */
public class PayBillTest extends AppTestBase {

    @Test
    public void billFromPayMessageShowsAmountsAndCancels() {
        logIn("10000001", "123456");
        MessagePayActivity bill = openBill("HIC010001");
        assertEquals("￥128.50", text(bill, R.id.activity_message_pay_invoicemoney));
        assertEquals("￥38.55", text(bill, R.id.activity_pay_message_pay_selfmoney));
        assertEquals("￥70.68", text(bill, R.id.activity_message_pay_insuFree));
        assertEquals("未支付", text(bill, R.id.pay_zhifu_state));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.activity_message_pay_btn).getVisibility());

        // Cancelling takes two dialogs: button2 answers the confirmation and button1 dismisses the
        // report. After that the state reads 已取消 and the pay button is hidden.
        bill.findViewById(R.id.activity_message_pay_cancle).performClick();
        click(dialogSaying("是否确认取消支付？"), R.id.dialog_generic_btn_button2);
        click(dialogSaying("已取消支付"), R.id.dialog_generic_btn_button1);
        waitFor(() -> "已取消".equals(text(bill, R.id.pay_zhifu_state)));
        assertEquals(View.GONE, bill.findViewById(R.id.activity_message_pay_btn).getVisibility());
    }

    @Test
    public void openBillIsCancelledWhenItsCountdownRunsOut() {
        logIn("10000001", "123456");
        MessagePayActivity bill = openBill("HIC010003");
        // The countdown is traced on the paused main looper. After 60.5 s the commit button reads
        // 60s left, so the further 61 s passes its end and raises the timeout dialog. The button
        // then stays disabled and the back control appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60500));
        assertEquals("确认支付(60s)", text(bill, R.id.activity_message_pay_commit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(dialogSaying("支付超时！已取消支付"), R.id.dialog_generic_btn_button1);
        assertFalse(bill.findViewById(R.id.activity_message_pay_commit).isEnabled());
        assertEquals(View.VISIBLE, bill.findViewById(R.id.normal_title_back_pay).getVisibility());
    }

    @Test
    public void closedBillScreenLeavesTheBillOpen() {
        logIn("10000001", "123456");
        // Built with a controller instead of launch so the screen can be paused, stopped and
        // destroyed before its countdown ends.
        ActivityController<MessagePayActivity> screen = Robolectric.buildActivity(MessagePayActivity.class,
                new Intent().putExtra("hic_sn", "HIC010003")).setup();
        waitFor(() -> text(screen.get(), R.id.activity_message_pay_invoicemoney).startsWith("￥"));
        screen.pause().stop().destroy();
        // 125 s is past the 121.5 s that cancelled HIC010003 in the countdown test. An unpaid
        // state on reopening therefore shows that the destroyed screen did not cancel the bill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        idle();
        assertEquals("未支付", text(openBill("HIC010003"), R.id.pay_zhifu_state));
    }

    @Test
    public void wrongPayPasswordIsRefusedThenTheBillIsPaid() throws InterruptedException {
        logIn("10000001", "123456");
        MessagePayActivity bill = openBill("HIC010001");
        bill.findViewById(R.id.activity_message_pay_commit).performClick();
        // The commit button only starts PayActivity. nextStarted hands back that intent, which the
        // test launches itself and later reuses as the request that receiveResult answers.
        Intent payIntent = nextStarted(bill, PayActivity.class);
        assertEquals("HIC010001", payIntent.getStringExtra("hic_sn"));
        PayActivity pay = launch(PayActivity.class, payIntent);
        assertEquals("￥128.50", text(pay, R.id.pay_InvoiceMoney));
        // 57.82 is 128.50 less the 70.68 shown as insuFree on the bill screen, not the 38.55 self
        // amount.
        assertEquals("￥57.82", text(pay, R.id.pay_CashTotal));

        // abc99999 has the accepted form, a letter first and then letters or digits, so it is
        // refused as a wrong password rather than as malformed.
        type(pay, R.id.pay_password, "abc99999");
        pay.findViewById(R.id.pay_btn).performClick();
        click(dialogSaying("支付密码错误"), R.id.dialog_generic_btn_button1);

        // More than a second of real time separates this tap from the last one on the same button;
        // the same pause comes before the back tap below.
        Thread.sleep(1100);
        type(pay, R.id.pay_password, "abc12345");
        pay.findViewById(R.id.pay_btn).performClick();
        waitForPaid(pay);
        assertEquals("支付成功", text(pay, R.id.normal_title_pay));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.activity_pay_success_anim).getVisibility());

        Thread.sleep(1100);
        pay.findViewById(R.id.normal_title_back_payback).performClick();
        // Result code 9 is what the pay screen sets on going back after paying. Passed to the bill
        // screen, it turns the state to 已支付 and hides the pay button.
        assertEquals(9, shadowOf(pay).getResultCode());
        shadowOf(bill).receiveResult(payIntent, 9, null);
        waitFor(() -> "已支付".equals(text(bill, R.id.pay_zhifu_state)));
        assertEquals(View.GONE, bill.findViewById(R.id.activity_message_pay_btn).getVisibility());
    }

    @Test
    public void billWithNothingToPayIsPaidWithoutPassword() {
        logIn("10000001", "123456");
        MessagePayActivity bill = openBill("HIC010002");
        bill.findViewById(R.id.activity_message_pay_commit).performClick();
        PayActivity pay = launch(PayActivity.class, nextStarted(bill, PayActivity.class));
        // With nothing to pay, the password field is invisible and waitForPaid succeeds without
        // any tap on the pay button.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.pay_password).getVisibility());
        waitForPaid(pay);
    }

    @Test
    public void payPasswordOfWrongFormIsRefusedOnScreen() {
        logIn("10000001", "123456");
        PayActivity pay = launch(PayActivity.class, new Intent()
                .putExtra("membId", "10000001").putExtra("hic_sn", "HIC010001").putExtra("InvoiceMoney", "128.5"));
        assertEquals("￥128.50", text(pay, R.id.pay_InvoiceMoney));
        // 12345678 starts with a digit, so the screen refuses it on its own, shows the format rule
        // in pay_tv_error and empties the field.
        type(pay, R.id.pay_password, "12345678");
        pay.findViewById(R.id.pay_btn).performClick();
        assertEquals("支付密码格式不正确(字母开头,8~20位数字或字母)", text(pay, R.id.pay_tv_error));
        assertEquals("", text(pay, R.id.pay_password));
    }

    @Test
    public void cancelOnPayScreenReportsCancelled() {
        logIn("10000001", "123456");
        PayActivity pay = launch(PayActivity.class, new Intent()
                .putExtra("membId", "10000001").putExtra("hic_sn", "HIC010003").putExtra("InvoiceMoney", "56.80"));
        pay.findViewById(R.id.normal_title_pay_cancle).performClick();
        click(dialogSaying("是否取消支付！"), R.id.dialog_generic_btn_button2);
        click(dialogSaying("已取消支付"), R.id.dialog_generic_btn_button1);
        // Confirming and then dismissing the cancel dialogs ends the pay screen with result code
        // 10.
        assertEquals(10, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
    }

    /** Opens the bill screen as the pay message does (extra hic_sn) and waits for its amounts. */
    static MessagePayActivity openBill(String hicSn) {
        MessagePayActivity bill = launch(MessagePayActivity.class, new Intent().putExtra("hic_sn", hicSn));
        // Waiting for the ￥ prefix lets callers read the amounts as soon as this returns.
        waitFor(() -> text(bill, R.id.activity_message_pay_invoicemoney).startsWith("￥"));
        return bill;
    }

    private static void waitForPaid(PayActivity pay) {
        waitFor(() -> {
            // Each check first runs 250 ms of main-looper time, so that delayed steps of the
            // success display can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return pay.findViewById(R.id.activity_pay_success_text).getVisibility() == View.VISIBLE;
        });
        // Once paid, the pay button must no longer be on screen.
        assertFalse(pay.findViewById(R.id.pay_btn).isShown());
    }

    /**
     * Assumes the view with this id is a TextView; any other view makes the cast throw.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the app's dialog whose message holds the given text. */
    static Dialog dialogSaying(String message) {
        waitFor(() -> {
            // Only the newest dialog is checked, so an older dialog still showing the text does
            // not count. A null dialog, or one without the message view, keeps the wait going.
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView view = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_generic_htv_message);
            return view != null && dialog.isShowing() && view.getText().toString().contains(message);
        });
        // Read again after the wait, which assumes no newer dialog appeared in between.
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int button) {
        // As these tests use them, button2 answers a confirmation and button1 dismisses a report.
        dialog.findViewById(button).performClick();
    }
}
