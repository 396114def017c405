package com.other;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * HookupManager.java
 *
 * Provides methods to register and call hookups, which are static
 * methods taking a Request and an Object parameter, looked up by name.
 */

public class HookupManager
{
    private static HookupManager mInstance = null;
    private Hashtable mLookup = new Hashtable();

    private HookupManager()
    {

    }

    public static HookupManager getInstance()
    {
        if (mInstance == null)
            mInstance = new HookupManager();

        return mInstance;
    }

    public void addHookup(String lookup, Method m)
    {
        mLookup.put(lookup, m);
    }

    // Add a hookup by doing a lookup on the method
    public void addHookup(String lookup, Class cls, String methodName)
    {
        Class[] args = new Class[2];

        args[0] = Request.class;
        args[1] = Object.class;

        try
        {
            addHookup(lookup, cls.getMethod(methodName, args));
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    // Calls the registered hookup, if any; LongRunningError is passed on
    public Object callHookup(String lookup, Request request, Object parameter)
    {
        // A name with no registered method returns null without invoking anything.
        Method hookup = (Method)mLookup.get(lookup);

        if (hookup != null)
        {
            try
            {
                Object[] parameters = new Object[2];
                Object ret;

                parameters[0] = request;
                parameters[1] = parameter;

                // The receiver is null because hookups are looked up as static methods with
                // (Request, Object) parameters.
                ret = hookup.invoke(null, parameters);

                return ret;
            }
            catch (InvocationTargetException ex)
            {
                // Only an exact LongRunningError is rethrown to the caller; every other failure is
                // logged and yields null.
                if (ex.getTargetException().getClass().equals(LongRunningError.class))
                    throw (LongRunningError)ex.getTargetException();
                else
                    ExceptionHandler.handleException(ex);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        return null;
    }
}
