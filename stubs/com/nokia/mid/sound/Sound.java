/*
 * Stand-in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), which no registry
 * serves. WAV data is handed on to an MMAPI player. The Nokia calls throw nothing, so a phone
 * or machine that cannot play leaves the sound silent.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

	private Player player;

	/** type 5 is WAV, the only one the game uses */
	public Sound(byte[] data, int type) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
		} catch (Exception e) {
			player = null;
		}
	}

	public void play(int loops) {
		try {
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public void release() {
		try {
			player.close();
		} catch (Exception e) {
		}
	}

	/** gain is 0..255, MMAPI's level 0..100 */
	public void setGain(int gain) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(gain * 100 / 255);
		} catch (Exception e) {
		}
	}
}
