/*
 * Status filter values; fromCode maps integer codes 0 to 3 onto them.
 */
package com.talnodex.exreport.view.workexecute;

public enum WorkExecuteStatus {
	// 全部 1 已执行 2未执行3请假
	ALL, EXECUTED, IDLE, LEAVE;

	public static WorkExecuteStatus fromCode(int code) {
		switch (code) {
		case 0:
			return ALL;
		case 1:
			return EXECUTED;
		case 2:
			return IDLE;
		case 3:
			return LEAVE;
		// Unknown codes fall back to IDLE.
		default:
			return IDLE;
		}
	}
}
