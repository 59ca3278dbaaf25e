/*
 * Combines event listeners into a tree of immutable two-child nodes, so that a single
 * WMEventListener reference can stand for any number of listeners. add puts a new node above the
 * existing chain, and remove rebuilds only the nodes on the path to the removed listener. Each
 * dispatch method calls first and then second, so a depth-first walk delivers events in the order
 * the listeners were added. getListeners counts the matching leaves and then fills a typed array
 * in that same order, and save writes each serializable leaf after a key string.
 */
package com.weltarix.guiviewer.wm;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.EventListener;

public class WMEventMulticaster implements WMEventListener {
	protected final EventListener first; 
	protected final EventListener second; 

	protected WMEventMulticaster(EventListener first, EventListener second) {
        this.first = first; 
        this.second = second; 
    }
	
	@Override
	public void requestEventSentOut(WMEvent evt) {
		((WMEventListener)first).requestEventSentOut(evt); 
		((WMEventListener)second).requestEventSentOut(evt); 
	}

	@Override
	public void reportEventReceived(WMEvent evt) {
		((WMEventListener)first).reportEventReceived(evt); 
		((WMEventListener)second).reportEventReceived(evt); 
	}

	@Override
	public void exitEventRaised(WMEvent evt) {
		((WMEventListener)first).exitEventRaised(evt); 
		((WMEventListener)second).exitEventRaised(evt); 
	}

	/**
	 * Matches by identity. A direct child match drops only that child and returns its sibling;
	 * otherwise both subtrees are searched. Example: removing B from (A,(B,C)) leaves A unchanged,
	 * turns (B,C) into C, and returns a new node (A,C).
	 */
	protected EventListener remove(EventListener oldl) {
        if (oldl == first)  return second;
        if (oldl == second) return first;
        EventListener firstRemaining = removeInternal(first, oldl);
        EventListener secondRemaining = removeInternal(second, oldl);
        // Both subtrees came back as the same objects, so nothing matched and this node is kept as
        // it is.
        if (firstRemaining == first && secondRemaining == second) {
            return this;	// it's not here
        }
        return addInternal(firstRemaining, secondRemaining);
    }
	
	/**
     * Adds event listener `l' with new listener `newl',
     * and returns the resulting multicast listener.
     * @param l event listener
     * @param newl event listener
     */
    //@see remove()
    public static WMEventListener add(WMEventListener l, WMEventListener newl) {
        return (WMEventListener) addInternal(l, newl);
    }

    public static WMEventListener remove(WMEventListener l, WMEventListener oldl) {
        return (WMEventListener) removeInternal(l, oldl);
    }

    /**
     * A null side returns the other listener bare, so a node is only created once there are two
     * listeners. For example, add(null, x) is just x.
     */
    protected static EventListener addInternal(EventListener l, EventListener newl) {
        if (l == null)  return newl;
        if (newl == null)  return l;
        return new WMEventMulticaster(l, newl);
    }

    /**
     * Returns null when l itself is being removed, so a parent node collapses to its remaining
     * child.
     */
    protected static EventListener removeInternal(EventListener l, EventListener oldl) {
        if (l == oldl || l == null) {
            return null;
        } else if (l instanceof WMEventMulticaster) {
            return ((WMEventMulticaster)l).remove(oldl);
        } else {
            return l;		// it's not here
        }
    }

    /**
     * Writes a (key, listener) pair for each serializable leaf in depth-first order and silently
     * skips leaves that are not serializable.
     */
    protected void saveInternal(ObjectOutputStream s, String k) throws IOException {
		if (first instanceof WMEventMulticaster)
			((WMEventMulticaster)first).saveInternal(s, k);
		else if (first instanceof Serializable) {
		    s.writeObject(k);
	    	s.writeObject(first);
		}
		if (second instanceof WMEventMulticaster)
			((WMEventMulticaster)second).saveInternal(s, k);
		else if (second instanceof Serializable) {
	    	s.writeObject(k);
	    	s.writeObject(second);
		}
    }
    
    protected static void save(ObjectOutputStream s, String k, EventListener l) throws IOException {
        if (l == null) {
            return;
        } else if (l instanceof WMEventMulticaster) {
            ((WMEventMulticaster) l).saveInternal(s, k);
        } else if (l instanceof Serializable) {
            s.writeObject(k);
            s.writeObject(l);
        }
    }
    
	private static int getListenerCount(EventListener l, Class<?> listenerType) {
        if (l instanceof WMEventMulticaster)
        {
            WMEventMulticaster mc = (WMEventMulticaster)l;
            return getListenerCount(mc.first, listenerType) + getListenerCount(mc.second, listenerType);
        }
        else
            return listenerType.isInstance(l) ? 1 : 0;
    }
    
    //@return the resulting insertion index
    private static int populateListenerArray(EventListener[] array, EventListener l, int index) {
        // Uses the array's runtime component type as the filter and visits leaves in the same
        // order as getListenerCount, so the count and the filled slots match.
        if (l instanceof WMEventMulticaster)
        {
            WMEventMulticaster mc = (WMEventMulticaster)l;
            int lhs = populateListenerArray(array, mc.first, index);
            return populateListenerArray(array, mc.second, lhs);
        }
        else if (array.getClass().getComponentType().isInstance(l))
        {
            array[index] = l;
            return index + 1;
        }
        else
            return index;
    }

    @SuppressWarnings("unchecked")
	public static <T extends EventListener> T[] getListeners(EventListener l, Class<T> listenerType) {
        // The array is sized by the count first, so the fill never overruns. A tree (A,(B,C)) of
        // matching leaves gives length 3, filled at 0, 1 and 2; a null l gives an empty array.
        T[] result = (T[])Array.newInstance(listenerType, getListenerCount(l, listenerType));
        populateListenerArray(result, l, 0);
        return result;
    }
}
