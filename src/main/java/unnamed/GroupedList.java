/*
 * Shows a list split into titled groups, each a header row followed by its item rows, where any
 * group can be folded away and unfolded again. Each item has a hidden key label used for lookup
 * and address matching, plus a visible subtitle and an optional icon. While a group is expanded,
 * its keys sit in expandedItems and its rows live in the underlying ItemList; collapsing copies
 * them into the labels2, subtitles and icons vectors and deletes the rows, and expanding replays
 * them through the same insert path. Every row insert or delete inside a group shifts the header
 * positions of all later groups. An empty group holds a placeholder row that its header count
 * ignores.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list with collapsible groups
 */

public final class GroupedList extends ItemList {
    private static Image collapsedIcon;

    private static Image expandedIcon;

    /**
     * One row is as tall as the default font plus 4 pixels or the icon, whichever is larger.
     */
    public static final int rowHeight = Math.max(UiHelper.createDefaultFont()
            .getHeight() + 4, Config.loadIcon((short) 245).getHeight());

    /**
     * The footer band is drawn one row tall.
     */
    protected final int getFooterHeight() {
        return rowHeight;
    }
    
    /**
     * Sizes every per-group array, so groupCount must stay below it.
     */
    private int maxGroups = 3;
    private int groupCount;
    private String groupTitles[];
    /**
     * List index of each group's header row; the values rise with the group index, which
     * drawCornerIcon relies on.
     */
    private int groupStarts[];
    private boolean sorted[];
    /**
     * Keys of an expanded group's rows, in row order; empty while the group is collapsed.
     */
    private Vector expandedItems[];
    /**
     * These three parallel vectors hold a collapsed group's keys, subtitles and icons; they are
     * null until the group is first collapsed and are nulled again on expand.
     */
    private Vector labels2[];
    private Vector subtitles[];
    private Vector icons[];
    private boolean expanded[];
    /**
     * Set while a group holds only the placeholder, so its header shows a count of 0.
     */
    private boolean dirty[];
    private final String allMarker = " *";
    private Image headerIcon;
    private String headerText;
    /**
     * Width by which rows without an icon are indented.
     */
    private final int iconWidth;
    
    static {
    	collapsedIcon = Config.loadIcon((short) 0x1200);
        expandedIcon = Config.loadIcon((short) 0x1300);
    }

    /**
     * Groups start with no collapsed vectors; addGroup creates each group as expanded, so those
     * vectors are only needed after a collapse.
     */
    public GroupedList(String title) {
        super(title);
        groupCount = 0;
        groupStarts = new int[maxGroups];
        groupTitles = new String[maxGroups];
        sorted = new boolean[maxGroups];
        expandedItems = new Vector[maxGroups];
        labels2 = new Vector[maxGroups];
        subtitles = new Vector[maxGroups];
        icons = new Vector[maxGroups];
        expanded = new boolean[maxGroups];
        dirty = new boolean[maxGroups];
        iconWidth = Config.loadIcon((short) 0xf4).getWidth();
    }

    /**
     * Appends the header after every existing row, so headers stay in rising order. The new group
     * starts expanded and dirty, holding the placeholder, and its header reads "(0)". Returns the
     * header's list index.
     */
    public int addGroup(String name, boolean sort) {
    	int start;
    	synchronized (this){
    		start = appendItem(name, collapsedIcon);
    		groupStarts[groupCount] = start;
    		groupTitles[groupCount] = name;
    		sorted[groupCount] = sort;
    		expandedItems[groupCount] = new Vector();
    		expanded[groupCount] = true;
    		dirty[groupCount] = true;
    		// Runs before groupCount is bumped, because the arrays are indexed by the new group's
    		// number.
    		insertItem(groupCount,allMarker,Strings.getString(85),null);
    		updateHeader(groupCount);
    		groupCount++;
    	}
    	repaintScreen();
    	return start;
    }

