package cn.egame.terminal.paysdk;

import java.util.Map;

/**
 * Stand-in for the CTCC pay SDK's listener. Its callers use two shapes, one per form of
 * EgamePay.pay: each overrides the three it hears, the others do nothing.
 */
public interface EgamePayListener {
	default void paySuccess(Map<String, String> params) {
	}

	default void payFailed(Map<String, String> params, int errorCode) {
	}

	default void payCancel(Map<String, String> params) {
	}

	default void paySuccess(String alias) {
	}

	default void payFailed(String alias, int errorCode) {
	}

	default void payCancel(String alias) {
	}
}
