package net.elvolin.state.item.arc.handler.information.comparison;

import static net.elvolin.state.item.arc.handler.information.comparison.InformationComparisonArcHandler.compare;
import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.state.item.arc.handler.information.ex.UncomparableException;

import org.junit.jupiter.api.Test;

/**
 * The value rule every comparator gate rests on; the gates themselves need the world's arc
 * manager and are driven in a running server.
 */
public class InformationComparisonTest {
	@Test
	public void numbersCompareByValueWhateverTheirBoxedType() throws UncomparableException {
		assertTrue(compare(3, 2.5f) > 0);
		assertEquals(0, compare(2L, 2.0d));
		assertTrue(compare(1.5d, 2) < 0);
		assertTrue(compare(-1, -2L) > 0);
		// Booleans compare as numbers: true equals 1, and false is below 0.5.
		assertEquals(0, compare(true, 1L));
		assertTrue(compare(false, 0.5d) < 0);
		assertTrue(compare("apple", "pear") < 0);
	}

	@Test
	public void unlikeValuesCannotBeCompared() {
		// A number never compares with a string, even one that reads as that number, and a string
		// never compares with a boolean.
		assertThrows(UncomparableException.class, () -> compare(1L, "1"));
		assertThrows(UncomparableException.class, () -> compare("true", true));
		assertThrows(UncomparableException.class, () -> compare(new Object(), new Object()));
	}
}
