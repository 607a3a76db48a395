/*
 * Drives the real game end to end: each test writes a best score into the preference file under
 * the user's home, launches Genius in an LWJGL window, and plays it by sending touches to the
 * input processor the game installed. Every read of game state and every touch is posted to the
 * render thread through call and waited on, and await repeats such a call every 20 ms until its
 * condition holds or WAIT runs out. Sounds are observed rather than heard: launch swaps Gdx.audio
 * for a proxy before create runs, so each play and dispose is logged in heard. After each test,
 * close waits for the game's worker threads, stops the main loop and resets static state, so the
 * next launch starts as in a new process.
 */
package com.syrono.genius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/** Runs Genius in the LWJGL backend as Main does, touched through the input processor that it sets. */
public class GeniusTest {
    private static final long WAIT = 60000; // ms that a condition, a frame or a close may take

    /**
     * Written by start so the game reads a chosen best, and read back by stored to check what the
     * game saved; both sides use the Properties XML format.
     */
    private static final File PREFS = new File(System.getProperty("user.home"), ".prefs/genius.pref");

    /**
     * Holds entries such as "play a.wav" or "dispose a.wav", appended from whichever thread
     * touches a sound, which is why the list is synchronized.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private Genius game;
    /**
     * Null when nothing is running, which is how close knows it has nothing to shut down.
     */
    private LwjglApplication app;

    /**
     * Marks every test as skipped, rather than failed, on a machine whose architecture the regex
     * does not match in full.
     */
    @BeforeClass
    public static void engine() {
        String arch = System.getProperty("os.arch");
        boolean x86 = arch.matches("x86|i386|amd64|x86_64");
        if (!x86) {
            System.out.println("GeniusTest skipped: libGDX 0.9.9 ships its natives for x86 and x86-64 only, not for " + arch);
        }
        Assume.assumeTrue(x86);
    }

    /**
     * With a stored best of 7, the fresh board shows counter 01, the start prompt and that best,
     * and all four buttons are on the stage but cannot be touched before the first tap.
     */
    @Test
    public void startBuildsTheBoard() throws Exception {
        start(7);
        assertEquals("01", call(() -> text(game.centro)));
        assertEquals("Tap anywhere to start...", call(() -> text(game.tap)));
        assertEquals("Best Sequence 7", call(() -> text(game.score)));
        for (Botao button : buttons()) {
            // The true flag compares by identity, so this checks for this exact actor on the
            // stage.
            assertTrue(call(() -> game.stage.getActors().contains(button.botao, true)
                    && button.botao.getTouchable() == Touchable.disabled));
        }
    }

    @Test
    public void firstTapHidesThePromptAndReplaysTheSequence() throws Exception {
        start(0);
        tapToStart();
        // A one-element array lets the lambda record the lit button; if several were lit, the last
        // one in buttons order would win.
        Botao[] lit = new Botao[1];
        await("a replayed button lit", () -> {
            for (Botao button : buttons()) {
                // A button counts as lit while it draws its pressed image.
                if (button.botao.getDrawable() == button.pressionado) {
                    lit[0] = button;
                }
            }
            return lit[0] != null;
        });
        // Only one sound has played so far, so the whole play log must be exactly that button's
        // file.
        assertEquals(Arrays.asList(lit[0].sound.file), plays());
        awaitClickable();
        assertTrue(call(() -> !game.tap.isVisible() && !game.score.isVisible()));
    }

    /**
     * Pressing the replayed colour shows =) and then 02; the four plays are then the first replay,
     * the press itself and the two-colour replay, whose first colour sits at index 2.
     */
    @Test
    public void aCorrectRoundAddsAColour() throws Exception {
        Botao first = begin(0);
        press(first);
        await("=)", () -> text(game.centro).equals("=)"));
        await("02", () -> text(game.centro).equals("02"));
        awaitPlays(4);
        assertEquals(first.sound.file, plays().get(2));
        awaitClickable();
    }

    @Test
    public void aWrongPressEndsTheGameAndKeepsABeatenBest() throws Exception {
        // The sequence is now two long, so pressing any button other than its first colour is
        // wrong.
        Botao first = secondRound();
        press(other(first));
        await("FAIL", () -> plays().contains(SoundManager.Sounds.FAIL.file));
        await("=X", () -> text(game.centro).equals("=X"));
        // One completed round beats the stored best of 0, so the best becomes 1 in the label, the
        // in-memory prefs and the file.
        assertEquals("Best Sequence 1", call(() -> text(game.score)));
        assertEquals(1, (int) call(() -> Assets.get().prefs.getInteger("best")));
        assertEquals("1", stored().getProperty("best")); // on disk before any close
        await("the prompt back", () -> game.tap.isVisible() && game.score.isVisible());
        await("the counter back", () -> text(game.centro).equals("01"));

        // A new tap starts a fresh one-colour game: exactly one more play, and still no more once
        // the buttons can be pressed.
        int before = plays().size();
        tapToStart();
        awaitPlays(before + 1);
        awaitClickable();
        assertEquals(before + 1, plays().size());
    }

