// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
	enum SysEventType {
		onActivityResult, onStop
	}

	boolean onExecute(SysEventType pEventType, Object pArgs);
}
