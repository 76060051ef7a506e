package net.elvolin.it;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Collection;

import net.elvolin.Game;
import net.elvolin.Server;
import net.elvolin.state.State;

/**
 * Runs the server in this JVM with the arguments `java -jar` would get and, for each line
 * "<updateable class simple name> <elapsed ms>" on standard input, runs that registered
 * updateable's update once with the elapsed time, so a test does not wait minutes for the game
 * loop's timers (InvalidAccountsSweeper: 5 minutes, PublicListHeartbeat: 60 s).
 */
public class UpdateDriver {
	public static void main(String[] args) throws Exception {
		// The server runs on its own thread so this thread can keep reading update lines from
		// standard input.
		new Thread(() -> Server.main(args)).start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Field updateables = Game.class.getDeclaredField("updateables");

		updateables.setAccessible(true);

		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.split(" ");

			// Every registered updateable whose simple name matches is updated. A line that
			// matches none is still echoed, and the elapsed time is parsed only on a match.
			for (Object updateable : (Collection<?>)updateables.get(State.instance().getGame())) {
				if (updateable.getClass().getSimpleName().equals(words[0])) {
					((Game.IUpdateable)updateable).update(Long.parseLong(words[1]));
				}
			}

			// The echo tells the caller that the update has run, so checks can follow it.
			System.out.println("updated " + line);
		}
	}
}