    @Test
    public void aLostGameBelowTheBestLeavesIt() throws Exception {
        // A wrong first press scores less than the stored 5, so the label and the prefs keep 5.
        press(other(begin(5)));
        await("=X", () -> text(game.centro).equals("=X"));
        assertEquals("Best Sequence 5", call(() -> text(game.score)));
        assertEquals(5, (int) call(() -> Assets.get().prefs.getInteger("best")));
        await("the counter back", () -> text(game.centro).equals("01"));
    }

    @Test
    public void closingKeepsTheBestAndReleasesTheSounds() throws Exception {
        // The 9 is set only in memory here, so the file can only show it if the game saves its
        // prefs while closing; the second launch in the same JVM must read it back.
        start(0);
        call(() -> {
            Assets.get().prefs.putInteger("best", 9);
            return null;
        });
        close();
        assertEquals("9", stored().getProperty("best"));
        for (SoundManager.Sounds sound : SoundManager.Sounds.values()) {
            assertTrue(sound + " released", heard.contains("dispose " + sound.file));
        }

        launch();
        assertEquals("Best Sequence 9", call(() -> text(game.score)));
    }

    @Test
    public void aPressOnALitButtonIsIgnored() throws Exception {
        Botao first = secondRound();
        int before = plays().size();
        // Both touches run in one render-thread task, so no frame passes between them and the
        // button is still lit from the first touch when the second arrives.
        call(() -> {
            touch(first.botao.getX() + 100, first.botao.getY() + 100);
            touch(first.botao.getX() + 100, first.botao.getY() + 100);
            return null;
        });
        assertEquals(before + 1, plays().size());
    }

    private void start(int best) throws Exception {
        // Creates the .prefs folder when it is missing and writes a file that holds only best, so
        // the game reads that value at create.
        PREFS.getParentFile().mkdirs();
        Properties prefs = new Properties();
        prefs.setProperty("best", Integer.toString(best));
        FileOutputStream out = new FileOutputStream(PREFS);
        prefs.storeToXML(out, null);
        out.close();
        launch();
    }

    private void launch() throws Exception {
        game = new Genius() {
            @Override
            public void create() {
                // Must come before super.create, which loads the sounds, so every newSound goes
                // through the proxy.
                Gdx.audio = listening(Gdx.audio);
                super.create();
            }
        };
        LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
        cfg.title = "Genius";
        cfg.width = 480;
        cfg.height = 800;
        // Otherwise the backend would end the process on exit and take the test runner with it.
        cfg.forceExit = false; // the test's JVM goes on after the window closes
        app = new LwjglApplication(game, cfg);
    }

