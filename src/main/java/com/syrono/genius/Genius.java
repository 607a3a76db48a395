/*
 * Runs a memory game: a random color sequence grows by one each round, is replayed on the four
 * pads, and must be repeated by touch. The render loop draws the stage, advances each pad's lit
 * timer and starts playback whenever played is false. A tap on the stage clears played to begin.
 * Playback and round results run on short-lived background threads that sleep between steps and
 * post label changes back to the render thread. Pad touches reach verifica, which either extends
 * the sequence or resets it and stores the best length in the preferences.
 */
package com.syrono.genius;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

public class Genius implements ApplicationListener {
    private static final String TAG = "GENIUS";

    /**
     * Delay in ms between replayed colors; nextSequence shortens it as the sequence grows, and
     * erro sets it to 1000 for the first replay after a loss.
     */
    private long interval = 850;
    /**
     * Shared with the background threads: played false means a replay is pending, and tapped true
     * means the start tap has been taken.
     */
    private volatile boolean played = true, tapped = false;

    /**
     * These are static, so create clears both before the first round; sequencia holds the color
     * codes to repeat, and sequenciaPlayer holds the answers given this round.
     */
    private static Array<Integer> sequencia = new Array<Integer>();
    private static Array<Integer> sequenciaPlayer = new Array<Integer>();
    private static int best = 0;


    // Metricas de tela base
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    private static final int BORDA = 40;

    /**
     * Color codes shared with Botao.color and stored in sequencia; they match the range of
     * MathUtils.random(1, 4).
     */
    private static final int VERMELHO = 1;
    private static final int VERDE = 2;
    private static final int AZUL = 3;
    private static final int AMARELO = 4;

    // Objetos de tela
    Botao vermelho, verde, azul, amarelo;

    Stage stage;

    Label centro, tap, score;

