package com.syrenix.game.example;

import syrenix.studio.game.sdk.base.PluginActivity;

/** The game's own activity, in the package that the meta-data Syrenix_Package_name names. */
public class GameActivity extends PluginActivity {
}
