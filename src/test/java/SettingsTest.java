/*
 * Turns music off on the settings form and checks that the menu music stops, that the three
 * choices are stored as bits of one byte, and that a new splash reads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void settingsAreShownSavedAsBitsReadBackAndMusicOffStopsTheMenuMusic() throws Exception {
		MenuCanvas splash = Player.start();
		splash.keyPressed(Player.FIRE);
		assertEquals(0, GameCanvas.sounds[6].getState());
		Player.choose(splash, MenuCanvas.mainMenu, "Settings");
		Player.shows(MenuCanvas.settingsForm);
		for (int i = 0; i < 3; i++) {
			assertTrue(MenuCanvas.settingsChoices.isSelected(i));
		}
		// Index 1 is the choice that sets musicEnabled.
		MenuCanvas.settingsChoices.setSelectedIndex(1, false);
		splash.commandAction(MenuCanvas.okCommand, MenuCanvas.settingsForm);
		Player.shows(MenuCanvas.mainMenu);
		assertFalse(GameCanvas.musicEnabled);
		assertEquals(1, GameCanvas.sounds[6].getState());
		RecordStore settings = RecordStore.openRecordStore("settings", false);
		// Clearing bit 1 of the three set bits turns 7 into 5.
		assertEquals(5, settings.getRecord(1)[0]);
		settings.closeRecordStore();

		// the next start reads them back
		GameCanvas.musicEnabled = true;
		GameCanvas.vibrationEnabled = false;
		// Only the constructor's reading of the settings is wanted, so its timer is cancelled at
		// once.
		new MenuCanvas(GameMidlet.instance, false).timer.cancel();
		assertTrue(GameCanvas.soundEnabled);
		assertFalse(GameCanvas.musicEnabled);
		assertTrue(GameCanvas.vibrationEnabled);
	}
}