    @Override
    public void create() {
        SoundManager.getInstance();

        // Assets.get() has already loaded everything when it first builds the instance; reInit
        // disposes that set and loads it again.
        Assets.get().reInit();
        stage = new Stage(WIDTH, HEIGHT, false);

        best = Assets.get().prefs.getInteger("best", 0);

        // Primeira Rodada (0-1)
        sequencia.clear();
        sequenciaPlayer.clear();
        // The first color goes in before createGenius, so the count label starts at "01".
        nextSequence();
        createGenius();

        // Desativa os botoes
        setClicable(false);

        stage.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x,
                                     float y, int pointer, int button) {

                // Only the start tap counts: played must be true (no replay pending) and tapped
                // false. Clearing played makes the next render call playSequence.
                if (played && !tapped) {
                    // Ativa o touch
                    played = false;
                    tapped = true;
                    tap.addAction(Actions.sequence(Actions.moveTo(500, 672, 0.4f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    tap.setVisible(false);
                                }
                            })));
                    score.addAction(Actions.sequence(Actions.moveTo(-500, 116, 0.4f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    score.setVisible(false);
                                }
                            })));

                    dormir(200);
                }
                return false;
            }
        });
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void dispose() {
        Assets.get().dispoe();
        // Errors from the stage are swallowed so the sound manager is still disposed.
        try {
            stage.dispose();
        } catch (Exception e) {
            // Ignore
        }
        SoundManager.getInstance().dispose();
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        stage.act();
        stage.draw();

        vermelho.render();
        verde.render();
        amarelo.render();
        azul.render();

        if (!played) {
            // Sequencia nova a jogar!
            playSequence();
        }
        fpsLimiter();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    private void createGenius() {
        Gdx.app.log(TAG, "Criando Tabuleiro");
        // Red and blue sit at the left margin, while green and yellow are placed at 480 - pad
        // width - 40 so they mirror them. The rows are at y 400 and y 200.
        vermelho = new Botao(new TextureRegionDrawable(Assets.get().atlas.findRegion("vermelho")), new TextureRegionDrawable(Assets.get().atlas.findRegion("vermelhop")),
                stage, BORDA, 400, SoundManager.Sounds.A, VERMELHO, this);
        TextureRegionDrawable draw = new TextureRegionDrawable(Assets.get().atlas.findRegion("verde"));
        verde = new Botao(draw, new TextureRegionDrawable(Assets.get().atlas.findRegion("verdep")),
                stage, WIDTH - draw.getMinWidth() - BORDA, 400, SoundManager.Sounds.B, VERDE, this);
        azul = new Botao(new TextureRegionDrawable(Assets.get().atlas.findRegion("azul")), new TextureRegionDrawable(Assets.get().atlas.findRegion("azulp")),
                stage, BORDA, 200, SoundManager.Sounds.C, AZUL, this);
        draw = new TextureRegionDrawable(Assets.get().atlas.findRegion("amarelo"));
        amarelo = new Botao(draw, new TextureRegionDrawable(Assets.get().atlas.findRegion("amarelop")),
                stage, WIDTH - draw.getMinWidth() - BORDA, 200, SoundManager.Sounds.D, AMARELO, this);

        centro = new Label("00", new LabelStyle(Assets.get().font, null));
        centro.setPosition(204, 352);
        stage.addActor(centro);
        // Zero-pads the count to two digits: a size of 7 shows "07", and a size of 12 shows "12".
        centro.setText((sequencia.size < 10) ? "0" + sequencia.size : "" + sequencia.size);

        tap = new Label("Tap anywhere to start...", new LabelStyle(Assets.get().fontSmall, null));
        tap.setPosition(400, 672);
        // tap slides in from x 400 to 48, and score from x -400 to 116, over 0.4 s; the start tap
        // slides both back out and hides them.
        tap.addAction(Actions.sequence(Actions.moveTo(48, 672, 0.4f)));
        stage.addActor(tap);

        score = new Label("Best Sequence " + best, new LabelStyle(Assets.get().fontSmall, null));
        score.setPosition(-400, 128);

        score.addAction(Actions.sequence(Actions.moveTo(116, 128, 0.4f)));
        stage.addActor(score);
    }

    /**
     * Replays one step by lighting the pad for the code with auto true, so verifica is not called;
     * unknown codes do nothing.
     */
    private void autoClick(int cor) {
        switch (cor) {
            case VERMELHO:
                vermelho.play(true);
                break;
            case VERDE:
                verde.play(true);
                break;
            case AZUL:
                azul.play(true);
                break;
            case AMARELO:
                amarelo.play(true);
                break;
            default:
                break;
        }
    }

    private void nextSequence() {
        // Picks a value from 1 to 4 inclusive. Once there are more than 3 entries, a pick equal to
        // both of the last two is drawn again by recursion, so from the fifth entry on a color
        // never lands third in a row. The first four entries are not checked.
        Integer proximo = MathUtils.random(1, 4);
        // Limite de 3 iguais
        if (sequencia.size > 3 && proximo == sequencia.get(sequencia.size - 1)
                && proximo == sequencia.get(sequencia.size - 2)) {
            // 3 iguais
            nextSequence();
        } else {
            sequencia.add(proximo);
            // Interval by length: up to 5 entries gives 850 ms, 6-10 gives 750, 11-15 gives 650,
            // 16-20 gives 500 and 21-30 gives 400; beyond 30 it keeps its last value. For example,
            // the 12th entry sets 650.
            if (sequencia.size <= 5) {
                interval = 850;
            } else if (sequencia.size <= 10) {
                interval = 750;
            } else if (sequencia.size <= 15) {
                interval = 650;
            } else if (sequencia.size <= 20) {
                interval = 500;
            } else if (sequencia.size <= 30) {
                interval = 400;
            }
        }
    }

    private void playSequence() {
        // Runs on its own thread so the sleeps between steps do not stall render; played is set
        // before the thread starts so the next frame does not start a second playback.
        played = true;
        new Thread(new Runnable() {
            public void run() {
                // Pads stay locked during playback and unlock only after the last step's interval
                // has passed.
                setClicable(false);
                dormir(500);
                // Waits interval after each step, so a 6-step sequence at 750 ms takes about 0.5 +
                // 6 × 0.75 = 5 s before the buttons are enabled.
                for (final int i : sequencia) {
                    // The button is lit and heard on the render thread, which acts and draws it.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            autoClick(i);
                        }
                    });
                    dormir(interval);
                }
                setClicable(true);
            }
        }).start();
    }

    /**
     * Appends the touched color and compares it with the entry at the same position. For example,
     * with sequence [2, 4, 1], taps of 2 then 3 compare 3 with 4 and call erro.
     */
    public void verifica(int color) {
        sequenciaPlayer.add(color);

        if (sequencia.get(sequenciaPlayer.size - 1).intValue() == color)
            acerto();
        else
            erro();
    }

    private void acerto() {
        Gdx.app.log(TAG, "Acerto");
        // A round ends only when the whole sequence has been matched; partial matches just wait
        // for more taps.
        if (sequencia.size == sequenciaPlayer.size) {
            sequenciaPlayer.clear();
            nextSequence();
            retocar(true);
        }
    }

    private void erro() {
        // The last entry was not completed, so the length reached is size - 1; failing on a
        // 6-color round records 5 if that beats best.
        if (sequencia.size - 1 > best) {
            Assets.get().prefs.putInteger("best", sequencia.size - 1);
            Assets.get().prefs.flush();
            best = sequencia.size - 1;
            score.setText("Best Sequence " + best);
        }
        sequencia.clear();
        sequenciaPlayer.clear();
        // Starts a new one-entry game; interval is set to 1000 after nextSequence, so it overrides
        // the 850 chosen for a single entry.
        nextSequence();
        retocar(false);
        interval = 1000;
        Gdx.app.log(TAG, "Erro");
    }

    private void setClicable(boolean touch) {
        amarelo.setClicable(touch);
        verde.setClicable(touch);
        vermelho.setClicable(touch);
        azul.setClicable(touch);
    }

    /**
     * Ends the round on a background thread: pads locked, a 1 s pause, then a face shown. On a
     * loss it also plays the fail sound, brings the tap and score labels back and resets tapped so
     * a new tap is accepted. After 2 s more, played false triggers a replay after a success, while
     * played true after a loss waits for the tap. The count label is refreshed last.
     */
    private void retocar(final boolean acerto) {
        new Thread(new Runnable() {
            public void run() {
                setClicable(false);
                dormir(1000);
                // Labels and actions change on the render thread, which acts and draws them.
                if (acerto) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            centro.setText("=)");
                        }
                    });
                } else {
                    SoundManager.getInstance().play(SoundManager.Sounds.FAIL);
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            centro.setText("=X");
                            tapped = false;
                            tap.setVisible(true);
                            tap.addAction(Actions.sequence(Actions.moveTo(48, 672, 0.4f)));
                            score.setVisible(true);
                            score.addAction(Actions.sequence(Actions.moveTo(116, 128, 0.4f)));
                        }
                    });

                    dormir(200);
                    setClicable(false);
                }
                dormir(2000);
                if (acerto) {
                    played = false;
                } else {
                    played = true;
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        centro.setText((sequencia.size < 10) ? "0" + sequencia.size
                                : "" + sequencia.size);
                    }
                });
            }
        }).start();
    }

    private void dormir(long tempo) {
        try {
            Thread.sleep(tempo);
        } catch (InterruptedException e) {
        }
    }

    private void fpsLimiter() {
        // getDeltaTime is in seconds, so a 0.016 s frame gives 33.0 - 0.016 = 32.98, which
        // truncates to a 32 ms sleep each frame.
        int time = (int) (33.0f - Gdx.graphics.getDeltaTime());
        if (time > 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException ie) {
            }
        }
    }
}
