// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

public interface IApp {
	void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

	void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

	String checkPrivateDirAndCopy2Temp(String path);

	String convert2AbsFullPath(String fullUrl, String path);
}
