/*
 * Places every test circuit in a shared WorldData, writes it into a fresh server's etc before the
 * start, lets the server run four seconds, then saves the world once and keeps the saved items in
 * saved. Each builder puts one circuit on its own row and returns the light at its end; lit
 * compares that light's saved powered flag with its state. The tests only assert on that one save.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Circuits of placed arc items in a started server: ArcManager pulses from generators through
 * switches, relays, logic gates and comparators into lights, and the saved lights tell whether
 * power reached them.
 */
public class CircuitIT {
	private static final String HANDLER = "net.elvolin.state.item.arc.handler.";
	/**
	 * This order must match the expected values in the truth table test, which picks them by the
	 * same index.
	 */
	private static final String[] GATES = { "AND", "OR", "NOT", "NAND", "NOR", "EOR", "ENOR" };

	private static final WorldData data = new WorldData();
	private static TestServer server;
	private static JSONObject saved;
	/**
	 * Each circuit takes one row; with x = (row / 30) * 10 and y = (row % 30) * 2, row 31 lands at
	 * x 10, y 2.
	 */
	private static int row = 0;
	/**
	 * Set by each gate call, so the relay's own id can be read straight after the call that placed
	 * it.
	 */
	private static long lastGate;

	private static long light(int x, int y) {
		return data.place("TEST.LIGHT", x, y, "off", null);
	}

	private static long switched(long generator, int generatorSlot, boolean on, int x, int y) {
		long id = data.place("TEST.SWITCH", x, y, on ? "switchOn" : "switchOff", null);

		// The generator's slot feeds the switch's only energy input.
		data.link(generator, generatorSlot, id, 0, WorldData.ENERGY_OUT);
		return id;
	}

	/** A generator feeding the gate's supply and, through two switches, its inputs A and B; the gate lights a light. */
	private static long gate(String gateId, boolean a, boolean b) {
		int x = (row / 30) * 10, y = (row % 30) * 2;
		long generator = data.place("TEST.GENERATOR", x, y, "main", null);
		// A relay's default state is off, while the gates' only state is main.
		long gate = lastGate = data.place(gateId, x + 2, y, gateId.equals("TEST.RELAY") ? "off" : "main", null);

		row++;
		// Generator slot 0 is the gate's supply on input 0; slots 1 and 2 reach inputs 1 and 2
		// through switches, which is why the generator has three energy outputs.
		data.link(generator, 0, gate, 0, WorldData.ENERGY_OUT);
		data.link(switched(generator, 1, a, x + 1, y), 0, gate, 1, WorldData.ENERGY_OUT);
		data.link(switched(generator, 2, b, x + 1, y + 1), 0, gate, 2, WorldData.ENERGY_OUT);

		long light = light(x + 3, y);

		data.link(gate, 0, light, 0, WorldData.ENERGY_OUT);
		return light;
	}

	/** A generator feeding a comparator whose inputs A and B read two long providers; the comparator lights a light. */
	private static long comparator(String comparatorId, long a, long b) {
		int x = (row / 30) * 10, y = (row % 30) * 2;
		long generator = data.place("TEST.GENERATOR", x, y, "main", null);
		long comparator = data.place(comparatorId, x + 2, y, "main", null);
		long providerA = data.place("TEST.LONG", x + 1, y, "main", new JSONObject().put("arcInformationValue", a));
		long providerB = data.place("TEST.LONG", x + 1, y + 1, "main", new JSONObject().put("arcInformationValue", b));
		long light = light(x + 3, y);

		row++;
		data.link(generator, 0, comparator, 0, WorldData.ENERGY_OUT);
		// The providers use information links into the comparator's information inputs 0 and 1,
		// while its supply arrives on energy input 0.
		data.link(providerA, 0, comparator, 0, WorldData.INFORMATION_OUT);
		data.link(providerB, 0, comparator, 1, WorldData.INFORMATION_OUT);
		data.link(comparator, 0, light, 0, WorldData.ENERGY_OUT);
		return light;
	}

	/**
	 * Indexed by gate, then A and B as 0 for false and 1 for true.
	 */
	private static final long[][][] gateLights = new long[GATES.length][2][2];
	private static long relayOn, relay, relayOff, greater, notGreater;

