/*
 * Runs the game's page script under Rhino against fake page globals and a recording Android
 * bridge, then checks board, flags and the order of bridge calls. loadGame builds one fresh scope
 * per test, and every helper call evaluates in that same scope.
 */
package com.syvolin.jeutictactoe;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;
import java.io.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** The rules of src/main/assets/www/game.js, run in Rhino with a recording Android bridge. */
public class GameJsTest {
    private Context cx;
    private Scriptable scope;

    @Before
    public void loadGame() throws Exception {
        cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        scope = cx.initStandardObjects();
        // Every getElementById returns one shared element. Each bridge method pushes its name, or
        // name:argument, onto calls. runTheScript pushes its script and then evaluates it, so
        // pcMove() appears in calls and also moves.
        js("var calls = [], el = {style: {}}, document = {getElementById: function () { return el; }};"
                + "var Android = {runTheScript: function (e) { calls.push(e); eval(e); }};"
                + "['FromHtmlLoadNetX', 'androidSavePrefX', 'androidToastJSNotification', 'androidToastJSNotificationLong',"
                + " 'androidJSInterstitial', 'androidPlaySoundEmpty', 'androidPlaySoundPlayer', 'androidPlaySoundPC',"
                + " 'shareToFaceBook'].forEach(function (m) {"
                + "  Android[m] = function (a) { calls.push(a === undefined ? m : m + ':' + a); }; });");
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        try (Reader game = new FileReader("src/main/assets/www/game.js")) {
            cx.evaluateReader(scope, game, "game.js", 1, null);
        }
        // Loads zeroed counters with sound off; position 18 of this list is 'soundoff', which
        // tests switch through F[18].
        js("loadsharedprefnew('0^0^0^0^0^0^0^0^0^0^0^0^0^0^0^hide^on^tipsoff^soundoff^privacyoff^on')");
    }

    @After
    public void exit() {
        Context.exit();
    }

    private String js(String script) {
        // Context.toString gives the script's string form, so a count of 1 compares as "1" and an
        // array as its comma-joined cells.
        return Context.toString(cx.evaluateString(scope, script, "test", 1, null));
    }

    @Test
    public void aTapPlacesXAndThePhoneAnswersWithO() {
        js("F[18] = 'soundon'; tap(4)");
        assertEquals("androidPlaySoundPlayer,pcMove(),androidPlaySoundPC", js("calls.join()"));
        assertEquals("X", js("board[4]"));
        assertEquals("1", js("board.filter(function (c) { return c == 'O'; }).length"));
    }

    @Test
    public void aTakenCellOrAnEndedGameChangesNothing() {
        // With sound on, tapping the taken centre only plays the empty sound. With sound off,
        // tapping taken cell 0 records nothing.
        js("board = ['X', '', '', '', 'O', '', '', '', '']; F[18] = 'soundon'; tap(4); F[18] = 'soundoff'; tap(0)");
        assertEquals("androidPlaySoundEmpty", js("calls.join()"));
        js("over = true; tap(1)");
        assertEquals("X,,,,O,,,,", js("board.join()"));
    }

    @Test
    public void endsAreCountedForTheLevelAndSavedWithoutTheNetworkField() {
        // At level 2 the win raises index 3, and at level 1 the draw raises index 1. Each save
        // omits the trailing '^on' loaded at setup.
        js("level = 2; board = ['X', 'X', '', 'O', 'O', '', '', '', '']; tap(2)");
        assertEquals("androidToastJSNotificationLong:You win!,"
                + "androidSavePrefX:0^0^0^1^0^0^0^0^0^0^0^0^0^0^0^hide^on^tipsoff^soundoff^privacyoff,"
                + "androidJSInterstitial", js("calls.join()"));
        js("calls = []; level = 1; newGame(); board = ['X', 'O', 'X', 'X', 'O', 'O', 'O', 'X', '']; tap(8)");
        assertEquals("androidToastJSNotificationLong:Draw,"
                + "androidSavePrefX:0^1^0^1^0^0^0^0^0^0^0^0^0^0^0^hide^on^tipsoff^soundoff^privacyoff,"
                + "androidJSInterstitial", js("calls.join()"));
    }

    @Test
    public void levelFiveTakesAWinAndBlocksALoss() {
        // O holds 0 and 1, so it wins at 2. In the second position X holds 0 and 1, so O blocks at
        // 2.
        js("level = 5; board = ['O', 'O', '', 'X', 'X', '', 'X', '', '']; pcMove()");
        assertEquals("O,O,O,X,X,,X,,", js("board.join()"));
        js("over = false; board = ['X', 'X', '', '', 'O', '', '', '', '']; pcMove()");
        assertEquals("X,X,O,,O,,,,", js("board.join()"));
    }

    @Test
    public void linksWaitForTheNetworkCheck() {
        // Action 2 waits for the status: 'off' only toasts, while 'on' sends the share.
        js("showPopup(); act(2); loadNetStatX('off'); showPopup(); act(2); loadNetStatX('on')");
        assertEquals("FromHtmlLoadNetX,androidToastJSNotification:No internet connection,"
                + "FromHtmlLoadNetX,shareToFaceBook", js("calls.join()"));
    }
}
