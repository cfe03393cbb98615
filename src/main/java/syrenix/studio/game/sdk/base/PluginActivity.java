package syrenix.studio.game.sdk.base;

import android.app.Activity;

/**
 * The activity a game's own activity extends. PolicyBaseActivity starts the first subclass it
 * finds in the package named by the meta-data Syrenix_Package_name.
 */
public class PluginActivity extends Activity {
}
