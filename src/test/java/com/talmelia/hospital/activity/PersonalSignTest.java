/*
 * Checks the signature editor opened from the profile. A new text is saved, handed back to the
 * profile and kept by the service, while an emoji, or a text counting more than 200, is refused on
 * screen. Chinese characters count two each, so 101 of them reach 202 and 100 reach exactly 200,
 * which is accepted. Each test logs in first, because profile does not.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;

public class PersonalSignTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Expects member 10000001 to be logged in, and waits until the member id has loaded.
     */
    private static PersonalInfomationActivity profile() {
        PersonalInfomationActivity info = launch(PersonalInfomationActivity.class, new Intent());
        waitFor(() -> text(info, R.id.activity_personal_info_parkid).equals("10000001"));
        return info;
    }

    @Test
    public void newSignatureIsSavedAndHandedBackToTheProfile() {
        logIn("10000001", "123456");
        PersonalInfomationActivity info = profile();
        info.findViewById(R.id.activity_personal_info_sign_item).performClick();
        Intent edit = nextStarted(info, PersonalSignActivity.class);
        PersonalSignActivity sign = launch(PersonalSignActivity.class, edit);
        assertEquals("每天进步一点点", text(sign, R.id.activity_personal_sign_content));

        type(sign, R.id.activity_personal_sign_content, "天天向上");
        sign.findViewById(R.id.activity_personal_sign_edit).performClick();
        waitFor(sign::isFinishing);
        // The editor's result code and intent are passed to the profile by hand, in place of the
        // platform's return.
        shadowOf(info).receiveResult(edit, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        assertEquals("天天向上", text(info, R.id.activity_personal_info_sign));
        // the service keeps it: the profile opened again shows it
        assertEquals("天天向上", text(profile(), R.id.activity_personal_info_sign));
    }

    @Test
    public void emojiAndTextWiderThan200AreRefused() throws InterruptedException {
        logIn("10000001", "123456");
        PersonalSignActivity sign = launch(PersonalSignActivity.class, new Intent().putExtra("personal_sign", ""));
        // The surrogate pair is one emoji after two Chinese characters, and it is refused with the
        // emoji message.
        type(sign, R.id.activity_personal_sign_content, "开心\uD83D\uDE00");
        sign.findViewById(R.id.activity_personal_sign_edit).performClick();
        assertEquals("个性签名中包含表情符号，目前暂不支持", text(sign, R.id.activity_personal_sign_error));

        // a Chinese character counts two towards the limit of 200
        StringBuilder wide = new StringBuilder("医");
        for (int i = 0; i < 100; i++) {
            wide.append('医');
        }
        // The builder holds 1 plus 100, so 101 characters that count as 202, and the counter shows
        // this while typing.
        type(sign, R.id.activity_personal_sign_content, wide.toString());
        assertEquals("(202/200)", text(sign, R.id.activity_personal_sign_textnum));
        // More than a second passes between taps on the save button, as it does before the last
        // tap.
        Thread.sleep(1100);
        sign.findViewById(R.id.activity_personal_sign_edit).performClick();
        assertEquals("最多输入200个字符,已经输入了202字符.", text(sign, R.id.activity_personal_sign_error));
        assertFalse(sign.isFinishing());

        // Dropping one character leaves 100, counted as 200, which is accepted; the editor then
        // finishes with result code 34.
        type(sign, R.id.activity_personal_sign_content, wide.substring(1));
        Thread.sleep(1100);
        sign.findViewById(R.id.activity_personal_sign_edit).performClick();
        waitFor(sign::isFinishing);
        assertEquals(34, shadowOf(sign).getResultCode());
    }
}
