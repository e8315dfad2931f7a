/*
 * Turns "snc:" command text into key/value pairs inside a message posted through MessageHandler.
 * Each "update" command is forwarded to the window manager: event 13 for "all", 12 for "current",
 * or 14 carrying the value. Commands with any other key are ignored.
 */
package io.dcloud.common.a;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;

class SncProcessor {

	AbsMgr mgr = null;

	SncProcessor(AbsMgr mgr) {
		this.mgr = mgr;
	}


	/**
	 * Whitespace ends a token only when an even number of tokens has been collected, that is,
	 * while a key is being read. Line breaks and the last character always end a token, so a value
	 * runs to the end of its line. For example, "update all\nupdate page one" gives four tokens
	 * and two commands, the second with the value "page one".
	 */
	private ArrayList<Command> parse(String paramsStr) {
			
		ArrayList<Command> commandList = new ArrayList<Command>(1);
		
		// 去除前缀
		// 后续解析也可以不带前缀
		String prefix = "snc:";
		if (paramsStr.startsWith(prefix)) {
			paramsStr = paramsStr.substring(prefix.length());
		}
		
		// 解析
		paramsStr = paramsStr.trim();
		int len = paramsStr.length();
		int indexBegin = 0;
		ArrayList<String> argList = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			char ch = paramsStr.charAt(i);
			if (i+1 == len || isSpace(ch) && argList.size() % 2 == 0 || isLineBreak(ch)) {
				String arg = paramsStr.substring(indexBegin, i+1).trim();
				// An empty token leaves indexBegin in place, so the skipped separators fall into
				// the next token and trim removes them.
				if (!"".equals(arg)) {
					argList.add(arg);
					indexBegin = i+1;
				}
			}
		}
		
		// 封装命令
		for (int i = 0, size = argList.size(); i+1 < size; i+=2) {
			Command cmd = new Command();
			cmd.key = argList.get(i);
			cmd.value = argList.get(i+1);
			commandList.add(cmd);
		}
		
		return commandList;
	}

	
	void processUpdate(final String message) {
		
		MessageHandler.sendMessage(new MessageHandler.IMessages() {
			@Override
			public void execute(Object paramsMessage) {
				
				ArrayList<Command> commandList = parse(message);
				Iterator<Command> it = commandList.iterator();
				while (it.hasNext()) {
					Command cmd = it.next();
					// Keys and values are compared exactly, so "Update" or "ALL" do not match.
					if ("update".equals(cmd.key)) {
						String value = cmd.value;
						if ("all".equals(value)) {
							mgr.processEvent(IMgr.MgrType.WindowMgr,
									 13,
									 null);
						} else if ("current".equals(value)) {
							mgr.processEvent(IMgr.MgrType.WindowMgr,
									 12,
									 null);
						} else {
							mgr.processEvent(IMgr.MgrType.WindowMgr,
									 14,
									 value);
						}
					}
				}
				
			}
		}, null);
		
	}

	boolean isLineBreak(char ch) {
		return ch == '\r' || ch == '\n';
	}
	
	/**
	 * Line breaks are not in this set; isLineBreak handles them separately so they split tokens
	 * whatever the token count.
	 */
	boolean isSpace(char ch) {
		return (ch == '\t'
				|| ch == 0xb
				|| ch == '\f'
				|| ch == ' '
				|| ch == 0xa0
				|| ch == 0x3000);
	}
	
	
	class Command {
		String key;
		String value;
	}
	
	
}
