/*
 * Outcome of evaluating one expression: value, error text, and the displayValue text that
 * templates append.
 */
package com.evbetia.player.model.script;

public class EvalResult {
	public Object value;
	public final String error;
	public final String displayValue;
	
	
	/**
	 * Leaves value null and displayValue empty; expression, root and fail are not kept.
	 */
	protected EvalResult(String expression, ValueNode root, boolean fail, String error) {
		super();
		this.error = error;
		this.displayValue = "";
	}

	public EvalResult(String expression, ValueNode root, Object value, String displayValue, boolean fail, String error) {
		super();
		this.value = value;
		this.displayValue = displayValue;
		this.error = error;
	}
	
}
