package ru.IceHill.Fighting;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public final class Main extends MIDlet {
    public static Main instance;
    public GameScreen screen;

    /**
     * startApp runs again after every pause, so the screen is built and its thread started only on
     * the first call; later calls only resume audio.
     */
    public final void startApp() {
        instance = this;
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else if (screen.paused) {
            screen.resumeAudio();
        }
    }

    /**
     * Like hideNotify, pauses only once, so a second pause keeps what resumeAudio should replay.
     */
    public final void pauseApp() {
        if (!screen.paused) {
            screen.pauseAudio();
        }
    }

    /**
     * Called from the game thread by GameScreen.exitApp, so it must not wait for that thread.
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
