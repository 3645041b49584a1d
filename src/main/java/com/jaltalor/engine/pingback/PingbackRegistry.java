/*
 * Declares clearing a pingback registry and setting, reading or removing its listener.
 */
package com.jaltalor.engine.pingback;

public interface PingbackRegistry
{
    public void clear();

	public void setListener(PingbackListener l);

	public PingbackListener getListener();

	public void removeListener(PingbackListener l);
}
