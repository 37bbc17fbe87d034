// Stand-in for the ShareSDK share service's cn.sharesdk.onekeyshare.OnekeyShare: collects what is to
// be shared; show hands the title and text to the platform's share sheet (an ACTION_SEND chooser).
// The share sheet takes a subject and a text alone, so the image, the links and the site are taken
// and dropped (the app's text carries its link). When the user picks where to share, the chooser
// tells the app as the share service does: the app's own "share" broadcast with "shares" = 1 (the
// system adds the chosen component); "dealType" is left unset, as the stand-in does not know it.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

    private String title;
    private String text;

    /**
     * No sign-in to any platform happens here, so there is nothing to turn off.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
    }

    public void setUrl(String url) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent shared = new Intent("share").setPackage(context.getPackageName()).putExtra("shares", 1);
        PendingIntent picked = PendingIntent.getBroadcast(context, 0, shared,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent chooser = Intent.createChooser(send, title, picked.getIntentSender());
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
