/*
 * Runs a native procedure on a named Java thread: the constructor keeps a procedure handle and a
 * data value, and run passes both to nativeThreadProc between start and end log lines.
 */
package com.mz.jix;

import java.security.InvalidParameterException;

public class NativeThread
    extends Thread
{
    private long _threadProc;
    private long _data;


    public NativeThread(String name, long threadProc, long data) {
        super(name);
        // A zero procedure handle is refused here, so run never hands a zero handle to native
        // code.
        if (threadProc == 0L)
        {
            throw new InvalidParameterException("Handle cannot be null.");
        }
        this._threadProc = threadProc;
        this._data = data;
    }

    @Override
    public void run() {
        Core.logr("lifetime - main: " + getName() + " started.");
        
        // An exception from the native call is logged and run returns normally, so the end line is
        // still written.
        try {
            nativeThreadProc(this._threadProc, this._data);
        } catch (Exception e) {
            Core.loge(e.toString());
        }
        
        Core.logr("lifetime - main: " + getName() + " ended.");
    }
    
    
    private static native void nativeThreadProc(long threadProc, long data);
}
