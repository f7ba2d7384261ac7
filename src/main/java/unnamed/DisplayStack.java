/*
 * Keeps a back stack of screens over a single MIDP Display. ChatForm screens are handed to the
 * shared AppCanvas, which is made current on the Display; any other screen object is cast to
 * Displayable and set on the Display directly. The visible screen lives in current rather than on
 * the stack: pushScreen stores the old current before showing the new one, and goBack, popTo and
 * navigateTo pop back to it, with the alert form as the fallback when the stack is empty. The
 * instance is a singleton made through create.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayStack extends Stack {
    private Display display;
    private AppCanvas canvas;
    private ChatForm alert;
    private Object current;
    /**
     * Set inside the constructor, so getInstance returns the stack as soon as it is built; it
     * stays null until create is first called.
     */
    private static DisplayStack instance;

    private DisplayStack(Display display) {
        this.display = display;
        instance = this;
        this.canvas = AppCanvas.getInstance();
        // Every setCurrent call in this class checks AppContext.skipSplash, so while it is set the
        // Display is never switched from here.
        if (!AppContext.skipSplash) {
            display.setCurrent(this.canvas);
        }
    }

    /**
     * Later calls ignore their Display argument and return the first instance.
     */
    public static DisplayStack create(Display display) {
        if (instance == null) {
            instance = new DisplayStack(display);
        }
        return instance;
    }

    public static DisplayStack getInstance() {
        return instance;
    }

    public final Canvas getCanvas() {
        return this.canvas;
    }

    public final synchronized void setAlert(ChatForm alert) {
        this.alert = alert;
    }

    /**
     * Re-shows current without changing it, and does nothing while current is null. For a ChatForm
     * the canvas is brought to the front only if it is not already showing, then repainted either
     * way.
     */
    public final synchronized void showCurrent() {
        if (this.current == null) {
            return;
        }
        if (this.current instanceof ChatForm) {
            if (this.display.getCurrent() != this.canvas && !AppContext.skipSplash && AppContext.showHints) {
                this.display.setCurrent(this.canvas);
            }
            this.canvas.setCurrentScreen((ChatForm) this.current);
            ((Canvas) this.canvas).repaint();
            return;
        }
        if (!AppContext.skipSplash && AppContext.showHints) {
            this.display.setCurrent((Displayable) this.current);
        }
    }

    /**
     * Shows screen without storing it in current or on the stack, so a later showCurrent or goBack
     * returns to whatever current was. The repaint is skipped when the canvas has just been made
     * current, because the platform paints a newly shown canvas itself.
     */
    public final synchronized void show(Object screen) {
        if (screen == null) {
            return;
        }
        if (screen instanceof ChatForm) {
            this.canvas.setCurrentScreen((ChatForm) screen);
            if (this.display.getCurrent() != this.canvas && !AppContext.skipSplash && AppContext.showHints) {
                this.display.setCurrent(this.canvas);
                return;
            }
            ((Canvas) this.canvas).repaint();
            return;
        }
        if (!AppContext.skipSplash && AppContext.showHints) {
            this.display.setCurrent((Displayable) screen);
        }
    }

    /**
     * Returns false for null even though the stack can hold null entries, which pushScreen stores
     * when current was still null.
     */
    public final boolean hasScreen(Object screen) {
        if (screen != null && contains(screen)) {
            return true;
        }
        return false;
    }

    /**
     * A screen that is already on the stack, or already current, is navigated to instead of
     * pushed, so it never appears twice: with stack [A, B] and current C, pushScreen(A) pops B and
     * A and shows A, leaving an empty stack.
     */
    public final synchronized void pushScreen(Object screen) {
        if (contains(screen) || this.current == screen) {
            navigateTo(screen);
        } else {
            push(this.current);
            showScreen(screen);
        }
    }

    /**
     * Puts alert on top of the stack without showing it, so the next goBack shows it.
     */
    public final synchronized void pushAlert(ChatForm alert) {
        push(alert);
    }

    public final synchronized Object getCurrent() {
        return this.current;
    }

    /**
     * Empties the stack and makes the alert form current.
     */
    public final synchronized void resetStack() {
        while (this.elementCount > 0) {
            pop();
        }
        showScreen(this.alert);
    }

    /**
     * With an empty stack the alert form is shown instead; if no alert was set, showScreen stores
     * null as current and shows nothing.
     */
    public final synchronized void goBack() {
        if (!empty()) {
            showScreen(pop());
        } else {
            showScreen(this.alert);
        }
    }

    public final synchronized Object peekScreen() {
        if (!empty()) {
            return peek();
        }
        return null;
    }

    /**
     * Pops entries until screen is on top, then goBack pops and shows it. If screen is not on the
     * stack at all, everything is popped and goBack falls through to the alert form.
     */
    public final synchronized void popTo(Object screen) {
        if (screen == this.current) {
            showCurrent();
            return;
        }
        while (!empty()) {
            if (screen == peekScreen()) {
                break;
            }
            pop();
        }
        goBack();
    }

    /**
     * Calls relayout on each ChatForm on the stack, on current, and on the canvas's own screen
     * when that differs from current.
     */
    public final void disposeAll() {
        Object screen;
        Enumeration elements = elements();
        while (elements.hasMoreElements()) {
            screen = elements.nextElement();
            if (screen != null && (screen instanceof ChatForm)) {
                ((ChatForm) screen).relayout();
            }
        }
        if (this.current != null && (this.current instanceof ChatForm)) {
            ((ChatForm) this.current).relayout();
        }
        screen = AppCanvas.getCurrentScreen();
        if (screen != null && screen != this.current) {
            ((ChatForm) screen).relayout();
        }
    }

    /**
     * Unlike show, this records screen as current; it is not synchronized itself and is reached
     * from the synchronized navigation methods.
     */
    public final void showScreen(Object screen) {
        this.current = screen;
        if (this.current == null) {
            return;
        }
        if (screen instanceof ChatForm) {
            this.canvas.setCurrentScreen((ChatForm) screen);
            if (this.display.getCurrent() != this.canvas && !AppContext.skipSplash && AppContext.showHints) {
                this.display.setCurrent(this.canvas);
                return;
            }
            ((Canvas) this.canvas).repaint();
            return;
        }
        if (!AppContext.skipSplash && AppContext.showHints) {
            this.display.setCurrent((Displayable) screen);
        }
    }

    public final ChatForm getAlert() {
        return this.alert;
    }

    /**
     * Differs from popTo only when screen is absent: popTo then falls back to the alert, while
     * navigateTo empties the stack and makes screen itself the new current.
     */
    public final synchronized void navigateTo(Object screen) {
        if (screen == this.current) {
            showCurrent();
            return;
        }
        while (!empty()) {
            if (screen == peekScreen()) {
                goBack();
                return;
            }
            pop();
        }
        showScreen(screen);
    }

    /**
     * Calls resetState on each ChatForm on the stack and on current; unlike disposeAll it leaves
     * the canvas's own screen alone.
     */
    public final void pauseAll() {
        Object screen;
        if (!isEmpty()) {
            Enumeration elements = elements();
            while (elements.hasMoreElements()) {
                screen = elements.nextElement();
                if (screen != null && (screen instanceof ChatForm)) {
                    ((ChatForm) screen).resetState();
                }
            }
        }
        if (this.current != null && (this.current instanceof ChatForm)) {
            ((ChatForm) this.current).resetState();
        }
    }
}
