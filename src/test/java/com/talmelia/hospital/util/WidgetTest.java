/*
 * Robolectric checks on three parts of the app's UI. The first checks that the manifest offers
 * MyAppWidgetProvider as a home-screen widget whose initial layout shows the app name. The second
 * checks that a BaseDialog's positive button dismisses only its own dialog and passes that dialog
 * to the listener. The third checks that CustomImageButton switches its description between GONE
 * and VISIBLE.
 */
package com.talmelia.hospital.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseDialog;
import com.talmelia.hospital.wedgit.CustomImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetIsOfferedToTheHomeScreenAndShowsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what a launcher looks for: a receiver of widget updates with its provider info
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // get(0) takes the first update receiver in this package; the next assert confirms that it
        // is the widget provider.
        ActivityInfo receiver = app.getPackageManager()
                .queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(MyAppWidgetProvider.class.getName(), receiver.name);
        // The receiver's meta-data names an XML resource holding the provider info, and its root
        // element carries android:initialLayout.
        XmlResourceParser info = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // This loop skips the start-of-document events until the parser reaches the root start
        // tag, where the attributes can be read.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        // This gives 0 if the root has no initialLayout attribute.
        int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow inflates that layout as a placed widget and returns the new widget's id.
        int placed = shadowOf(manager).createWidget(MyAppWidgetProvider.class, layout);
        ViewGroup shown = (ViewGroup) shadowOf(manager).getViewFor(placed);
        // The app name is assumed to be child 1 of the widget's root view, so a layout that moves
        // it breaks this cast or the assert.
        TextView name = (TextView) shown.getChildAt(1);
        assertEquals(app.getString(R.string.app_name), name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
    }

    @Test
    public void dialogButtonClosesItsOwnDialog() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<DialogInterface> clicked = new ArrayList<>();
        // Two dialogs are opened on the same activity, so the test can show that the click closes
        // the first dialog and not the one shown last.
        BaseDialog first = new BaseDialog(screen, true);
        first.setPositiveButton("知道了", (dialog, which) -> clicked.add(dialog));
        first.setCurrentDialog(first);
        first.show();
        BaseDialog second = new BaseDialog(screen, true);
        second.setPositiveButton("知道了", null);
        second.setCurrentDialog(second);
        second.show();

        // The click goes to a button inside the first dialog; the asserts check that only that
        // dialog closed and that the listener received that same dialog.
        first.findViewById(R.id.dialog_generic_btn_button1).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals(first, clicked.get(0));
    }

    @Test
    public void imageButtonShowsAndHidesItsDescription() {
        // An empty Robolectric attribute set builds the button as if it had no XML attributes.
        CustomImageButton button = new CustomImageButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        View description = button.findViewById(R.id.custom_image_button_description);
        // Hiding first and then showing means each assert sees an actual change.
        button.setTextViewDescriptionVisibility(false);
        assertEquals(View.GONE, description.getVisibility());
        button.setTextViewDescriptionVisibility(true);
        assertEquals(View.VISIBLE, description.getVisibility());
    }
}
