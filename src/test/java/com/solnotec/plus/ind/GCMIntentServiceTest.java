/*
 * Feeds GCMIntentService the intents that Google Cloud Messaging delivers, by calling
 * onHandleIntent directly. It then checks the stored registration id, the broadcast and the
 * notifications that result. Because the test polls for notifications instead of reading them at
 * once, awaitNotification retries against the NotificationManager shadow. A join invite becomes a
 * custom-view notification with the sender's name and picture. Tapping it relaunches Jinhua with
 * the room and ttype.
 */
package com.solnotec.plus.ind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnotec.jinhua.AppHost;
import com.solnotec.jinhua.Helper;
import com.solnotec.jinhua.Jinhua;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private Application app;
    private GCMIntentService service;

    @Before
    public void setUp() {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
        // Only create() is run; each test calls onHandleIntent itself.
        service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
    }

    private Intent message(String type) {
        // Every push arrives under the RECEIVE action, with a type extra that picks its kind.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type);
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 rounds of 100 ms, 10 s in all. The result is null if nothing was posted under
        // that id.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(100);
        }
        return shadowOf(nm).getNotification(id);
    }

    /** Delivers a join invite from Ravi and returns notification 101, checking its title. */
    private Notification joinInvite(String type, String pic) throws InterruptedException {
        service.onHandleIntent(message(type).putExtra("pic", pic)
                .putExtra("uname", "Ravi").putExtra("roomid", "42").putExtra("ttype", "2"));
        Notification n = awaitNotification(101);
        // The RemoteViews are inflated so the title text can be read.
        View view = n.contentView.apply(app, null);
        assertEquals("Ravi join the table,play now!",
                ((TextView) view.findViewById(R.id.tv_custom_title)).getText().toString());
        return n;
    }

    @Test
    public void registrationIdIsKeptForLaterLaunches() {
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-1"));
        assertEquals("reg-1", Helper.getRegId());

        // After reset clears Helper.gcm_reg_id, a fresh launch reads the id back, so it was kept
        // outside the static field.
        AppHost.reset();
        AppHost.launch(AppHost.intent());
        assertEquals("reg-1", Helper.getRegId());
    }

    @Test
    public void plainMessageIsBroadcastAndNotifiedUnderTheAppName() throws Exception {
        service.onHandleIntent(message("1").putExtra("message", "hello"));

        // A plain message is posted under id 0.
        Notification n = awaitNotification(0);
        assertEquals("Teen Patti", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens Jinhua.
        assertEquals(Jinhua.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The broadcast is built as CommonUtilities.displayMessage builds it for the package
        // com.solnotec.plus.ind.
        assertEquals("com.solnotec.plus.ind.DISPLAY_MESSAGE", broadcasts.get(0).getAction());
        assertEquals("hello", broadcasts.get(0).getStringExtra("message"));
    }

    @Test
    public void joinInviteShowsThePlayerAndOpensTheRoom() throws Exception {
        File pic = File.createTempFile("pic", ".png");
        pic.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A real 4 by 4 PNG, so the picture can be decoded into the icon.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Types 12 and 2 both give an invite under id 101.
        Notification n = joinInvite("12", pic.toURI().toString());
        assertNotNull(((ImageView) n.contentView.apply(app, null).findViewById(R.id.custom_icon)).getDrawable());
        // Auto-cancel is the only flag set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Jinhua.class.getName(), open.getComponent().getClassName());
        // Launching with the tap's intent sets room 42 and ttype 2.
        AppHost.launch(open);
        assertEquals("42", Helper.getRoomid());
        assertEquals("2", Helper.getTtype());
    }

    @Test
    public void joinInviteWithABadPictureIsStillNotified() throws Exception {
        Notification n = joinInvite("2", "no picture");
        // A pic that cannot be loaded leaves the icon empty, but the invite is still posted.
        assertNull(((ImageView) n.contentView.apply(app, null).findViewById(R.id.custom_icon)).getDrawable());
    }
}
