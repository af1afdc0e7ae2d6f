import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs GMIDlet in MicroEmulator without a window, once per test JVM (surefire forks one JVM per
 * test class). Not a test. Keys go through the emulator's event queue like a phone's keypad.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    /** How long a key is held, and how long key() waits after the release (game loop ticks). */
    public static long holdMs = 60, afterMs = 60;

    /** A condition for waitFor. */
    public abstract static class Cond {
        public abstract boolean ok();
    }

    static MIDlet midlet;
    /** The first exception that ended a thread (the game's loop, say); sync() then fails with it. */
    static volatile Throwable crash;

    /**
     * Starts GMIDlet at 240x320 with the JAD in src/main/jad (if any, and no "--propertiesjad" is
     * given) unless it already runs; returns after startApp, which the caller's thread runs.
     * Record stores are in memory; pass "--rms", "file" for files under ${user.home}/.microemulator,
     * which this wipes first, except in a JVM started by fork().
     */
    public static synchronized MIDlet start(String... extraArgs) {
        if (midlet != null) {
            return midlet;
        }
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crash = crash == null ? e : crash;
                System.err.print("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace();
            }
        });
        if (System.getProperty("microedition.locale") == null) {
            System.setProperty("microedition.locale", "en");
        }
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--resizableDevice", "240", "320", "--appclassloader", "system", "--logCallLocation", "false"));
        File[] jads = new File("src/main/jad").listFiles();
        for (int i = 0; jads != null && !Arrays.asList(extraArgs).contains("--propertiesjad") && i < jads.length; i++) {
            if (jads[i].getName().endsWith(".jad")) {
                args.add("--propertiesjad");
                args.add(jads[i].getPath());
                break;
            }
        }
        args.addAll(Arrays.asList(extraArgs));
        if (args.contains("file") && System.getProperty("emu.keepRms") == null) {
            delete(rmsDir());
        }
        args.add("GMIDlet");
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GMIDlet")) {
            throw new IllegalStateException("GMIDlet did not start: " + midlet);
        }
        sync();
        return midlet;
    }

    /** destroyApp(true) on the MIDlet; its own threads may go on. To start it again use fork(). */
    public static void stop() throws Exception {
        if (running()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            sync();
        }
    }

    static DisplayAccess display() {
        if (!running()) {
            throw new AssertionError("GMIDlet is not running");
        }
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The Displayable on the screen (GameScreen, or the Launcher's List after notifyDestroyed). */
    public static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return MIDletBridge.getMIDletContext(m) == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** True until GMIDlet called notifyDestroyed or stop() destroyed it. */
    public static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    /**
     * Waits until the event thread has handled every event queued before this call. Fails if a
     * thread has died of an exception.
     */
    public static void sync() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (MIDletBridge.getMIDletContext(m) != null) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(m).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("event thread busy for 10 s");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (crash != null) {
            throw new AssertionError("a thread died: " + crash, crash);
        }
    }

    /** Presses and releases a key; returns after keyPressed and keyReleased have run, + afterMs. */
    public static void key(int code) {
        display().keyPressed(code);
        sync();
        if (screen() != null && screen().phase == 3) {
            // the menu loop takes the queued key, handles it, then waits 100 ms
            waitFor("menu key " + code, 10000, new Cond() {
                public boolean ok() {
                    return screen().pendingKey == 0 && GameScreen.gameThread.getState() == Thread.State.TIMED_WAITING;
                }
            });
        }
        sleep(holdMs);
        if (running()) {
            display().keyReleased(code);
            sync();
        }
        sleep(afterMs);
    }

    public static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Polls c every 20 ms; fails with a screenshot target/timeout-WHAT.png after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Cond c) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.ok()) {
            sync();
            if (System.currentTimeMillis() > end) {
                screenshot("timeout-" + what.replaceAll("[^A-Za-z0-9_-]", "_"));
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A copy of the frame as last painted (240x320). */
    public static BufferedImage frame() {
        sync();
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage img = (J2SEMutableImage) d.getDisplayImage();
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return out;
    }

    /** Saves the frame as target/NAME.png and returns the file. */
    public static File screenshot(String name) {
        File f = new File("target", name.endsWith(".png") ? name : name + ".png");
        try {
            ImageIO.write(frame(), "png", f);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** Where "--rms file" keeps record stores: ${user.home}/.microemulator. */
    public static File rmsDir() {
        return new File(System.getProperty("user.home"), ".microemulator");
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    /**
     * Runs the public static void method cls.name() in a new JVM with this JVM's class path,
     * user.home and locale, and returns its exit code (0 when it returned, 1 when it threw). The
     * record stores of "--rms file" are kept, so this is a restart of the program. Its output is
     * printed here and kept in target/fork-CLASS-METHOD.log.
     */
    public static int fork(Class<?> cls, String method) throws Exception {
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-Dmicroedition.locale=" + System.getProperty("microedition.locale", "en"), "-Demu.keepRms=true", "Emu", cls.getName(), method);
        File log = new File("target", "fork-" + cls.getName() + "-" + method + ".log");
        Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(180, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        if (!ended) {
            throw new AssertionError("forked JVM still running after 180 s");
        }
        return p.exitValue();
    }

    /** Entry point of fork()'s JVM: runs one method, then exits (the emulator never ends itself). */
    public static void main(String[] a) {
        int rc = 0;
        try {
            Class.forName(a[0]).getMethod(a[1]).invoke(null);
        } catch (Throwable t) {
            (t.getCause() != null ? t.getCause() : t).printStackTrace();
            rc = 1;
        }
        System.out.flush();
        System.exit(rc);
    }

    public static GameScreen screen() {
        return MenuScreen.canvas;
    }

    /** Starts the game (if need be) and waits for its first form: the language form or the main menu. */
    public static GameScreen toFirstForm(String... extraArgs) {
        start(extraArgs);
        waitFor("first form", 20000, new Cond() {
            public boolean ok() {
                return screen() != null && screen().gameForm != null && screen().currentForm != null && screen().phase == 3;
            }
        });
        return screen();
    }

    /** Starts the game (if need be) and applies the language form, if one comes first: the main menu shows. */
    public static GameScreen toMainMenu(String... extraArgs) {
        GameScreen gs = toFirstForm(extraArgs);
        if (gs.currentForm != gs.gameForm) {
            key(SOFT_RIGHT);
            waitForm("main menu", gs.gameForm);
        }
        return gs;
    }

    /** A field of one of the game's objects, private ones included. */
    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes a Player in the given state GMIDlet's current one, for cue; this host has no audio line
     * to play a clip. closed[0] turns true when the game closes it.
     */
    public static void setPlayer(int cue, final int state, final boolean[] closed) throws Exception {
        java.lang.reflect.Field f = GMIDlet.class.getDeclaredField("player");
        f.setAccessible(true);
        f.set(null, java.lang.reflect.Proxy.newProxyInstance(Emu.class.getClassLoader(), new Class<?>[] {javax.microedition.media.Player.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
                        closed[0] |= m.getName().equals("close");
                        return m.getName().equals("getState") ? Integer.valueOf(state) : null;
                    }
                }));
        GMIDlet.currentSound = cue;
    }

    /** Waits until form is the one shown. */
    public static void waitForm(String what, final MenuScreen form) {
        waitFor(what, 10000, new Cond() {
            public boolean ok() {
                return screen().currentForm == form;
            }
        });
    }

    /** The text an item shows: its content, its choice, or its entry of GameScreen.texts. */
    public static String label(MenuItem item) {
        if (item.content instanceof String) {
            return (String) item.content;
        }
        if (item.content instanceof String[]) {
            return ((String[]) item.content)[item.index];
        }
        return GameScreen.texts[item.indices[item.indices.length > 1 ? item.index : 0]];
    }

    public static String labels(MenuScreen form) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.items.size(); i++) {
            MenuItem item = (MenuItem) form.items.elementAt(i);
            b.append(i > 0 ? "|" : "").append(item.content instanceof String || item.content instanceof String[] || item.indices != null ? label(item) : "");
        }
        return b.toString();
    }
}
