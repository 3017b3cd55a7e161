import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs AcenMIDlet in MicroEmulator's headless mode (record store in memory) inside the test's JVM.
 * Each start loads the game classes afresh, so no static state leaks from one start to the next;
 * restart keeps the record store, as a phone keeps it. Keys go through MicroEmulator's display to
 * the game's Canvas as the keypad sends them; the engine's fields are read by name.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device; digits, '*' and '#' send their characters. */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static String midletClass = "AcenMIDlet", engineClass = "GameEngine";
    static long timeout = 20000;

    /** An empty MIDlet that Headless starts once, so that the emulator is set up. */
    public static final class Idle extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    private static Common emulator;
    private final ClassLoader loader;
    private final MIDletAccess access;
    public final MIDlet midlet;

    private Phone(ClassLoader loader, MIDletContext context) {
        this.loader = loader;
        this.access = context.getMIDletAccess();
        this.midlet = context.getMIDlet();
    }

    /** Starts the MIDlet as on a first run, with an empty record store. */
    public static Phone start() {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            Logger.setLocationEnabled(false);
            Headless.main(new String[] {"--appclassloader", "system", Idle.class.getName()});
            emulator = (Common) MIDletBridge.getMicroEmulator();
        }
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        return launch();
    }

    /** Ends this MIDlet and starts a new one, from fresh classes, on the same record store. */
    public Phone restart() {
        stop();
        return launch();
    }

    private static Phone launch() {
        try {
            URL main = Phone.class.getResource("/" + midletClass + ".class");
            ClassLoader loader = new Fresh(new URL(main, "."));
            // Common.startMidlet is what Headless uses: it destroys the running MIDlet, then
            // creates and starts the new one with its own MIDlet context.
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            MIDletContext context = (MIDletContext) start.invoke(emulator, loader.loadClass(midletClass),
                    MIDletBridge.getMIDletAccess());
            return new Phone(loader, context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the engine's loop and waits until the MIDlet has ended: the loop ends by destroying
     * the MIDlet, and its notifyDestroyed (which starts MicroEmulator's launcher) must not land
     * in the next start.
     */
    public void stop() {
        if (engine() != null) {
            set("running", Boolean.FALSE);
            long end = System.currentTimeMillis() + timeout;
            while (!ended() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        if (!ended()) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** True once the MIDlet has ended (MicroEmulator's launcher then takes its place). */
    public boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Pauses the MIDlet as a phone does when something else takes the screen: hideNotify, pauseApp. */
    public void pause() {
        notifyScreen("hideNotify");
        access.pauseApp();
    }

    /**
     * Resumes it as a phone does: startApp, then showNotify once the screen is back. (MicroEmulator
     * answers the MIDlet's setCurrent of the screen already current with showNotify and then
     * hideNotify, so the phone's showNotify comes after those.)
     */
    public void resume() {
        try {
            access.startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        notifyScreen("showNotify");
    }

    /** Calls hideNotify or showNotify of the screen on the event thread, after the events queued so far. */
    private void notifyScreen(final String name) {
        final Displayable screen = current();
        final Display display = display().getDisplay();
        final CountDownLatch done = new CountDownLatch(1);
        // Posted twice, so that it also follows events that the queued ones post in turn.
        display.callSerially(() -> display.callSerially(() -> {
            try {
                for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        Method m = c.getDeclaredMethod(name);
                        m.setAccessible(true);
                        m.invoke(screen);
                        break;
                    } catch (NoSuchMethodException e) {
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                done.countDown();
            }
        }));
        try {
            done.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private DisplayAccess display() {
        return access.getDisplayAccess();
    }

    /** The Displayable on screen (null until the MIDlet's first setCurrent has been handled). */
    public Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key, as the keypad does (ignored once the MIDlet has ended). */
    public void press(int key) {
        if (!ended()) {
            display().keyPressed(key);
        }
    }

    public void release(int key) {
        if (!ended()) {
            display().keyReleased(key);
        }
    }

    /** Holds a key down for some milliseconds, then lets it go. */
    public void hold(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
        sleep(100);
    }

    /** Presses and releases each key in turn, a few frames apart. */
    public void keys(int... keys) {
        for (int k : keys) {
            hold(k, 100);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; fails after the timeout with the message. */
    public static void until(String message, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(message);
            }
            sleep(20);
        }
    }

    /** Waits until a numeric path reaches the value; fails with the value it kept. */
    public void await(String path, int value) {
        until(path + " expected " + value, () -> num(path) == value);
    }

    /**
     * A value by path: "phase" is a field of GameEngine.instance, "currentScreen.cursor" goes on
     * through fields from there, "GameScreen.menuState" is a static field of a game class.
     */
    public Object get(String path) {
        Object[] at = resolve(path);
        return value(at[0], (Field) at[1]);
    }

    /** A number (or boolean as 0/1) by path, see get. */
    public int num(String path) {
        return number(get(path));
    }

    public void set(String path, Object value) {
        Object[] at = resolve(path);
        assign(at[0], (Field) at[1], value);
    }

    /** A field of a game object (its class or a superclass declares it). */
    public static Object get(Object o, String name) {
        return value(o, field(o.getClass(), name));
    }

    /** A number (or boolean as 0/1) field of a game object. */
    public static int num(Object o, String name) {
        return number(get(o, name));
    }

    public static void set(Object o, String name, Object value) {
        assign(o, field(o.getClass(), name), value);
    }

    private static Object value(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static int number(Object v) {
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0)
                : v instanceof Character ? ((Character) v).charValue() : ((Number) v).intValue();
    }

    private static void assign(Object o, Field f, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a method by path with the arguments: "name" on the engine, "currentScreen.name" on the
     * object a path names, "Class.name" a static one. The first method of that name and argument
     * count is taken.
     */
    public Object call(String path, Object... args) {
        int dot = path.lastIndexOf('.');
        String owner = dot < 0 ? null : path.substring(0, dot);
        Object target = owner == null ? engine() : isClass(owner) ? null : get(owner);
        Class c = target != null ? target.getClass() : type(owner);
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + path);
    }

    /** GameEngine.instance of this start (null before the MIDlet made it). */
    public Object engine() {
        try {
            return field(type(engineClass), "instance").get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when a menu screen is on and stands still (slid in, taking keys) in two looks a few
     * frames apart: the frame that ends a slide-out marks it still just before it opens the next
     * state and starts that one sliding in.
     */
    public boolean menuStill() {
        for (int look = 0; look < 2; look++) {
            if (get("currentScreen") == null || num("currentScreen.slideState") != 2) {
                return false;
            }
            if (look == 0) {
                sleep(120);
            }
        }
        return true;
    }

    /** A game class as this start loaded it. */
    public Class type(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name);
        }
    }

    private static boolean isClass(String name) {
        return Character.isUpperCase(name.charAt(0)) && name.indexOf('.') < 0;
    }

    /** The object and field that a path names. */
    private Object[] resolve(String path) {
        String[] parts = path.split("\\.");
        int i = isClass(parts[0]) ? 1 : 0;
        Object obj = i == 1 ? null : engine();
        Field f = field(i == 1 ? type(parts[0]) : obj.getClass(), parts[i]);
        for (i++; i < parts.length; i++) {
            try {
                obj = f.get(obj);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            f = field(obj.getClass(), parts[i]);
        }
        return new Object[] {obj, f};
    }

    private static Field field(Class c, String name) {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    /**
     * One record of a record store, or null when the store or the record is missing. The store
     * stays open: MicroEmulator shares one handle, so closing it here would close the game's.
     */
    public static byte[] record(String store, int id) {
        try {
            return RecordStore.openRecordStore(store, false).getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads the classes of the game's folder itself (child first), the rest from the test's loader. */
    static final class Fresh extends URLClassLoader {
        Fresh(URL folder) {
            super(new URL[] {folder}, Phone.class.getClassLoader());
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            return c;
        }
    }
}
