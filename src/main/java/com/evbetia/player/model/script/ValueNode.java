/*
 * Keeps script data as a tree in which each node has a value and an optional, insertion-ordered
 * map of named children. setJson and addJson load Gson elements into the tree recursively.
 * setValue, and changes to the children, raise a dirty flag that commitChanges clears while
 * reporting and collecting changed nodes. eval walks a dotted path through the children, and a
 * final segment written as a call is looked up in ValueFormatters.DEFAULT, with its arguments
 * parsed by getArgValue. A node that gains children while its value is null takes the children map
 * itself as its value, which getDisplayValue renders as "[]".
 */
package com.evbetia.player.model.script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Objects;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structural node of value tree
 */
public class ValueNode {
	/**
	 * format gets the node and the parsed arguments, which are null for empty parentheses;
	 * isAllowOnCompositeValue only decides whether evalMember attaches a warning when the node has
	 * children.
	 */
	public interface ValueFormatter {
		String format(ValueNode propNode, Object[] args) throws Exception;
		boolean isAllowOnCompositeValue();
	}
	public static abstract class AbstractValueFormatter implements ValueFormatter {
		/**
		 * Mustn't be allowed on composite values by default
		 */
		@Override
		public boolean isAllowOnCompositeValue() {
			return false;
		}
	}
	
	/**
	 * Fields are volatile and read into locals before use, so a check and the use that follows see
	 * the same reference; isDirty starts true, so a new node reports as changed on its first
	 * commit.
	 */
	volatile Object value;
	volatile Map<String, ValueNode> children;
	volatile boolean isDirty = true;
	
	public ValueNode() {
		super();
	}
	
	public ValueNode(Object value) {
		super();
		this.value = value;
	}
	
	@Override
	public String toString() {
		// Nodes with children render as a bracketed key/value list, nesting recursively; leaves
		// use getDisplayValue.
		if (hasChildren()) {
			StringBuilder sb = new StringBuilder("[");
			for (String key : children.keySet()) {
				ValueNode node = children.get(key);
				sb.append(" key - '").append(key).append("'")
					.append(" value - '");
				if (node != null) {
					sb.append(node.toString())
					.append("', ");
				} else {
					sb.append("-null-");
				}
			}
			return sb.append("]").toString();
		}
		else {
			return getDisplayValue();
		}
		
	}
	
	/**
	 * When the value is the children map itself, this returns "[]" instead of printing the whole
	 * map; a null value gives "".
	 */
	public String getDisplayValue() {
		Object val = getValue();
		Map<String, ValueNode> children = this.children;
		if (val == children && children != null) {
			return "[]";
		}
		return val != null ? val.toString() : "";
	}
	
