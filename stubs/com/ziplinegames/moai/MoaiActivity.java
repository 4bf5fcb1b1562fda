// Stand-in for the game engine's host activity, the app's launcher that each notification opens; it shows nothing.
package com.ziplinegames.moai;

public class MoaiActivity extends android.app.Activity {
}
