/*
 * Checks UpdateVersionControl's version bookkeeping for game GAME. It covers the bundled default
 * read from Config.txt, the now and pre versions that replaceVersion stores, and getNowVersion's
 * fallback for a game with nothing stored. isHighDefaultVer must drop an installed delta once the
 * bundled version is not lower than the stored one.
 */
package com.lannoria.platform.ttgame.update;

import static com.lannoria.platform.ttgame.update.UpdateFlow.GAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannoria.GameHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version rules the update rests on: the bundled version from Config.txt and the stored one. */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionControlTest {

	@Before
	public void startGame() throws Exception {
		GameHost.start();
	}

	@Test
	public void versionParsing() throws Exception {
		// Config.txt "tcpdk#1.0.0": the part after the last '#', dots dropped
		assertEquals("100", UpdateVersionControl.findDefaultVersion(GAME));
		assertEquals("100", UpdateVersionControl.getNowVersion(GAME));
		UpdateVersionControl.replaceVersion(GAME, "100", "101");
		assertEquals("101", UpdateVersionControl.getNowVersion(GAME));
		assertEquals("100", UpdateVersionControl.getPreVersion(GAME));
		// Nothing is stored for game GAME + 1, so the default passed in, 7, comes back as "7".
		assertEquals("7", UpdateVersionControl.getNowVersion(GAME + 1, 7));
		// a stored "" is kept, nulls roll back to the bundled version
		UpdateVersionControl.replaceVersion(GAME, "", "");
		assertEquals("", UpdateVersionControl.getNowVersion(GAME, "100"));
		UpdateVersionControl.replaceVersion(GAME, null, null);
		assertEquals("100", UpdateVersionControl.getNowVersion(GAME));
	}

	@Test
	public void bundledVersionAtLeastStoredOneDropsTheDelta() throws Exception {
		UpdateVersionControl.replaceVersion(GAME, "100", "101");
		// Bundled "100" is lower than stored "101", so the delta stays.
		assertFalse(UpdateVersionControl.isHighDefaultVer(GAME));
		assertEquals("101", UpdateVersionControl.getNowVersion(GAME));

		// Stored "99" is below bundled "100": isHighDefaultVer returns true, deletes the 99 assets
		// folder before it returns, and later resets now to "100" and pre to "" (hence the await).
		UpdateVersionControl.replaceVersion(GAME, "98", "99");
		File assets = new File(DeltaPathUtil.getAssetsPath(GAME, "99"));
		assets.mkdirs();
		assertTrue(UpdateVersionControl.isHighDefaultVer(GAME));
		assertFalse(assets.exists());
		assertTrue(GameHost.await(() -> "100".equals(UpdateVersionControl.getNowVersion(GAME)), 5000));
		assertEquals("", UpdateVersionControl.getPreVersion(GAME));
	}
}