    public void addItem(int group, String label, String subtitle, Image icon,
            boolean repaint) {
    	synchronized (this){
    		// The first real item of a dirty group removes the placeholder, without putting it
    		// back, before inserting.
    		if (dirty[group]) {
    			resetGroup(group,false);
    			dirty[group] = false;
    		}
    		int wid = getWidth();
    		if (icon != null) {
    			wid -= icon.getWidth();
    		}
    		// Fits the subtitle into the list width minus the icon width.
    		subtitle = DialogScreen.ellipsize(subtitle, wid, 6);
    		insertItem(group,label,subtitle,icon);
    	}
    	if (repaint) {
    		repaintScreen();
    	}
    }

    /**
     * Sends the item to the row list or to the collapsed vectors, depending on the group's state,
     * then refreshes the header count.
     */
    private synchronized void insertItem(int group,String label,String subtitle,Image icon){
    	if (expanded[group]){
    		insertExpanded(group, label,subtitle,icon);
    	} else {
    		insertCollapsed(group,label,subtitle,icon);
    	}
    	updateHeader(group);
    }
    
    /**
     * Sorted groups order by subtitle, ignoring case, and an equal subtitle goes after the
     * existing ones. Unsorted groups insert at the front.
     */
    private synchronized void insertCollapsed(int group, String label,
            String subtitle,Image icon) {
        int i = 0;
        Vector labels = labels2[group];
        Vector compare = subtitles[group];
        if (sorted[group]) {
            String a = subtitle.toLowerCase();
            while (i < labels.size()) {
                String b = ((String) compare.elementAt(i)).toLowerCase();
                if (a.compareTo(b) >= 0) {
                    i++;
                } else {
                    break;
                }
            }
        }
        labels.insertElementAt(label, i);
        subtitles[group].insertElementAt(subtitle, i);
        icons[group].insertElementAt(icon, i);
    }

    /**
     * Compares against the visible row text, which holds the subtitle. Example: header at 4, rows
     * "alice","carol", new subtitle "Bob": "bob" passes "alice" (i=1) and stops at "carol", so the
     * key goes to slot 1 and the row to index 6.
     */
    private synchronized void insertExpanded(int group, String label,
            String subtitle, Image icon) {
        int i = 0;
        Vector v = expandedItems[group];
        int start = groupStarts[group] + 1;
        if (sorted[group]) {
            String a = subtitle.toLowerCase();
            while (i < v.size()) {
                String b = getLabel(start + i).toLowerCase();
                if (a.compareTo(b) >= 0) {
                    i++;
                } else {
                    break;
                }
            }
        }
        i += start;
        expandedItems[group].insertElementAt(label, i - start);
        // Inserts the list row, then moves every later group's header down by one.
        insertItem(i, subtitle, icon);
        adjustGroupStarts(group, 1);
    }

    /**
     * Only the expanded branch repaints, since collapsed changes touch no visible row.
     */
    public void updateItem(int group, String label, String subtitle, Image icon) {
        int wid = getWidth();
        if (icon != null) {
            wid -= icon.getWidth();
        }
        subtitle = DialogScreen.ellipsize(subtitle, wid, 6);
        if (expanded[group]) {
            updateExpanded(group, label, subtitle, icon);
            repaintScreen();
        } else {
            updateCollapsed(group, label, subtitle, icon);
        }
    }

    private synchronized void updateExpanded(int group, String label,
            String subtitle, Image icon) {
        int i = indexOfItem(group, label);
        if (i != -1) {
            // A group's row i sits just below its header, at header + 1 + i.
            setItem(groupStarts[group] + i + 1, subtitle, icon);
        }
    }

    private synchronized void updateCollapsed(int group, String label,
            String subtitle, Image icon) {
        int i = indexOfItem(group, label);
        if (i != -1) {
            subtitles[group].setElementAt(subtitle, i);
            icons[group].setElementAt(icon, i);
        }
    }

