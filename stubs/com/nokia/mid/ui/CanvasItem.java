/*
 * Stand-in for the phone maker's on-canvas item API (com.nokia.mid.ui), which no Maven registry
 * serves: an item laid over a Canvas, with its parent, size, position and visibility. The emulator
 * has no native layer, so the item draws nothing itself; its owner paints it.
 */
package com.nokia.mid.ui;

public abstract class CanvasItem
{
    private Object parent;
    private int width;
    private int height;
    private int x;
    private int y;
    private boolean visible;

    public void setParent(Object parent)
    {
        this.parent = parent;
        if (parent == null)
        {
            visible = false;
        }
    }

    public Object getParent()
    {
        return parent;
    }

    public void setSize(int width, int height)
    {
        if (width < 0 || height < 0)
        {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getPositionX()
    {
        return x;
    }

    public int getPositionY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Showing needs a parent, as on the phone. */
    public void setVisible(boolean visible)
    {
        if (visible && parent == null)
        {
            throw new IllegalStateException("no parent");
        }
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
