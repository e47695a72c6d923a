/*
 * Turns strings containing ${...} placeholders into templates and keeps their output current.
 * compile splits the text into literal and expression parts, and resolves each expression's first
 * dotted segment against a map of ValueTree roots. Text without placeholders becomes a
 * LiteralTemplate with fixed output. An ExpressionTemplate appends its parts in order, collects
 * errors, and listens on every root. A root change re-evaluates it and notifies the change
 * listener only when the output or the skip flag differs. evaluateTemplate compiles, evaluates
 * once so a last result exists, and then attaches the listener.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class TemplateEngine {
	
	/**
	 * Shared instance returned by instance(); the engine holds no state of its own.
	 */
	static final TemplateEngine instance = new TemplateEngine();
	
	static interface ITemplatePart {
		void evaluate(StringBuilder out, Map<String, ValueTree> properties, List<EvalResult> results, List<String> errors);		
	}
	
	
	static class TemplateExpression implements ITemplatePart {
		public final String expression;
		public final String rootName;
		public final ValueTree root;
		public final String expressionSrc;
		public final String parseError;
		
		/**
		 * Splits at the first dot, so "user.name.first" gives root "user" and expression
		 * "name.first". "user." is an error, and ".x" keeps the whole text as the root name
		 * because the split needs p > 0. Parse errors are dropped when the root suppresses errors.
		 */
		public TemplateExpression(String expressionSrc, Map<String, ValueTree> properties) {
			super();
			
			String err = null;
			int p = expressionSrc.indexOf(".");
			if (p > 0) {
				this.rootName = expressionSrc.substring(0, p);
				if (p == expressionSrc.length() - 1) {
					expression = "";
					err = "unexpected '.' at the end of '" + expressionSrc;
				}
				else {
					expression = expressionSrc.substring(p + 1, expressionSrc.length());
				}
			}
			else {
				rootName = expressionSrc;
				expression = "";
			}
			
			root = properties.get(rootName);
			if (err == null && root == null)
				err = "no property '" + rootName + "' in '" + expressionSrc + "' ";
					
			this.expressionSrc = expressionSrc;
			this.parseError = root == null || !root.isSupressErrors() ? err : null;
		}
		
		/**
		 * A missing root adds nothing to the output. Evaluation errors are collected unless the
		 * root suppresses them, and the display value is appended even when there is an error.
		 */
		@Override
		public void evaluate(StringBuilder out, Map<String, ValueTree> properties,
				List<EvalResult> results, List<String> errors) {
			
			if (root != null) {
				EvalResult r = root.eval(expressionSrc, expression);
				results.add(r);
				if (r.error != null && !root.isSupressErrors())
					errors.add(r.error);
				out.append(r.displayValue);
			}
			
		}

		@Override
		public String toString() {
			return "TemplateExpression('" + expression  + "')";
		}
		
	}
	
	static class TemplateLiteral implements ITemplatePart {
		public final CharSequence content;
		
		public TemplateLiteral(CharSequence content) {
			super();
			this.content = content;
		}

		@Override
		public void evaluate(StringBuilder out, Map<String, ValueTree> scriptContext,
				List<EvalResult> evalResults, List<String> errors) {
			
			out.append(content);
			
		}
		
		@Override
		public String toString() {
			return "TemplateLiteral('" + content  + "')";
		}

	}
	
	public static class TemplateEvalResult {
		public final ITemplate template;
		public final List<String> errors;
		public final String output;
		public final boolean skipCreative;
		
		/**
		 * roots and results are accepted but not stored.
		 */
		public TemplateEvalResult(ITemplate template, List<ValueTree> roots,
				List<String> errors, List<EvalResult> results, String output, boolean skipCreative) {
			super();
			
			this.errors = errors;
			this.output = output;
			this.skipCreative = skipCreative;
			this.template = template;
		}

		/**
		 * Builds a result with no errors around a fresh LiteralTemplate holding the content.
		 */
		public TemplateEvalResult(String content) {
			super();
			List<String> warns = Collections.emptyList(); 
			template = new LiteralTemplate(content);
			this.errors = Collections.emptyList();
			List<EvalResult> results = Collections.emptyList();
			this.output = content;
			this.skipCreative = false;
		}

		/**
		 * Removes duplicates while keeping order. It puts an optional header line first, then
		 * errors, then warnings. Example: errors [a, a, b], warnings [w] and delim "--" give
		 * "--\na\nb\nw".
		 */
		public String buildErrorMessage(String delim) {
			Collection<String> warns = template.getParseWarnings();
			Collection<String> errs = errors;
			
			if (errs.isEmpty() && warns.isEmpty())
				return "";
			else {
				StringBuilder buf = new StringBuilder();
				if (!StringUtils.isBlank(delim)) {
					buf.append(delim).append("\n");
				}

				if (!errs.isEmpty())
					buf.append(StringUtils.join(new LinkedHashSet<String>(errs), "\n"));

				if (!errs.isEmpty() && !warns.isEmpty())
					buf.append("\n");

				if (!warns.isEmpty())
					buf.append(StringUtils.join(new LinkedHashSet<String>(warns), "\n"));

				return buf.toString();
			}
		}

		
		public boolean hasWarningsOrErrors() {
			return !template.getParseWarnings().isEmpty() || !errors.isEmpty();
		}

		public boolean isLiteral() {
			return template.isLiteral();
		}

		public String getOutput() {
			return output == null ? "" : output;
		}

	}

	/**
	 * The lookbehind skips "\${", and the lazy body stops at the first "}". Group 1 is the whole
	 * placeholder and group 2 its inner reference. The backslash of a skipped placeholder stays in
	 * the literal text.
	 */
	static final Pattern EXPR_PATTERN = Pattern.compile("(?<!\\\\)(\\$\\{([^}]*?)\\})");
	
	/**
	 * Cheap pre-check that only looks for "${". It is also true for escaped or unclosed
	 * placeholders, which compile then returns as literals.
	 */
	public boolean mayHaveExpression(CharSequence content) {
		int last = content.length() - 1;
		for (int i = 0; i <= last; i++) {
			char c = content.charAt(i);
			if (c == '$' && i < last && content.charAt(i + 1) == '{')
				return true;
		}

		return false;
	}
	
	public ITemplate compile(String stringTemplate, Map<String, ValueTree> properties) {
		if (!mayHaveExpression(stringTemplate))
			return new LiteralTemplate(stringTemplate);

		String content = stringTemplate;

		List<ITemplatePart> template = new ArrayList<ITemplatePart>(3);
		List<ValueTree> roots = new ArrayList<ValueTree>(1);
		int offs = 0;
		List<String> errors = new ArrayList<String>(0); 

		
		Matcher m = EXPR_PATTERN.matcher(content);

		// offs marks the end of the previous placeholder, and non-empty gaps become literals.
		// Example: "Hi ${user.name}!" gives literal "Hi ", expression user.name and literal "!".
		while (m.find()) {
			int st = m.start(1);  

			if (st > offs)
				template.add(new TemplateLiteral(content.subSequence(offs, st)));

			offs = m.end(1);

			String valRef = m.group(2);
			TemplateExpression texpr = new TemplateExpression(valRef, properties);
			template.add(texpr);
			String er = texpr.parseError;
			if (er != null) 
				errors.add(er);
			
			// Each resolved root is collected so the template can listen to it for changes.
			ValueTree root = texpr.root;
			if (root != null)
				roots.add(root);
		}
	
		if (template.size() > 0) {
			int len = content.length();	
			if (offs < len) 
				template.add(new TemplateLiteral(content.subSequence(offs, len)));
			// Parse errors travel into the template as its compile warnings.
			return new ExpressionTemplate(template, roots, properties, errors);
		}
		else return new LiteralTemplate(stringTemplate);
	}
	
	public static interface ITemplate {

		void setChangeListener(ITemplateListener listener);

		TemplateEvalResult evaluate(Map<String, ValueTree> properties);

	    List<String> getParseWarnings();

		boolean isLiteral();
	}

	public static class LiteralTemplate implements ITemplate {
		public final String content;

		LiteralTemplate(String content) {
			super();
			this.content = content;
		}

		@Override
		public TemplateEvalResult evaluate(Map<String, ValueTree> properties) {
			return new TemplateEvalResult(content);
		}

		@Override
		public List<String> getParseWarnings() {
			return Collections.emptyList();
		}

		@Override
		public boolean isLiteral() {
			return true;
		}

		@Override
		public void setChangeListener(ITemplateListener listener) {
		}
	}

	public static class ExpressionTemplate implements ITemplate {
		public final List<ValueTree> roots;
		public final List<ITemplatePart> templateParts;
		private final Map<String, ValueTree> properties;
		public final List<String> compileWarnings;
		
		/**
		 * Volatile because the change handler, run on root updates, reads it apart from the
		 * setter.
		 */
		volatile ITemplateListener changeListener;

		public ExpressionTemplate(List<ITemplatePart> templateParts,
				List<ValueTree> roots, 
				Map<String, ValueTree> properties,
				List<String> compileWarnings) {
			super();
			this.roots = Collections.unmodifiableList(roots);
			this.templateParts = Collections.unmodifiableList(templateParts);
			this.properties = properties;
			this.compileWarnings = compileWarnings;
			// Field initializers run before this body, so changeHandler already exists when it is
			// registered.
			for (ValueTree root : roots) {
				root.addListener(changeHandler);
			}
		}
	
		volatile TemplateEvalResult lastResult = null;
		
		/**
		 * Acts only once a listener is set and evaluate has run at least once. lstRes is captured
		 * first because evaluate overwrites lastResult.
		 */
		ValueTree.IValueListener changeHandler = new ValueTree.IValueListener() {
			@Override
			public void update(ValueTree source, Set<ValueNode> nodes) {
					if (changeListener != null && lastResult != null) {
						TemplateEvalResult lstRes = lastResult;
						TemplateEvalResult result = evaluate(properties);
	
						if (!StringUtils.equals(result.output, lstRes.output) || result.skipCreative != lstRes.skipCreative) {
							changeListener.update(ExpressionTemplate.this, result);
							lastResult = result;
						}
					}
			}
		};		
		

		public void setChangeListener(ITemplateListener changeListener) {
			this.changeListener = changeListener;
		}

		/**
		 * Expression parts resolve through roots captured at compile time; the map argument is
		 * only passed on.
		 */
		public TemplateEvalResult evaluate(Map<String, ValueTree> scriptContext) {

			StringBuilder sb = new StringBuilder();
			List<EvalResult> evalResults = new ArrayList<EvalResult>();
			List<String> errors = new ArrayList<String>();

			// Stays true only when a part throws SkipCreativeException. The output then holds the
			// parts appended so far, and other exceptions propagate.
			boolean skip = true; 
			try {
				for (ITemplatePart pt: templateParts) {
					pt.evaluate(sb, scriptContext, evalResults, errors);
				}
				skip = false;
			} catch (SkipCreativeException checked) {}

			lastResult = new TemplateEvalResult(this, roots, errors, evalResults, sb.toString(), skip);
			return lastResult;
		}

		@Override
		public List<String> getParseWarnings() {
			return compileWarnings;
		}

		@Override
		public boolean isLiteral() {
			return false;
		}

	}

	public static interface ITemplateListener extends IListener<ExpressionTemplate, TemplateEvalResult> {

	}
	
	/**
	 * Validate throws IllegalArgumentException when a listener comes without a list. The list is
	 * cleared and receives only a non-literal template, so the caller can hold it for change
	 * notifications. Evaluating before attaching the listener makes sure lastResult exists when
	 * changes arrive.
	 */
	public static TemplateEvalResult evaluateTemplate(String exprString,
			Map<String, ValueTree> properties, ITemplateListener changeListener,
			List<ITemplate> resultTemplates) {
		
		Validate.isTrue((changeListener == null) || (resultTemplates != null), "resultTemplates must be set if changeListener is set");
		if (resultTemplates != null)
			resultTemplates.clear();
		
		ITemplate template = TemplateEngine.instance().compile(exprString, properties);
		
		TemplateEvalResult result = template.evaluate(properties);
		if (!template.isLiteral()) {
			if (changeListener != null)
				template.setChangeListener(changeListener);
			if (resultTemplates != null)
				resultTemplates.add(template);
		}
		
		return result;
	}


	public static TemplateEngine instance() {
		return instance;
	}

}
