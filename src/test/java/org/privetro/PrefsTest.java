/*
 * Checks that Prefs saves a list of colour ints as one semicolon-joined string in list order, and
 * reads it back unchanged, negative values included. An empty list reads back empty, both before
 * anything is saved and after one is saved.
 */
package org.privetro;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.surface.SurfaceTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	@Test
	public void colourListKeepsOrderAndNegativeColoursAndMayBeEmpty() throws Exception {
		SurfaceTest.resetPrefs();
		Prefs.init(RuntimeEnvironment.getApplication());
		Prefs prefs = Prefs.getInstance();
		assertTrue(prefs.getColorList().isEmpty());
		prefs.setColorList(Arrays.asList(-16777216, 255, 0xFF00FF00));
		// Opaque ARGB colours have the top bit set, so as ints they are negative; the stored text
		// must keep the minus sign for the list to parse back equal.
		assertEquals("-16777216;255;" + 0xFF00FF00, prefs.getValue("PREF_COLORS_LIST", ""));
		assertEquals(Arrays.asList(-16777216, 255, 0xFF00FF00), prefs.getColorList());
		prefs.setColorList(new ArrayList<Integer>());
		assertTrue(prefs.getColorList().isEmpty());
	}
}
