/*
 * Static audio holder: init loads one background track into a MediaPlayer and five effects into a
 * SoundPool, and one on/off flag, saved in the "sound" preferences, gates starting both. init must
 * run first, as the pool, map and context are null until then.
 */
package cn.solrelin.game.plumber.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import cn.solrelin.game.plumber.R;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {

	private static MediaPlayer musicGo;
	
	private static SoundPool soundPool;
	private static Map<Integer,Integer> soundMap;
	
	private static boolean musicSt = true;//声音开关
	
	private static Context context;

	public static void init(Context c) {
		context=c;
		initMusic();
		initSound();

		musicSt = context.getSharedPreferences("sound", Context.MODE_PRIVATE)
				.getBoolean("sound", true);
	}

	private static void initSound() {
		soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 100);
		soundMap = new HashMap<Integer, Integer>();

		// load returns a pool sound ID asynchronously; the map translates the raw resource ID
		// callers pass into that ID.
		soundMap.put(R.raw.eat, soundPool.load(context, R.raw.eat, 1));
		soundMap.put(R.raw.check, soundPool.load(context, R.raw.check, 1));
		soundMap.put(R.raw.over, soundPool.load(context, R.raw.over, 1));
		soundMap.put(R.raw.xing, soundPool.load(context, R.raw.xing, 1));
		soundMap.put(R.raw.item, soundPool.load(context, R.raw.item, 1));
	}

	private static void initMusic() {
		musicGo = MediaPlayer.create(context, R.raw.flow);
		
		if (musicGo != null) {
			musicGo.setLooping(false);
		}
	}

	public static void playSound(int resId) {
		if(musicSt){
			Integer i = soundMap.get(resId);
			if (i != null) {
				// Full volume on both channels, priority 1, no repeat, normal rate; resource IDs
				// not loaded in initSound are ignored.
				soundPool.play(i, 1, 1, 1, 0, 1);
			}
		}
	}

	public static void pauseMusicGo() {
		if (musicGo != null && musicGo.isPlaying()) {
			musicGo.pause();
			// Rewinding after the pause makes this act as a stop, so startMusicGo replays from the
			// start.
			musicGo.seekTo(0);
		}
	}

	public static void startMusicGo() {
		if(musicSt && musicGo!=null){
			musicGo.start();
		}
	}

	public static boolean isMusicSt() {
		return musicSt;
	}

	public static void setMusicSt(boolean musicSt) {
		SoundPlayer.musicSt = musicSt;
		
		SharedPreferences.Editor edit=context.getSharedPreferences("sound", Context.MODE_PRIVATE).edit();
		edit.putBoolean("sound", musicSt);
		// commit writes synchronously, so the choice survives a restart and is read back by init.
		edit.commit();
	}
}
