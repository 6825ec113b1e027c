import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void settingsAreShownSavedAsBitsReadBackAndSoundOffStopsTheMenuMusic() throws Exception {
		MenuCanvas splash = Player.start();
		splash.keyPressed(Player.FIRE);
		assertEquals(0, GameCanvas.sounds[6].getState());
		Player.choose(splash, MenuCanvas.mainMenu, "Settings");
		Player.shows(MenuCanvas.settingsForm);
		for (int i = 0; i < 3; i++) {
			assertTrue(MenuCanvas.settingsChoices.isSelected(i));
		}
		MenuCanvas.settingsChoices.setSelectedIndex(0, false);
		splash.commandAction(MenuCanvas.okCommand, MenuCanvas.settingsForm);
		Player.shows(MenuCanvas.mainMenu);
		assertFalse(GameCanvas.soundEnabled);
		assertEquals(1, GameCanvas.sounds[6].getState());
		RecordStore settings = RecordStore.openRecordStore("settings", false);
		assertEquals(6, settings.getRecord(1)[0]);
		settings.closeRecordStore();

		// the next start reads them back
		GameCanvas.soundEnabled = true;
		GameCanvas.vibrationEnabled = false;
		new MenuCanvas(GameMidlet.instance, false).timer.cancel();
		assertFalse(GameCanvas.soundEnabled);
		assertTrue(GameCanvas.musicEnabled);
		assertTrue(GameCanvas.vibrationEnabled);
	}
}