	/**
	 * Unlike getDisplayValue, a null value stays null here.
	 */
	public String getStringValue() {
		Object val = getValue();
		return val != null ? val.toString() : null;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The dirty flag is raised only when the new value differs under Objects.equal, so reloading
	 * identical data leaves nodes clean; returns this for chaining.
	 */
	public ValueNode setValue(Object value) {
		if (!Objects.equal(value, this.value)) {
			this.value = value;
			isDirty = true;
		}
		return this;
	}

	public boolean hasChildren() {
		Map<String, ValueNode> children = this.children;
		return children != null && !children.isEmpty();
	}

	public ValueNode getChild(String name) {
		Map<String, ValueNode> children = this.children;
		return children != null ? children.get(name) : null;
	}
	
	
	public Map<String, ValueNode> getChildren() {
		return children;
	}
	
	public boolean hasChild(String name) {
		Map<String, ValueNode> children = this.children;
		return children != null && children.containsKey(name);
	}
	
	protected Map<String, ValueNode> createChildrenMap() {
		return new LinkedHashMap<String, ValueNode>();
	}
	
	/**
	 * Creates the map lazily under the monitor; only a null value is replaced by the map, so a
	 * leaf that gains children keeps its own value.
	 */
	protected synchronized Map<String, ValueNode> createChildren() {
		if (children == null) {
			children = createChildrenMap();
			if (value == null) {
				setValue(children);
			}
			isDirty = true;
		}
		return children;
	}
	
	/**
	 * The value is left alone, so if it referred to the old map it still does; setJson therefore
	 * sets the new value before removing children.
	 */
	public synchronized void removeChildren() {
		if (children != null) {
			children = null;
			isDirty = true;
		}
	}	
	
	/**
	 * Replaces any child already under that name; only this node is marked dirty, not the new
	 * child.
	 */
	public void setChild(String localPath, ValueNode value) {
		createChildren().put(localPath, value);
		isDirty = true;
	}
	
	/**
	 * Returns an existing child unchanged, so repeated loads reuse nodes and unchanged leaves stay
	 * clean.
	 */
	public ValueNode createChild(String name) {
		ValueNode node = getChild(name);
		if (node == null) {
			setChild(name, node = new ValueNode());
		}
		return node;
	}
	
	/**
	 * Returns the previous flag so callers can test and reset it in one step.
	 */
	public boolean setDirty(boolean isDirty) {
		boolean wasDirty = this.isDirty;
		this.isDirty = isDirty;
		return wasDirty;
	}
	
	/**
	 * @param dirtyNodes collects the changed nodes, if not null
	 * @return true if this subtree contains changes. Returned value corresponds to dirty flag.
	 */
	protected boolean commitChanges(Set<ValueNode> dirtyNodes) {
		// Every child is visited with no short-circuit, so all dirty flags in the subtree get
		// cleared. For example, if only a grandchild changed, only the grandchild is added to
		// dirtyNodes, yet every ancestor returns true.
		boolean selfChanged = isDirty;
		if (dirtyNodes != null && selfChanged) {
			dirtyNodes.add(this);
		}
		Map<String, ValueNode> children = this.children;
		if (children != null) {
			for (ValueNode child : children.values()) {
				if (child.commitChanges(dirtyNodes)) {
					selfChanged = true;
				}
			}
		}
		isDirty = false;
		return selfChanged;
	}
	
	/**
	 * A missing key still creates the child and sets its value to null; any children it already
	 * had are kept.
	 */
	public void setJson(JsonObject jo, String name) {
		ValueNode vn = createChild(name);
		if (jo.has(name)) {
			vn.setJson(jo.get(name));
		}
		else {
			vn.setValue(null);
		}
	}
	
	/**
	 * Replace semantics: primitives and JSON null drop the children, arrays become children named
	 * "0", "1" and so on, and retainAll removes children absent from the element, marking the node
	 * dirty if any go. For example, a 3-element array loaded over a 5-element one drops "3" and
	 * "4". An empty array or object still creates an empty map, which becomes the value.
	 */
	public ValueNode setJson(JsonElement el) {
		if (el.isJsonPrimitive()) {
			JsonPrimitive prim = (JsonPrimitive) el;
			if (prim.isString()) {
				setValue(prim.getAsString());
			}
			else if (prim.isNumber()) {
				setValue(prim.getAsNumber());
			}
			else if (prim.isBoolean()) {
				setValue(prim.getAsBoolean());
			}
			else {
				setValue(prim.getAsString());
			}
			removeChildren();
		}
		else if (el.isJsonNull()) {
			setValue(null);
			removeChildren();
		}
		else if (el.isJsonArray()) {
			JsonArray ja = el.getAsJsonArray();
			List<String> childNames = new ArrayList<String>();
			for (int i = 0; i < ja.size(); i++) {
				String name = Integer.toString(i);
				setJsonChild(name, ja.get(i));
				childNames.add(name);
			}
			isDirty |= createChildren().keySet().retainAll(childNames);
			setValue(children);
		}
		else if (el.isJsonObject()) {
			List<String> childNames = new ArrayList<String>();
			for (Map.Entry<String, JsonElement> ch : el.getAsJsonObject().entrySet()) {
				String name = ch.getKey();
				setJsonChild(name, ch.getValue());
				childNames.add(name);
			}
			isDirty |= createChildren().keySet().retainAll(childNames);
			setValue(children);
		}
		else {
			AppContext.logger().error(this, "unrecognized json type " + el);
		}
		return this;
	}

	/**
	 * Merge semantics: existing children not named in the element are kept, and only a non-empty
	 * element marks the node dirty. Nested elements still go through setJson, so the merge applies
	 * only at this level. For an empty element on a node without children, the value becomes null.
	 */
	public ValueNode addJson(JsonElement el) {
		if (el.isJsonPrimitive()) {
			JsonPrimitive prim = (JsonPrimitive) el;
			if (prim.isString()) {
				setValue(prim.getAsString());
			}
			else if (prim.isNumber()) {
				setValue(prim.getAsNumber());
			}
			else if (prim.isBoolean()) {
				setValue(prim.getAsBoolean());
			}
			else {
				setValue(prim.getAsString());
			}
			removeChildren();
		}
		else if (el.isJsonNull()) {
			setValue(null);
			removeChildren();
		}
		else if (el.isJsonArray()) {
			JsonArray ja = el.getAsJsonArray();
			List<String> childNames = new ArrayList<String>();
			for (int i = 0; i < ja.size(); i++) {
				String name = Integer.toString(i);
				setJsonChild(name, ja.get(i));
				childNames.add(name);
			}
			isDirty |= !childNames.isEmpty();
			setValue(children);
		}
		else if (el.isJsonObject()) {
			List<String> childNames = new ArrayList<String>();
			for (Map.Entry<String, JsonElement> ch : el.getAsJsonObject().entrySet()) {
				String name = ch.getKey();
				setJsonChild(name, ch.getValue());
				childNames.add(name);
			}
			isDirty |= !childNames.isEmpty();
			setValue(children);
		}
		else {
			AppContext.logger().error(this, "unrecognized json type " + el);
		}
		return this;
	}
	
	private void setJsonChild(String name, JsonElement el) {
		ValueNode child = createChild(name);
		child.setJson(el);
	}
	
	/**
	 * Allows to use ValueTree as a function that may return its sub-nodes by 
	 * path, nested for sub-nodes, or custom formatted value by any supported formatter.
	 * @param source the source text the expression comes from, used in error messages
	 * @param expression a path in the ValueTree as {#node1.node2} for example, optionally ending with a function like {#node1.node2.function(arg1, 'stringarg', "stringarg2", 1, -1.0, true, false)}   
	 * An unknown function gives "[function name] is not defined" as error.
	 * For qualified functions arguments can be values eval'd by {@link ValueNode#getArgValue(String, String)} or simple strings with ['] or ["] 
	 * @return evaluation result, holding the error message if evaluation failed.
	 */
	public EvalResult eval(String source, String expression) {
		// Splitting on every period also cuts function arguments, so "a.f(1.5)" becomes ["a",
		// "f(1", "5)"]; the protected eval rebuilds the call from the raw text. The limit keeps at
		// most 100 segments, with any further periods staying in the last one.
		String path = expression != null ? expression.trim() : ""; 
		if (path.length() > 0) {
			String[] names = path.split("\\.", 100);
			for (int i = 0; i < names.length; i++) {
				names[i] = names[i].trim();
			}
			return eval(source, path, names ,0, 0);
		}
		return new EvalResult(path, this, getValue(), getDisplayValue(), true, null);
	}

	/**
	 * pathOffset tracks where the current segment starts in expression. If a segment is neither a
	 * child nor the last segment, the rest of the text from pathOffset is taken as one call. In
	 * the example above, at node a this gives "f(1.5)".
	 */
	protected EvalResult eval(String source, String expression, String[] path, int nodeIndex, int pathOffset) {
		if (nodeIndex >= path.length) {
			return new EvalResult(expression, this, getValue(), getDisplayValue(), true, null);
		}
		String name = path[nodeIndex];
		ValueNode child = getChild(name);
		if (child != null) {
			// pathOffset advances past the next period, pointing at the
			// next segment in expression.
			return child.eval(source, expression, path, nodeIndex + 1, expression.indexOf('.', pathOffset) + 1);
		}
		if (nodeIndex != path.length - 1) {
			name = expression.substring(pathOffset).trim();
			if (name.charAt(name.length() - 1) != ')') {
				return getBracketError(source, expression, name, name.indexOf('('), name.indexOf(')'));
			}
		}
		// returns an error result if eval'd child is unknown
		return evalValue(source, expression, name, pathOffset);
	}

	/**
	 * A call needs a name before the first '(' and a ')' as its last character. Arguments are
	 * split on every comma, including commas inside quotes, and "f()" passes null arguments.
	 */
	private EvalResult evalValue(String source, String expression, String name, int pathOffset) {
		// in case of unknown value, panic/error are provided that point at function definition
		int bracketOffsetStart = name.indexOf('(');
		int bracketOffsetEnd = !name.isEmpty() && name.charAt(name.length() - 1) == ')' ? name.length() - 1: -1;
		if (bracketOffsetStart > 0 && bracketOffsetEnd > bracketOffsetStart) {
			String func = name.substring(0, bracketOffsetStart);
			String[] args = bracketOffsetEnd - bracketOffsetStart == 1 ? null : name.substring(bracketOffsetStart + 1, bracketOffsetEnd).split(",");
			return evalMember(source, expression, name, func, args);
		}
		return getBracketError(source, expression, name, bracketOffsetStart, bracketOffsetEnd);
	}
	
	/**
	 * An argument that fails to parse ends evaluation with its exception message.
	 * SkipCreativeException is rethrown so it escapes eval entirely, while other formatter
	 * exceptions become a failed result with an empty display value.
	 */
	protected EvalResult evalMember(String source, String expression, String expr, String function, String[] argStrings) {
		ValueFormatter f = ValueFormatters.DEFAULT.get(function); 
		if (f != null) {
			Object[] args = null;
			if (argStrings != null) {
				args = new Object[argStrings.length];
				for (int i = 0; i < args.length; i++) {
					try {
						args[i] = getArgValue(expr, argStrings[i]);
					}
					catch (Exception e) {
						return new EvalResult(expression, this, false, e.getMessage());
					}
				}
			}
			try {
				String result = f.format(this, args);
				String warning = null;
				if (hasChildren() && !f.isAllowOnCompositeValue()) {
					warning = "WARNING evaluating '" + expr + "' on composite value in '" + source + "'";
				}
				return new EvalResult(expression, this, getValue(), result, true, warning);
			}
			catch (SkipCreativeException skip) {
				throw skip;
			}
			catch (Exception e) {
				return new EvalResult(expression, null,  null, "", false, function + " error: " + e.getMessage() + ", in " + source);
			}
		}
		return new EvalResult(expression, null, null, "", false, "'" + function + "' is not defined in '" + source + "'");
	}

	/**
	 * Picks the message from the bracket positions: "text))" has ')' but no '(' and so reports a
	 * missing '('; "foo" has neither and reports as not defined; "f(1" reports a misplaced or
	 * missing ')'.
	 */
	static EvalResult getBracketError(String source, String expression, String name, int bracketOffsetStart, int bracketOffsetEnd) {
		String error;
		if (bracketOffsetStart < 0) {
			// no opening bracket, like #source.text))
			if (bracketOffsetEnd < 0) {
				error = name.indexOf(')') >= 0 ? "missing '(' for '" + name + "' in " + source : "'" + name + "' is not defined in " + source; 
			}
			else  {
				error = "missing '(' for '" + name + "' in " + source;
			}
		}
		else {
			error = "misplaced or missing ')' for '" + name + "' in " + source;
		}
		return new EvalResult(expression, null, false, error);
	}

	/**
	 * @param argExpr a string expression that defines the argument method value
	 * @return evaluated argument value
	 * @throws Exception if argExpr does not evaluate to a value
	 */
	static Object getArgValue(String source, String argExpr) throws Exception {
		// Matching quotes yield the inner text, and a lone quote character yields "". Other text
		// is parsed leniently by Gson inside an object wrapper: numbers and booleans are returned,
		// "null" gives null, and anything else, such as a bare word that parses as a string,
		// throws. An empty argument gives null.
		argExpr = argExpr.trim();
		if (!argExpr.isEmpty()) {
			char openQuote = argExpr.charAt(0);
			int lastPos = argExpr.length() - 1;
			char closeQuote = argExpr.charAt(lastPos);
			if (openQuote == '"' && closeQuote == '"' || 
				openQuote == '\'' && closeQuote == '\'') {
				return lastPos > 1 ? argExpr.substring(1, lastPos) : "";
			}
			
			try {
				// quick & dirty way to validate value
				JsonElement val = new JsonParser().parse(new StringReader("{val: " + argExpr + "}")).getAsJsonObject().get("val");
				if (val.isJsonPrimitive()) {
					JsonPrimitive prim = (JsonPrimitive) val;
					if (prim.isNumber()) {
						return prim.getAsNumber();
					}
					if (prim.isBoolean()) {
						return prim.getAsBoolean();
					}
				}
				else if (val.isJsonNull()) {
					return null;
				}
			}
			catch (Exception e) {
			}
			throw new Exception("argument does not evaluate to value");
		}
		return null;
	}
	
}
