package com.syrenix.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syrenix.game.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import syrenix.studio.game.sdk.base.PolicyBaseActivity;
import syrenix.studio.game.sdk.base.SdkCallback;
import syrenix.studio.game.sdk.utils.PrefsUtils;

/**
 * The start, and the library's short example (not one of the suite's tests): a game launched under
 * Robolectric. Its launcher starts PolicyBaseActivity; agreeing leads to the game's GameActivity;
 * then the SDK reports a login to Unity. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher starts: " + launch.getComponent().getClassName());
        PolicyBaseActivity activity = Robolectric.buildActivity(PolicyBaseActivity.class, launch).setup().get();

        // The terms arrive from another thread and fill the screen on the main looper.
        View panel = activity.findViewById(R.id.policy_relativeLayout);
        for (int i = 0; i < 200 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title_TextView)).getText());
        System.out.println("content: " + ((TextView) activity.findViewById(R.id.content_TextView)).getText());
        System.out.println("agreed line: " + ((TextView) activity.findViewById(R.id.agreedContent_TextView)).getText());

        activity.findViewById(R.id.agree_btn).performClick();
        System.out.println("agree starts: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        System.out.println("stored policy/isAcceptPolicy: " + PrefsUtils.GetWithContext(app, "policy", "isAcceptPolicy"));

        SdkCallback.doLoginSuccCallback("player1", "token-abc", "");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
        System.out.println("Unity receives: " + sent.get(sent.size() - 1).msg);
    }
}
