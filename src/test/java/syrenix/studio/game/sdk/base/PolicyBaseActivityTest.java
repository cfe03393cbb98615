/*
 * Starts PolicyBaseActivity as the launcher would and checks the terms screen, its links, the
 * agree and refuse buttons, the phone-state permission path and the cases that skip the terms.
 * Most tests wait for the terms panel by sleeping and idling the main looper. They read acceptance
 * from the "policy" preferences under "isAcceptPolicy" and pop started activities from the
 * application's shadow. Meta-data is edited in place through the package manager's shadow, so a
 * launch later in the same test reads the new channel.
 */
package syrenix.studio.game.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syrenix.game.R;
import com.syrenix.game.example.GameActivity;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import syrenix.studio.game.sdk.utils.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class PolicyBaseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the launcher would start. */
    private PolicyBaseActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails at once if the manifest's launcher entry is no longer PolicyBaseActivity, so the
        // rest of the tests do not run against the wrong screen.
        assertEquals(PolicyBaseActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        return Robolectric.buildActivity(PolicyBaseActivity.class, intent).setup().get();
    }

    /** The reply from OkHttp comes on its own thread; the screen is then filled on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. Sleeping lets the OkHttp thread post its
        // result, and idle() then runs what it posted on the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition once more so that a timeout fails the test instead of going on with
        // a hidden panel.
        assertTrue(condition.getAsBoolean());
    }

    private PolicyBaseActivity launchAndShowTerms() throws InterruptedException {
        PolicyBaseActivity activity = launch();
        View panel = activity.findViewById(R.id.policy_relativeLayout);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        return activity;
    }

    private Intent nextActivity() {
        // Each call removes one intent from the queue of started activities and returns null once
        // the queue is empty, so a later assertNull only sees starts made after the previous call.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The application's meta-data, as the package manager hands it to the SDK. */
    private Bundle metaData() {
        // This is the live package info, so changes to this bundle are seen by later reads of the
        // meta-data in the same test.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    private void setChannel(int channel) {
        // Stored as an int, so the channel is not a string entry in the bundle.
        metaData().putInt("Syrenix_Channel_No", channel);
    }

    private String stored() {
        // "" means never accepted, because GetWithContext returns "" for a missing key.
        return PrefsUtils.GetWithContext(app, "policy", "isAcceptPolicy");
    }

    /** The remote config can't be served here (its host never resolves), so replies go to the parser that the fetch feeds. */
    private static void parseReply(PolicyBaseActivity activity, String reply) throws Exception {
        // Looked up by name, so renaming parseJson breaks these tests at run time with
        // NoSuchMethodException rather than at compile time.
        Method parseJson = PolicyBaseActivity.class.getDeclaredMethod("parseJson", String.class);
        parseJson.setAccessible(true);
        parseJson.invoke(activity, reply);
    }

    @Test
    public void firstLaunchShowsTheBundledTerms() throws Exception {
        PolicyBaseActivity activity = launchAndShowTerms();
        View panel = activity.findViewById(R.id.policy_relativeLayout);
        // The panel is 80% of the screen width, cut to an int; for example, a 1080 px screen gives
        // 864.
        assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels * 0.8), panel.getLayoutParams().width);
        assertEquals("用户协议与隐私政策", ((TextView) activity.findViewById(R.id.title_TextView)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.content_TextView)).getText().toString().startsWith("欢迎进入游戏"));

        Spanned agreed = (Spanned) ((TextView) activity.findViewById(R.id.agreedContent_TextView)).getText();
        assertEquals("请阅读并同意《用户协议》《隐私政策》", agreed.toString());
        // The first color span starts at offset 0 and uses the gray text color. The next two color
        // spans use the orange link color.
        ForegroundColorSpan[] colors = agreed.getSpans(0, agreed.length(), ForegroundColorSpan.class);
        assertEquals(Color.parseColor("#678295"), colors[0].getForegroundColor());
        assertEquals(0, agreed.getSpanStart(colors[0]));
        assertEquals(Color.parseColor("#ff8d00"), colors[1].getForegroundColor());
        assertEquals(Color.parseColor("#ff8d00"), colors[2].getForegroundColor());
        ClickableSpan[] links = agreed.getSpans(0, agreed.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The second clickable span covers exactly the second bracketed title.
        assertEquals("《隐私政策》", agreed.subSequence(agreed.getSpanStart(links[1]), agreed.getSpanEnd(links[1])).toString());
        // Showing the terms stores nothing; only agreeing does.
        assertEquals("", stored());
    }

    @Test
    public void aBrokenReplyFallsBackToTheBundledTerms() throws Exception {
        PolicyBaseActivity activity = launchAndShowTerms();
        View panel = activity.findViewById(R.id.policy_relativeLayout);
        // The panel is hidden first, so the check for VISIBLE below proves that the fallback
        // showed it again.
        panel.setVisibility(View.INVISIBLE);
        // A reply with only a title is treated as broken, and the bundled title is kept instead of
        // "Terms".
        parseReply(activity, "{\"title\": \"Terms\"}");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("用户协议与隐私政策", ((TextView) activity.findViewById(R.id.title_TextView)).getText().toString());
    }

    @Test
    public void linkOpensTheBrowserWithPlaceholdersReplaced() throws Exception {
        PolicyBaseActivity activity = launchAndShowTerms();
        TextView agreed = activity.findViewById(R.id.agreedContent_TextView);
        ((Spanned) agreed.getText()).getSpans(0, agreed.length(), ClickableSpan.class)[0].onClick(agreed);

        // The first link starts a VIEW intent whose url has the package name, the channel from
        // meta-data and the app version filled in.
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://res.example/agreement/com.syrenix.game/index.html?channel=10001&version=1.2.0",
                browser.getDataString());
    }

    @Test
    public void agreeStoresAcceptanceAndStartsTheGame() throws Exception {
        PolicyBaseActivity activity = launchAndShowTerms();
        activity.findViewById(R.id.agree_btn).performClick();

        // Agreeing stores "1" before the game starts.
        assertEquals("1", stored());
        assertEquals(GameActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The terms activity finishes itself once it has started the game.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeStartsTheGameWithoutAChannelAndFromSplitApks() throws Exception {
        // With no channel entry and a resource split listed next to the base APK, the split is
        // skipped when it cannot be read as dex. GameActivity is still found, and both links are
        // still built.
        metaData().remove("Syrenix_Channel_No");
        app.getApplicationInfo().splitSourceDirs = new String[]{"/data/app/split_config.xxhdpi.apk"};
        PolicyBaseActivity activity = launchAndShowTerms();
        TextView agreed = activity.findViewById(R.id.agreedContent_TextView);
        assertEquals(2, ((Spanned) agreed.getText()).getSpans(0, agreed.length(), ClickableSpan.class).length);
        activity.findViewById(R.id.agree_btn).performClick();
        assertEquals(GameActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void phoneStateChannelAsksForThePermissionFirst() throws Exception {
        // With channel 1086, agreeing asks for READ_PHONE_STATE before the game starts.
        setChannel(1086);
        PolicyBaseActivity activity = launchAndShowTerms();
        activity.findViewById(R.id.agree_btn).performClick();

        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Asking for a permission starts the system request activity. Popping it here lets the
        // assertNull below see only what the denial started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextActivity().getAction());

        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows this toast, starts nothing and keeps the activity open, so the player can
        // agree again.
        assertEquals("拒绝权限后将无法获取游戏资源，无法进入游戏！", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        assertFalse(activity.isFinishing());

        // The same request code with a grant starts the game.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GameActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Already accepted, the terms are skipped; a denial then shows the panel, so agree can ask again.
        PolicyBaseActivity accepted = launch();
        accepted.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.policy_relativeLayout).getVisibility());
    }

    @Test
    @SuppressWarnings("removal")
    public void refuseEndsTheProcessAndStoresNothing() throws Exception {
        PolicyBaseActivity activity = launchAndShowTerms();
        // Refusing calls System.exit(0). This manager throws from checkExit, so the test JVM
        // survives and the exception message carries the exit status. checkPermission allows
        // everything else, including putting the previous manager back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.refuse_btn).performClick();
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so a failure here cannot leave exit blocked for the other
            // tests.
            System.setSecurityManager(previous);
        }
        // Refusing stores nothing and starts nothing.
        assertEquals("", stored());
        assertNull(nextActivity());
    }

    @Test
    public void goesStraightThroughWithoutTheTerms() throws Exception {
        // These are three ways past the terms: acceptance already stored, channel 41001 with
        // nothing stored, and a reply with isClose true.
        PrefsUtils.SetWithContext(app, "policy", "isAcceptPolicy", "1");
        assertStraightThrough(launch());

        PrefsUtils.SetWithContext(app, "policy", "isAcceptPolicy", "");
        setChannel(41001);
        assertStraightThrough(launch());

        setChannel(10001);
        // Only create() runs here; the reply is fed straight to the parser.
        PolicyBaseActivity activity = Robolectric.buildActivity(PolicyBaseActivity.class).create().get();
        // isClose true starts the game even though every text field is empty.
        parseReply(activity, "{\"isClose\": true, \"title\": \"\", \"bodyTitle\": \"\", \"content\": \"\", \"agreedContent\": []}");
        assertStraightThrough(activity);
    }

    private void assertStraightThrough(PolicyBaseActivity activity) {
        assertEquals(GameActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The panel stays INVISIBLE, which is its state while the terms are not shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.policy_relativeLayout).getVisibility());
    }

    @Test
    public void backKeyIsSwallowed() throws Exception {
        PolicyBaseActivity activity = launchAndShowTerms();
        // Back returns true, so it is consumed and the activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void navigationBarIsHidden() {
        int flags = launch().getWindow().getDecorView().getSystemUiVisibility();
        // Each flag is checked through its own mask, so other system UI flags may also be set.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
