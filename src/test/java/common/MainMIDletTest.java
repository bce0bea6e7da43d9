/*
 * Drives the MIDlet started by Host through its start-up states with key presses on its canvas. It
 * then checks that the settings record now exists, that hiding the canvas raises an overlay a key
 * dismisses, and that a key path from state 28 ends the MIDlet.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import main.GameController;

import org.junit.Test;

public class MainMIDletTest
{
	@Test
	public void startsThroughTheSoundQuestionToTheMainMenuAndQuits() throws Exception
	{
		MainMIDlet midlet = Host.start();
		GameController game = midlet.controller;
		assertEquals(176, Display.width);
		Host.await(133);
		// Zeroing stateStartTime lets this time-driven state move on without waiting out its
		// delay.
		game.stateStartTime = 0;
		Host.await(131);
		midlet.canvas.keyPressed(-6);
		Host.await(26);
		assertTrue(Display.soundEnabled);
		game.stateStartTime = 0;
		Host.await(28);

		// a second start finds the settings record and skips the sound question
		GameController second = new GameController(midlet);
		// A fresh controller on the same MIDlet reads the record store, and storeError stays false
		// because the first run has saved its settings.
		second.loadConfig();
		assertFalse(second.storeError);

		midlet.canvas.hideNotify();
		assertTrue(game.overlayShown);
		midlet.canvas.keyPressed(-6);
		assertFalse(game.overlayShown);
		assertEquals(28, game.state);

		midlet.canvas.keyPressed(-7);
		assertEquals(25, game.state);
		midlet.canvas.keyPressed(-6);
		Host.await(134);
		// Polls for up to 5 s until MIDletBridge no longer reports this MIDlet as current.
		for (long end = System.currentTimeMillis() + 5000; org.microemu.MIDletBridge.getCurrentMIDlet() == midlet;)
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
