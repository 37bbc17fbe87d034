/*
 * Checks the screens of fixed information: the expandable price-term list, two about texts chosen
 * by the about extra, the help pager built from one HTML text, the policy menus with a picture per
 * item, and the help menu's routing. One test rewrites the service's data file and restarts the
 * service with it through the scheme.data system property, to show how the help pages split when
 * the third question's heading is missing. pages reads the texts of the pager's pages, and
 * assertPicture follows a policy row to its picture screen.
 */
package com.talmelia.hospital.activity;

import static com.talmelia.hospital.activity.InfoRecordsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Price terms, about texts, help pages, policy pictures, and the help menu that leads to them. */
public class InfoTextsTest extends AppTestBase {

    @Test
    public void priceTermsOpenToTheirExplanation() {
        logIn("10000001", "123456");
        PriceNameActivity terms = launch(PriceNameActivity.class, new Intent());
        ExpandableListView list = terms.findViewById(R.id.category_items);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // Six groups; with all of them collapsed, flat position 0 is group 0, so the click below
        // expands it and its first child shows the explanation.
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
        assertEquals("发票金额", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.tv_group_name));
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("本次就诊发生的医疗费用总额。",
                text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), R.id.tv_child_name));
    }

    @Test
    public void aboutTextsForGradeAndPause() {
        logIn("10000001", "123456");
        AboutActivity grade = launch(AboutActivity.class, new Intent().putExtra("about", "grade"));
        waitFor(() -> text(grade, R.id.activity_about_content).contains("积分满100升为二级"));
        assertEquals("关于积分与等级", text(grade, R.id.normal_title_text));
        // getCreatedFromResId gives the drawable resource the background was loaded from, so the
        // check names the exact picture.
        assertEquals(R.drawable.icon_dengji,
                shadowOf(grade.findViewById(R.id.about_image).getBackground()).getCreatedFromResId());

        AboutActivity pause = launch(AboutActivity.class, new Intent().putExtra("about", "pause"));
        waitFor(() -> text(pause, R.id.activity_about_content).contains("暂停移动支付后将无法登录客户端支付费用。"));
        assertEquals("关于移动支付暂停", text(pause, R.id.normal_title_text));
    }

    /** The help text is one HTML value; the second page ends before the third question, which opens the third page. */
    @Test
    public void helpPagesSplitAtTheThirdQuestion() {
        logIn("10000001", "123456");
        IntroActivity intro = launch(IntroActivity.class, new Intent());
        ViewPager pager = intro.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        ((LinearLayout) intro.findViewById(R.id.ll)).getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Only the pages the pager holds as children are read, so the checks look for any matching
        // page rather than a fixed index.
        List<String> pages = pages(pager);
        assertTrue(pages.toString(), pages.stream().anyMatch(p -> p.startsWith("问题一") && p.contains("问题二") && !p.contains("问题三")));
        assertTrue(pages.toString(), pages.stream().anyMatch(p -> p.startsWith("问题三") && p.contains("问题四")));
    }

    /** A help text without the third question's heading (reworded) opens all on the second page. */
    @Test
    public void helpTextWithoutTheThirdQuestionStillOpens() throws Exception {
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        // Renames the third question's heading in a copy of the data, so the text no longer has
        // the point where the pages split.
        Files.writeString(data.toPath(), Files.readString(Paths.get("stubs/scheme/service/data.json"))
                .replace("<h3>问题三", "<h3>第三问"));
        // The property is set only around startService and cleared after it, even if the start
        // fails, so later service starts use the usual data file.
        System.setProperty("scheme.data", data.getPath());
        try {
            startService();
        } finally {
            System.clearProperty("scheme.data");
        }
        logIn("10000001", "123456");
        IntroActivity intro = launch(IntroActivity.class, new Intent());
        ViewPager pager = intro.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        // With no third heading, one page runs from question one through question four, while the
        // pager still has three pages.
        assertTrue(pages(pager).toString(), pages(pager).stream()
                .anyMatch(p -> p.startsWith("问题一") && p.contains("第三问") && p.contains("问题四")));
    }

    @Test
    public void policyMenusShowTheItemPicture() {
        PolicyInterpretationActivity policy = launch(PolicyInterpretationActivity.class, new Intent());
        policy.findViewById(R.id.activity_social_insurance_item).performClick();
        SocialInsuranceActivity social = launch(SocialInsuranceActivity.class, nextStarted(policy, SocialInsuranceActivity.class));
        assertPicture(social, 2, "门诊特定项目", R.drawable.social_mztdxm);

        policy.findViewById(R.id.activity_medical_insurance_item).performClick();
        MedicalInsuranceActivity medical = launch(MedicalInsuranceActivity.class, nextStarted(policy, MedicalInsuranceActivity.class));
        assertEquals(medical.getString(R.string.str_medical_insurance), text(medical, R.id.normal_title_text));
        assertPicture(medical, 5, "大病住院补助", R.drawable.medical_dbzyjz);
    }

    @Test
    public void helpMenuReachesEachScreen() {
        // Parallel arrays: row i starts screens[i] with the about extra about[i]; a null entry
        // checks that the extra is absent.
        int[] rows = {R.id.activity_helpfeedback_grade_item, R.id.activity_helpfeedback_pause_item,
                R.id.activity_helpfeedback_hospital_item, R.id.activity_price_hospital_item,
                R.id.activity_helpfeedback_intro_item, R.id.activity_policy_interpretation_item};
        Class<?>[] screens = {AboutActivity.class, AboutActivity.class, HospitalInfoActivity.class,
                PriceNameActivity.class, IntroActivity.class, PolicyInterpretationActivity.class};
        String[] about = {"grade", "pause", null, null, null, null};
        for (int i = 0; i < rows.length; i++) {
            // A new menu is launched each round, so each click is checked against the intents its
            // own screen started.
            HelpAndFeedBack menu = launch(HelpAndFeedBack.class, new Intent());
            menu.findViewById(rows[i]).performClick();
            assertEquals(about[i], nextStarted(menu, screens[i]).getStringExtra("about"));
        }
    }

    /** The texts of the help pages the pager holds now. */
    private static List<String> pages(ViewPager pager) {
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Children without an intro_text view are skipped.
            TextView page = pager.getChildAt(i).findViewById(R.id.intro_text);
            if (page != null) {
                pages.add(page.getText().toString());
            }
        }
        return pages;
    }

    private static void assertPicture(Activity menu, int position, String title, int picture) {
        ListView list = menu.findViewById(R.id.list_social_insurance);
        // Both policy menus have six rows; the position serves as both the position and the id of
        // the item click.
        assertEquals(6, list.getCount());
        assertEquals(title, text(list.getAdapter().getView(position, null, list), R.id.item_menu_text));
        list.performItemClick(null, position, position);
        PolicyItemInfoActivity item = launch(PolicyItemInfoActivity.class, nextStarted(menu, PolicyItemInfoActivity.class));
        assertEquals(title, text(item, R.id.normal_title_text));
        View image = item.findViewById(R.id.activity_policy_item_info_imgv);
        // The picture screen's background must come from the drawable resource given for that row.
        assertEquals(picture, shadowOf(image.getBackground()).getCreatedFromResId());
    }
}
