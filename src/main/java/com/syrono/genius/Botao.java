/*
 * One colored pad of the board, shown as an Image actor on the stage. When touched, or when the
 * game replays the sequence, it swaps to its pressed drawable and plays its sound. Lighting starts
 * a timer that render advances each frame, and after 0.6 s the normal drawable returns. Only
 * player touches report the pad's color code back to the game for checking.
 */
package com.syrono.genius;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class Botao {
    Image botao;
    float time = 0.0f;
    boolean playing = false;
    Genius game;
    /**
     * Code passed to Genius.verifica when the player touches this pad.
     */
    int color;

    TextureRegionDrawable pressionado, normal;
    SoundManager.Sounds sound;

    public Botao(final TextureRegionDrawable up, final TextureRegionDrawable down, Stage stage, float x, float y, SoundManager.Sounds sound, int color, Genius genius) {
        this.pressionado = down;
        this.normal = up;
        this.botao = new Image(up);
        this.botao.setPosition(x, y);
        stage.addActor(this.botao);
        this.game = genius;
        this.sound = sound;
        this.color = color;

        this.botao.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x,
                                     float y, int pointer, int button) {
                boolean ret = false;
                // A touch on a pad that is still lit is refused by returning false, so one lit
                // period counts as at most one answer.
                if (!playing) {
                    play(false);
                    ret = true;
                }
                return ret;
            }
        });
    }

    public void render() {
        if (playing) {
            time += Gdx.graphics.getDeltaTime();
            // render has to run every frame for the pad to go dark again; at 60 fps, with deltas
            // of about 0.0167 s, that takes roughly 36 frames.
            if (time > 0.6f) {
                this.botao.setDrawable(normal);

                playing = false;
                time = 0.0f;
            }
        }
    }

    public void play(boolean auto) {
        SoundManager.getInstance().play(sound);
        this.botao.setDrawable(pressionado);
        playing = true;
        // auto is true during playback, so replayed steps are never checked as answers.
        if (!auto) {
            game.verifica(color);
        }
    }

    public void setClicable(boolean touch) {
        if (touch) {
            this.botao.setTouchable(Touchable.enabled);
        } else {
            this.botao.setTouchable(Touchable.disabled);
        }
    }
}