	@BeforeAll
	public static void startWithCircuits() throws Exception {
		// The conduit sizes fit the links the builders make: three energy outputs on a generator,
		// three energy inputs on a relay or gate, and one energy input with two information inputs
		// on the comparator.
		data.placeable("TEST.GENERATOR", "main", new String[] { "main" }, new JSONObject().put("arcHandler", HANDLER + "GeneratorArcHandler").put("arcsGenerated", 10))
			.put("arcGenerator", true).put("conduitEnergyOutSize", 3);
		data.placeable("TEST.SWITCH", "switchOff", new String[] { "switchOn", "switchOff" }, new JSONObject().put("arcHandler", HANDLER + "SwitchArcHandler"))
			.put("arcConsumer", true).put("conduitEnergyInSize", 1).put("conduitEnergyOutSize", 1);
		data.placeable("TEST.LIGHT", "off", new String[] { "on", "off" }, new JSONObject().put("arcHandler", HANDLER + "OnOffStateArcHandler").put("arcsConsumed", 1))
			.put("arcConsumer", true).put("conduitEnergyInSize", 1);
		data.placeable("TEST.RELAY", "off", new String[] { "on", "off" }, new JSONObject().put("arcHandler", HANDLER + "RelayArcHandler"))
			.put("arcConsumer", true).put("conduitEnergyInSize", 3).put("conduitEnergyOutSize", 1);

		for (String gate : GATES) {
			data.placeable("TEST." + gate, "main", new String[] { "main" }, new JSONObject().put("arcHandler", HANDLER + "logic." + gate + "GateArcHandler"))
				.put("arcConsumer", true).put("conduitEnergyInSize", 3).put("conduitEnergyOutSize", 1);
		}

		data.placeable("TEST.LONG", "main", new String[] { "main" }, new JSONObject().put("arcHandler", HANDLER + "information.LongInformationProviderArcHandler"))
			.put("informationProvider", true).put("conduitInformationOutSize", 1);
		data.placeable("TEST.GT", "main", new String[] { "main" }, new JSONObject().put("arcHandler", HANDLER + "information.comparison.GTInformationComparisonArcHandler"))
			.put("arcConsumer", true).put("informationConsumer", true).put("conduitEnergyInSize", 1).put("conduitEnergyOutSize", 1).put("conduitInformationInSize", 2);

		// Switch A is on and B off; the relay is read from lastGate because gate returns the
		// light.
		relayOn = gate("TEST.RELAY", true, false);
		relay = lastGate;
		relayOff = gate("TEST.RELAY", false, false);

		// 7 gates times 4 input pairs give 28 circuits after the 2 relays, then 2 comparators: 32
		// rows, so the last two start a second column.
		for (int g = 0; g < GATES.length; g++) {
			for (int a = 0; a < 2; a++) {
				for (int b = 0; b < 2; b++) {
					gateLights[g][a][b] = gate("TEST." + GATES[g], a == 1, b == 1);
				}
			}
		}

		// 5 > 3 holds and 3 > 5 does not, so only the first light may be lit.
		greater = comparator("TEST.GT", 5, 3);
		notGreater = comparator("TEST.GT", 3, 5);

		server = TestServer.fresh("circuit");
		// The data is written before up so the server loads the circuits at its start.
		data.write(server.etc());
		server.up();

		// The fixed wait lets pulses reach the lights before the save.
		Thread.sleep(4000);
		saved = WorldData.save(server);
	}

	@AfterAll
	public static void stop() throws Exception {
		// server is still null if setup failed before fresh returned.
		if (server != null) {
			server.close();
		}
	}

	private static boolean lit(long light) {
		JSONObject item = saved.getJSONObject(String.valueOf(light));
		// A missing flag counts as unpowered.
		boolean powered = item.getJSONObject("userDefinedData").optBoolean("arc.powered");

		// Every check also requires the light's state to agree with its flag, which tests the
		// light's handler.
		assertEquals(powered ? "on" : "off", item.getString("currentState"), "light " + light);
		return powered;
	}

	@Test
	public void aSwitchPowersALightThroughARelay() throws Exception {
		assertTrue(lit(relayOn));
		assertFalse(lit(relayOff));
		// The relay itself must have switched on.
		assertEquals("on", saved.getJSONObject(String.valueOf(relay)).getString("currentState"));

		try (GameClient client = server.client()) {
			assertNull(client.login("player"));
			assertTrue(client.opCodes.containsKey("CORE.COMMAND.ARC.TOGGLE.POWER"));
		}

		// The whole server output must hold no error, and it is the failure message when it does.
		assertFalse(server.output().contains("Error occurred"), server.output());
	}

	@Test
	public void eachLogicGatePassesSupplyByItsTruthTable() {
		for (int g = 0; g < GATES.length; g++) {
			for (int a = 0; a < 2; a++) {
				for (int b = 0; b < 2; b++) {
					boolean A = a == 1, B = b == 1;
					// NOT uses only A, EOR is exclusive or and ENOR is equality.
					boolean expected = new boolean[] { A && B, A || B, !A, !(A && B), !(A || B), A ^ B, A == B }[g];

					assertEquals(expected, lit(gateLights[g][a][b]), GATES[g] + " " + A + " " + B);
				}
			}
		}
	}

	@Test
	public void aComparatorPassesSupplyOnlyWhileItsComparisonHolds() {
		assertTrue(lit(greater));
		assertFalse(lit(notGreater));
	}
}