    /**
     * Expands a collapsed group first, so the item has a row that can be selected.
     */
    public void selectItem(int group, String label) {
        if (!expanded[group]) {
            expandInternal(group);
        }
        int i = indexOfItem(group, label);
        if (i != -1) {
            // Counts only header rows and expanded items of earlier groups. Example: group 2 after
            // expanded groups holding 3 and 0 items gives real = 1 + 2 + 3 = 6, the row after the
            // group's own header.
            int real = 1;
            for (int j = 0; j < group; j++) {
                real++;
                if (expanded[j]) {
                    real += expandedItems[j].size();
                }
            }
            setSelectedIndex(i + real, true);
        }
    }

    /**
     * Identify the currently selected group
     * 
     * @return index to group, or -1 if not found
     */
    public synchronized int drawCornerIcon() {
        int index = getSelectedIndex();
        for (int i = groupCount - 1; i >= 0; i--) {
            if (index >= groupStarts[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find user-visible label of currently selected item
     */
    public synchronized String getSelectedItem() {
        int group = drawCornerIcon();
        if (group != -1) {
            // Example: header at 5, selection 7 gives slot 1. A header row gives -1, and a
            // collapsed group has no keys, so both return "".
            int i = getSelectedIndex() - groupStarts[group] - 1;
            if (i >= 0 && i < expandedItems[group].size()) {
                return (String) expandedItems[group].elementAt(i);
            }
        }
        return "";
    }

    public synchronized boolean containsItem(int group, String label) {
        int i = indexOfItem(group, label);
        return (i != -1);
    }

    public void removeItem(int group, String label) {
        removeItemAndRefresh(group, label, true);
    }

    public void removeItemAndRefresh(int group, String label, boolean repaint) {
        deleteItem(group, label);
        if (repaint) {
            repaintScreen();
        }
    }

    /**
     * Removes the item from whichever store is active. If that empties the group, it marks the
     * group dirty and restores the placeholder.
     */
    private synchronized void deleteItem(int i, String label) {
        if (expanded[i]) {
            deleteExpandedItem(i, label);
        } else {
            deleteCollapsedItem(i, label);
        }
        if (getItemCount(i) == 0) {
            dirty[i] = true;
            insertItem(i, allMarker, Strings.getString(85), null);
        }
        updateHeader(i);
    }

    private synchronized void deleteExpandedItem(int i, String label) {
        int index = indexOfItem(i, label);
        if (index != -1) {
            expandedItems[i].removeElementAt(index);
            // Calls the one-argument list removal, not this class's two-argument one.
            removeItem(groupStarts[i] + index + 1);
            adjustGroupStarts(i, -1);
        }
    }

    private synchronized void deleteCollapsedItem(int i, String label) {
        int index = indexOfItem(i, label);
        if (index != -1) {
            labels2[i].removeElementAt(index);
            subtitles[i].removeElementAt(index);
            icons[i].removeElementAt(index);
        }
    }

    public void clearGroup(int i) {
        resetGroup(i,true);
    }

    /**
     * With reset false, the group is left empty and its header is not refreshed; addItem relies on
     * the insert that follows to do both.
     */
    public void resetGroup(int i,boolean reset) {
    	synchronized (this){
    		if (expanded[i]) {
    			clearExpandedItems(i);
    		} else {
    			resetCollapsedVectors(i);
    		}
            dirty[i] = true;
    		if (reset){
    			insertItem(i,allMarker,Strings.getString(85),null);
    		}
    	}
    }

    private synchronized void clearExpandedItems(int i) {
        int n = expandedItems[i].size();
        if (n > 0) {
            int start = groupStarts[i] + 1;
            int j;
            for (j = 0; j < n; j++) {
                // Removes the same index n times, because each removal moves the next row up into
                // it.
                removeItem(start);
            }
            adjustGroupStarts(i, -n);
            expandedItems[i] = new Vector();
        }
    }

    private synchronized void resetCollapsedVectors(int i) {
        labels2[i] = new Vector();
        subtitles[i] = new Vector();
        icons[i] = new Vector();
    }

    /**
     * Drops every item whose key matches none of the addresses; a null or empty array clears the
     * whole group. The placeholder is removed too unless an address matches it, and it is put back
     * if the group ends up empty.
     */
    public synchronized void retainMatching(int group, String[] addresses) {
        if (addresses == null || addresses.length == 0) {
            clearGroup(group);
            return;
        }
        Vector v;
        boolean expandMode = false;
        if (expanded[group]) {
            v = expandedItems[group];
            expandMode = true;
        } else {
            v = labels2[group];
        }
        boolean[] markers = new boolean[v.size()];
        for (int i = 0; i < v.size(); i++) {
            markers[i] = true;
            for (int j = 0; j < addresses.length; j++) {
                if (Config.sameAddress(addresses[j], (String) v.elementAt(i))) {
                    markers[i] = false;
                    break;
                }
            }
        }
        // Walks backwards so that each removal leaves the indices still to be visited unchanged.
        for (int i = markers.length - 1; i >= 0; i--) {
            if (markers[i]) {
                if (expandMode) {
                    expandedItems[group].removeElementAt(i);
                    removeItem(groupStarts[group] + i + 1);
                    adjustGroupStarts(group, -1);
                } else {
                    labels2[group].removeElementAt(i);
                    subtitles[group].removeElementAt(i);
                    icons[group].removeElementAt(i);
                }
            }
        }
        if (getItemCount(group) == 0) {
            dirty[group] = true;
            insertItem(group, allMarker, Strings.getString(85), null);
        }
        updateHeader(group);
    }

    /**
     * Returns the position of the first key matching by Config.sameAddress, relative to the group,
     * in whichever store the group's state uses; -1 if none.
     */
    protected synchronized int indexOfItem(int group, String label) {
        Vector v;
        if (expanded[group]) {
            v = expandedItems[group];
        } else {
            v = labels2[group];
        }
        for (int i = 0; i < v.size(); i++) {
            if (Config.sameAddress(label, (String) v.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only groups after the given one move; a group's own header sits above its rows.
     */
    private void adjustGroupStarts(int start, int offset) {
        for (int i = start + 1; i < groupCount; i++) {
            groupStarts[i] += offset;
        }
    }

    public boolean isHeaderSelected() {
        return isGroupStart(getSelectedIndex());
    }

    private boolean isGroupStart(int i) {
        for (int j = 0; j < groupCount; j++) {
            if (i == groupStarts[j]) {
                return true;
            }
        }
        return false;
    }

    // items without an icon are indented by the icon width
    protected int getItemX(int index, int startX) {
        if (isGroupStart(index)) {
            return startX;
        }
        if (getImage(index) == null) {
            return startX + iconWidth;
        } else {
            return startX;
        }
    }

    public boolean isExpanded(int i) {
        return expanded[i];
    }

    /**
     * Space on a header toggles that group. Only positive codes are treated as characters.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode > 0 && (char) keyCode == ' ') {
            int selectedIndex = getSelectedIndex();
            if (isGroupStart(selectedIndex)) {
                selectedIndex = drawCornerIcon();
                if (expanded[selectedIndex]) {
                    collapseGroup(selectedIndex);
                } else {
                    expandGroup(selectedIndex);
                }
                repaintScreen();
                return;
            }
        }
        super.keyPressed(keyCode);
        // When the move lands on the placeholder, it is passed on a second time to step over it.
        if (isAllSelected()) {
            super.keyPressed(keyCode);
        }
    }

    public void collapseGroup(int i) {
        collapseInternal(i);
        repaintScreen();
    }

    /**
     * Copies the keys, the row texts as subtitles and the row images into the collapsed vectors.
     * Then it deletes the rows, which shifts later headers up. The copy must come first, since it
     * reads the rows being deleted.
     */
    private synchronized void collapseInternal(int i) {
        int n = expandedItems[i].size();
        labels2[i] = new Vector(n);
        subtitles[i] = new Vector(n);
        icons[i] = new Vector(n);
        int startIndex = groupStarts[i] + 1;
        for (int j = 0; j < n; j++) {
            Object o = expandedItems[i].elementAt(j);
            labels2[i].addElement(o);
            subtitles[i].addElement(getLabel(startIndex + j));
            icons[i].addElement(getImage(startIndex + j));
        }
        clearExpandedItems(i);
        // Swaps the header image and keeps its text.
        setItem(groupStarts[i], getLabel(groupStarts[i]), expandedIcon);
        expanded[i] = false;
    }

    public void expandGroup(int i) {
        if (!expanded[i]) {
            expandInternal(i);
            repaintScreen();
        }
    }

    private synchronized void expandInternal(int i) {
        // Set first so that each replayed insert goes to the row list and is sorted again if the
        // group is sorted.
        expanded[i] = true;
        int n = labels2[i].size();
        for (int j = 0; j < n; j++) {
            Object o = labels2[i].elementAt(j);
            insertItem(i,(String) o, (String) subtitles[i]
                    .elementAt(j), (Image) icons[i].elementAt(j));
        }
        labels2[i] = null;
        subtitles[i] = null;
        icons[i] = null;
        // Swaps the header image back and keeps its text.
        setItem(groupStarts[i], getLabel(groupStarts[i]), collapsedIcon);
    }

    public void refreshHeader(int i) {
        updateHeader(i);
        repaintScreen();
    }

    private synchronized void updateHeader(int i) {
        // getItemCount includes the placeholder, so a dirty group is shown as 0.
        int items = (dirty[i] ? 0 : getItemCount(i));
        int index = groupStarts[i];
        setItem(index, groupTitles[i] + " (" + items + ")",
                getImage(index));
    }

    /**
     * Counts the active store, so the placeholder is included when present.
     */
    public synchronized int getItemCount(int i) {
        if (expanded[i]) {
            return expandedItems[i].size();
        } else {
            return labels2[i].size();
        }
    }

    public boolean isAllMarker(String s) {
        return s.equals(allMarker);
    }

    public boolean isAllSelected() {
        return getSelectedItem().equals(allMarker);
    }

    /**
     * Sets the icon for headers
     */
    public void setHeaderIcon(Image icon) {
    	// In mode 4 the cached footer text is cleared so it is rebuilt for the new icon width;
    	// otherwise the first text built is kept.
    	if (Config.isMode4()){
    		headerText = null;
    	}
        headerIcon = icon;
        repaintScreen();
    }
    
    /**
     * The background and text colours flip to white on blue when noSelection is set. The icon is
     * centred vertically, and the text starts 2 pixels after it.
     */
    protected void drawFooter(Graphics g, int wid, int hei) {
    	if(noSelection) {
			g.setColor(0x00, 0x00, 0xff);
		} else {
			g.setColor(0xe0, 0xe0, 0xe0);
		}
		g.fillRect(0, 0, wid, hei);
        int offset = 0;
        if (headerIcon != null) {
            int y = (hei - headerIcon.getHeight()) / 2;
            g.drawImage(headerIcon, 0, y, Graphics.TOP | Graphics.LEFT);
            offset += headerIcon.getWidth() + 2;
        }
        // Built once and cached, using the icon offset at that time.
        if (headerText == null){
        	headerText = buildHeaderText(offset);
        }
        if(noSelection) {
        	g.setColor(0xff, 0xff, 0xff);
        } else {
        	g.setColor(0x00, 0x00, 0x80);
        }
        g.setFont(UiHelper.createDefaultFont());
        g.drawString(headerText, offset, 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Fits the configured string into the screen width left after the icon. In mode 4 it also
     * leaves room for the kind label and appends it.
     */
    private String buildHeaderText(int offset){
        String base = Config.readString((short) 101);
        Font f = UiHelper.createDefaultFont();
        if (Config.isMode4()){
        	String kind = EntryStore.getKindLabel(Config.readInt((short) 7));
        	int w = IM.screenWidth - offset - f.stringWidth(kind);
        	base = DialogScreen.formatLabel(1038, base, w, f) + kind;
        } else {
        	base = DialogScreen.formatLabel(1038, base, 
        			IM.screenWidth - offset, f); 
        }
    	return base;
    }
}
