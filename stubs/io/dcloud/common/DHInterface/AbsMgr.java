// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
	public abstract Object processEvent(IMgr.MgrType type, int event, Object args);
}
