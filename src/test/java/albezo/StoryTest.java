/*
 * Tests for the story-mode scenes around a battle. Input on the stage, and a stage.lastTime moved
 * back before each render, advance its states from the first scene to the battle view. The
 * player's character and the opponent decide which scenes play. The tests read Stage fields and
 * painted pixels.
 */
package albezo;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The story scenes before and in the battle.
 */
public class StoryTest {
    private GameApp app;

    @After
    public void quit() {
        Host.quit(app);
    }

    /**
     * Lets the 2 seconds of a timer-driven state pass, then paints: render calls updateTimer.
     */
    private void afterTwoSeconds() {
        // Moving lastTime back by 2001 ms makes the next render see more than 2 seconds passed,
        // without a real wait.
        app.gameState.stage.lastTime = System.currentTimeMillis() - 2001;
        Host.paint(app);
    }

    @Test
    public void storyPlaysTheSceneBeforeAndInTheBattleThenTheBattleView() throws Exception {
        app = Host.match(0, 0, 1);
        Stage stage = app.gameState.stage;
        assertEquals(0, GameConfig.sceneMode);
        int[] px = Host.paint(app);
        assertEquals("backdrop A", 0x203870, Host.at(px, 88, 50));
        assertEquals("the band, left of its line", 0, Host.at(px, 4, 180));
        // In a story scene LEFT_SOFT does not open the pause menu.
        Host.press(app, Host.LEFT_SOFT);
        assertFalse("no menu in a story scene", GameConfig.showMenu);

        Host.press(app, Host.SELECT);
        px = Host.paint(app);
        assertEquals("B over C", 0x707070, Host.at(px, 88, 50));
        assertEquals(0x702020, Host.at(px, 88, 105));
        // '5' advances a scene like SELECT; here it ends the scene before the battle and starts
        // the one in the battle at state 0.
        Host.press(app, '5');
        assertTrue(stage.inBattle);
        assertEquals(0, stage.state);
        assertEquals(0, BattleState.leftFighter.type);

        // Five presses are sent, but state 4 is where key presses stop having any effect.
        Host.press(app, Host.SELECT, Host.SELECT, Host.SELECT, Host.SELECT, Host.SELECT);
        assertEquals("states above 3 move on by the timer alone", 4, stage.state);
        Host.paint(app);
        // Five timer steps move from state 4 to the end of the scene, so sceneMode becomes 1.
        for (int i = 4; i < 9; i++) {
            afterTwoSeconds();
        }
        assertEquals(1, GameConfig.sceneMode);
        assertEquals("the battle view on stage 0", 0x4060A0, Host.at(Host.paint(app), 88, 40));
    }

    @Test
    public void thePlayersCharacterPicksTheLongerSceneWithTheFlashAndTheSound() throws Exception {
        app = Host.match(0, 1, 3);
        Stage stage = app.gameState.stage;
        // Each round paints, then presses SELECT. Seven rounds still leave the longer scene before
        // the battle, and the eighth press starts the battle.
        for (int i = 0; i < 7; i++) {
            if (i == 4) {
                assertEquals("the flash below backdrop C", 0xFFFFFF, Host.at(Host.paint(app), 88, 130));
            }
            Host.paint(app);
            Host.press(app, Host.SELECT);
        }
        assertFalse(stage.inBattle);
        Host.press(app, Host.SELECT);
        assertTrue(stage.inBattle);
    }

    @Test
    public void theSlideStepsOncePerFrameAndEndsWithOnlyThePanel() throws Exception {
        app = Host.match(0, 0, 5);
        Stage stage = app.gameState.stage;
        // Variant 5 starts the in-battle scene at once, so the first SELECT already goes to the
        // portraits.
        assertTrue("no scene before the battle in variant 5", stage.inBattle);
        Host.press(app, Host.SELECT);
        int[] px = Host.paint(app);
        assertEquals("the player's portrait", 0xF2661F, Host.at(px, 12, 140));
        assertEquals("the opponent's portrait", 0xBD29C6, Host.at(px, 163, 140));
        Host.press(app, Host.SELECT, Host.SELECT, Host.SELECT);
        Host.paint(app);
        afterTwoSeconds();
        Host.paint(app);
        afterTwoSeconds();
        assertEquals(6, stage.state);
        Host.paint(app);
        assertEquals("above the panel line", 0xFFD020, Host.at(Host.paint(app), 146, 140));

        // A 500 ms gap still makes countdown fall by only one, from 12 to 11, so the slide moves
        // by frames and not by time.
        stage.lastTime = System.currentTimeMillis() - 500;
        Host.paint(app);
        assertEquals("one step however long the gap", 11, stage.countdown);
        // Eleven more frames take countdown from 11 to 0.
        for (int i = 0; i < 11; i++) {
            stage.lastTime = System.currentTimeMillis() - 100;
            Host.paint(app);
        }
        // One more frame leaves countdown at 0 and state at 6. Only the panel remains, without any
        // pixel in the slide's colour.
        stage.lastTime = System.currentTimeMillis() - 100;
        px = Host.paint(app);
        assertEquals(0, stage.countdown);
        for (int i = 0; i < px.length; i++) {
            assertNotEquals(0xFFD020, px[i] & 0xFFFFFF);
        }
        assertEquals(6, stage.state);
    }

    @Test
    public void aVariantWithoutScenesGoesStraightToTheBattle() throws Exception {
        app = Host.match(0, 0, 4);
        assertEquals(1, GameConfig.sceneMode);
        assertEquals(0, GameConfig.selectedDialog);
    }
}