    @After
    public void close() throws Exception {
        if (app == null) {
            return;
        }
        // The game's own playback and feedback threads end first, so none outlives its window.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads that nobody names are called Thread-N by Java, so this takes them to be the
            // game's workers and waits up to WAIT for each to end.
            if (thread.getName().startsWith("Thread-")) {
                thread.join(WAIT);
            }
        }
        // exit only asks the loop to stop; joining its private thread, read by reflection, waits
        // until the game has shut down, which the file check after close relies on.
        app.exit();
        Field loop = LwjglApplication.class.getDeclaredField("mainLoopThread");
        loop.setAccessible(true);
        ((Thread) loop.get(app)).join(WAIT);
        app = null;
        // As in a new process: libGDX 0.9.9 takes a set Gdx.gl for a live display, and skips setting
        // the window's mode when LWJGL still holds the closed window's size.
        Gdx.gl = null;
        Display.setDisplayMode(new DisplayMode(480, 800));
        // Clears the static Assets reference left by the closed game.
        Assets.instance = null;
    }

    /** Starts a game and waits until its first colour is replayed and the buttons can be pressed. */
    private Botao begin(int best) throws Exception {
        start(best);
        tapToStart();
        awaitPlays(1);
        awaitClickable();
        // The first file played tells which button holds the opening colour.
        return button(plays().get(0));
    }

    /** Plays the first round right and waits for the sequence of two; returns its first button. */
    private Botao secondRound() throws Exception {
        Botao first = begin(0);
        press(first);
        awaitPlays(4);
        awaitClickable();
        return first;
    }

    /**
     * Reads what is on disk, not the game's in-memory prefs, so it proves that a save happened.
     */
    private static Properties stored() throws Exception {
        Properties stored = new Properties();
        FileInputStream in = new FileInputStream(PREFS);
        stored.loadFromXML(in);
        in.close();
        return stored;
    }

    /** Wraps the backend's audio so that every play and dispose of a sound is heard. */
    private Audio listening(final Audio audio) {
        return (Audio) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Audio.class},
                (proxy, method, args) -> {
                    final Object made = method.invoke(audio, args);
                    // Only sounds need wrapping; every other audio call passes through with its
                    // own result.
                    if (!method.getName().equals("newSound")) {
                        return made;
                    }
                    // name() drops the folders, so a root-level asset gives, for example, a.wav,
                    // the same string as Sounds.file.
                    final String file = ((FileHandle) args[0]).name();
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Sound.class},
                            (sound, call, callArgs) -> {
                                // The regex must match the whole method name, so only methods
                                // named play or dispose are logged, including any overloads of
                                // play.
                                if (call.getName().matches("play|dispose")) {
                                    heard.add(call.getName() + " " + file);
                                }
                                // Every call, logged or not, still reaches the real sound.
                                return call.invoke(made, callArgs);
                            });
                });
    }

    private List<String> plays() {
        List<String> plays = new ArrayList<String>();
        // Iterating a synchronized list needs its lock held by hand, or a sound thread could add
        // an entry during the loop.
        synchronized (heard) {
            for (String sound : heard) {
                if (sound.startsWith("play ")) {
                    // Drops the five characters of "play ", so "play a.wav" becomes "a.wav", in
                    // the order played.
                    plays.add(sound.substring(5));
                }
            }
        }
        return plays;
    }

    private List<Botao> buttons() {
        return Arrays.asList(game.vermelho, game.verde, game.azul, game.amarelo);
    }

    private Botao button(String file) {
        for (Botao button : buttons()) {
            if (button.sound.file.equals(file)) {
                return button;
            }
        }
        // Reached only when the file belongs to no button, for example fail.wav.
        throw new AssertionError("no button plays " + file);
    }

    private Botao other(Botao button) {
        // Gives verde when handed vermelho, otherwise vermelho, so the result always differs from
        // its argument.
        return button == game.vermelho ? game.verde : game.vermelho;
    }

    private void tapToStart() throws Exception {
        call(() -> {
            // Stage point (240, 760), near the bottom centre of the stage, which these tests use
            // to start a game.
            touch(240, 760);
            return null;
        });
    }

    private void press(Botao button) throws Exception {
        call(() -> {
            // 100 units right of and above the actor's bottom-left corner.
            touch(button.botao.getX() + 100, button.botao.getY() + 100);
            return null;
        });
    }

    /** A touch at a point of the 480 x 800 stage, in the 480 x 800 window whose y counts downwards. */
    private void touch(float x, float y) {
        InputProcessor input = Gdx.input.getInputProcessor();
        // Stage y grows upwards, window y downwards: stage y 760 becomes window y 40.
        input.touchDown((int) x, 800 - (int) y, 0, 0);
        input.touchUp((int) x, 800 - (int) y, 0, 0);
    }

    private static String text(Label label) {
        return label.getText().toString();
    }

    private void awaitPlays(int count) throws Exception {
        // Waits for at least count plays, not exactly count; callers check exact totals
        // themselves.
        await(count + " sounds played", () -> plays().size() >= count);
    }

    private void awaitClickable() throws Exception {
        await("the buttons clickable", () -> {
            for (Botao button : buttons()) {
                if (button.botao.getTouchable() != Touchable.enabled) {
                    return false;
                }
            }
            return true;
        });
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        // The condition runs on the render thread on each poll, so it sees game state between
        // frames.
        while (!call(condition)) {
            // Fails the test once WAIT ms have passed without the condition holding.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the task on the render thread, between frames, and returns its result. */
    private <T> T call(Callable<T> task) throws Exception {
        // FutureTask is a Runnable, so the backend runs it on its next frame; get rethrows the
        // task's exception and gives up after WAIT ms.
        FutureTask<T> future = new FutureTask<T>(task);
        app.postRunnable(future);
        return future.get(WAIT, TimeUnit.MILLISECONDS);
    }
}
