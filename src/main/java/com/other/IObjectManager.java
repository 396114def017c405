/*
 * Collects objects and returns or clears them by an int object type.
 */
package com.other;

import java.util.Vector;

public interface IObjectManager
{
    public abstract void addObject(Object obj);

    public abstract Vector getObjects(int objType);

    public abstract void reset(int objType);
}
