package com.other;

// Any object that can be called as a hook for a request
public interface IHookable
{
    /**
     * The meaning of the result is up to the caller that runs the hook.
     */
    public abstract boolean callHook(Request req);
}
