/*
 * Evaluates a condition string over the register tree and reduces it to TRUE, FALSE or INVALID.
 * The constructor lexes and parses the text with ANTLR and then walks the tree with this object as
 * the listener, so all evaluation happens before getResult is called. Exit callbacks push literal
 * and bit field values onto an operand stack, and each operator pops its two operands and pushes
 * the result. A bit field reference may re-read a stale register from the target, and if its
 * peripheral has its own condition, a nested Expression evaluates that condition first and shares
 * the root's stack of peripheral names to detect cycles. Any failure sets an abort flag, and the
 * result is then INVALID.
 */
package com.st.stm32cube.ide.mcu.sfrview.expression;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.sfrview.expression.antlr.DisableConditionLexer;
import com.st.stm32cube.ide.mcu.sfrview.expression.antlr.DisableConditionListener;
import com.st.stm32cube.ide.mcu.sfrview.expression.antlr.DisableConditionParser;
import com.st.stm32cube.ide.mcu.sfrview.model.ITargetDataProvider;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;
import com.st.stm32cube.ide.mcu.sfrview.ui.SfrViewHelper;

import java.util.Stack;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * The walker calls an exit method only after all children of that node have been exited, so this
 * listener works like a postfix evaluator: by the time an operator's exit runs, both operand
 * values are already on the stack.
 */
public class Expression implements DisableConditionListener {

	/**
	 * INVALID covers syntax errors, unknown names, write-only registers, failed reads and blocked
	 * or cyclic nested conditions; otherwise any nonzero final value maps to TRUE.
	 */
	public enum ResType {
		INVALID, TRUE, FALSE
	};

	/**
	 * Operand stack for the post-order walk; after a complete walk it should hold exactly the
	 * value of the whole expression.
	 */
	private final Stack<Long> fStack = new Stack<>();
	/**
	 * Comparison and logical operators push only these two values, while bitwise operators and
	 * shifts can push any long.
	 */
	private static final long dcFALSE = 0;
	private static final long dcTRUE = 0x1;
	/**
	 * Caches the value popped by getResult, so a second call finds an empty stack and returns the
	 * same answer; the FALSE default is what an empty stack yields.
	 */
	private Long fResult = dcFALSE;

	private final ITargetDataProvider fTargetDataProvider;

	private boolean fAbortEvaluation = true;

	/**
	 * Created lazily and only on the top-level expression; nested expressions reach it through
	 * fParent.
	 */
	private Stack<String> fConditionalPeripheralStack = null;

	/**
	 * Null for an expression built through the public constructor; set to the enclosing expression
	 * for nested condition evaluation.
	 */
	private final Expression fParent;

	private final SfrTreeNode fRootNode;

	public Expression(ITargetDataProvider targetDataProvider, SfrTreeNode rootNode, String expression,
			long lastSuspendTime) {
		this(targetDataProvider, rootNode, expression, lastSuspendTime, null);
	}

	/**
	 * Registers whose last update is older than this time are treated as stale and read again from
	 * the target.
	 */
	private final long fLastSuspendTime;

	private Expression(ITargetDataProvider targetDataProvider, SfrTreeNode rootNode, String expression,
			long lastSuspendTime, Expression parent) {
		// create a character stream from some string
		CharStream stream = new ANTLRInputStream(expression);
		// create a lexer that feeds off of input CharStream
		DisableConditionLexer lexer = new DisableConditionLexer(stream);
		// create a buffer of tokens pulled from the lexer
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		// create a parser that feeds off the tokens buffer
		DisableConditionParser parser = new DisableConditionParser(tokens);
		fParent = parent;

		fTargetDataProvider = targetDataProvider;
		fRootNode = rootNode;

		fLastSuspendTime = lastSuspendTime;

		ParseTree tree = parser.expression();
		// The flag stays true until parsing has finished. Every callback returns early while it is
		// set, and any failure during the walk sets it again, which makes getResult report
		// INVALID. A syntax error leaves it set, so the tree that the parser repaired is not evaluated.
		fAbortEvaluation = parser.getNumberOfSyntaxErrors() > 0;
		ParseTreeWalker walker = new ParseTreeWalker();
		walker.walk(this, tree);
	}

	/**
	 * Walks up the parent chain to the top-level expression, so every nested evaluation pushes to
	 * and checks one shared list of peripheral names.
	 */
	private Stack<String> getConditionalPeripheralStack() {
		if (fParent != null)
			return fParent.getConditionalPeripheralStack();

		if (fConditionalPeripheralStack == null)
			fConditionalPeripheralStack = new Stack<>();

		return fConditionalPeripheralStack;
	}

	/**
	 * Example: for "1 == 1" the walk pushes 1 and 1, exitOpEq pops both and pushes 1, and this
	 * call pops 1 and returns TRUE.
	 */
	public ResType getResult() {
		if (fAbortEvaluation)
			return ResType.INVALID;

		if (!fStack.isEmpty())
			fResult = fStack.pop();

		if (dcFALSE != fResult)
			return ResType.TRUE;

		return ResType.FALSE;
	}

	@Override
	public void exitOpBwOr(DisableConditionParser.OpBwOrContext ctx) {
		if (fAbortEvaluation)
			return;

		// Right is popped first because it was pushed last; the order matters for the shift
		// operators, though not for OR.
		long right = fStack.pop();
		long left = fStack.pop();

		fStack.push(left | right);
	}

	@Override
	public void exitOpEq(DisableConditionParser.OpEqContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		long res = dcFALSE;
		if (left == right)
			res = dcTRUE;
		fStack.push(res);
	}

	@Override
	public void exitNumber(DisableConditionParser.NumberContext ctx) {
		if (fAbortEvaluation)
			return;

		long number = 0L;
		try {
			// Decimal text above Long.MAX_VALUE throws, which logs the error and makes the result
			// INVALID.
			number = Long.parseLong(ctx.NUMBER().getText());
		} catch (NumberFormatException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfrview", e, "Illegal expression (number)");
			fAbortEvaluation = true;
			return;
		}
		fStack.push(number);
	}

	@Override
	public void exitHex(DisableConditionParser.HexContext ctx) {
		if (fAbortEvaluation)
			return;

		long number = 0L;
		try {
			// Drops the two-character prefix and parses the rest in base 16, so "0x1F" gives 31;
			// digits above 7FFFFFFFFFFFFFFF overflow a signed long and abort.
			number = Long.parseLong(ctx.HEX().getText().substring(2), 16);
		} catch (NumberFormatException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfrview", e, "Illegal expression (hex number)");
			fAbortEvaluation = true;
			return;
		}
		fStack.push(number);
	}

	@Override
	public void exitBinary(DisableConditionParser.BinaryContext ctx) {
		if (fAbortEvaluation)
			return;

		long number = 0L;
		try {
			// Drops the single leading character of the token and parses the rest in base 2, so
			// digits 101 give 5.
			number = Long.parseLong(ctx.BINARY().getText().substring(1), 2);
		} catch (NumberFormatException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.sfrview", e, "Illegal expression (binary number)");
			fAbortEvaluation = true;
			return;
		}
		fStack.push(number);
	}

	@Override
	public void exitOpNeq(DisableConditionParser.OpNeqContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		long res = dcFALSE;
		if (left != right)
			res = dcTRUE;
		fStack.push(res);
	}

	@Override
	public void exitOpBwAnd(DisableConditionParser.OpBwAndContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		// Bitwise, not logical: 4 & 2 pushes 0, whereas 4 && 2 pushes 1.
		fStack.push(left & right);
	}

	@Override
	public void exitOpLogAnd(DisableConditionParser.OpLogAndContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		long res = dcFALSE;
		// Any nonzero operand counts as true, and the result is normalised to 0 or 1.
		if (left != dcFALSE && right != dcFALSE)
			res = dcTRUE;
		fStack.push(res);
	}

	@Override
	public void exitOpLogOr(DisableConditionParser.OpLogOrContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		long res = dcFALSE;
		if (left != dcFALSE || right != dcFALSE)
			res = dcTRUE;
		fStack.push(res);
	}

	@Override
	public void exitOpLShift(DisableConditionParser.OpLShiftContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		// The shift count is narrowed to int, and Java uses only its low six bits for a long
		// shift, so shifting by 64 leaves the value unchanged.
		fStack.push(left << (int) right);
	}

	@Override
	public void exitOpRShift(DisableConditionParser.OpRShiftContext ctx) {
		if (fAbortEvaluation)
			return;

		long right = fStack.pop();
		long left = fStack.pop();

		// Arithmetic shift: the sign bit is copied in, so a negative left operand stays negative.
		fStack.push(left >> (int) right);
	}

	/**
	 * Searches only two levels, the root's children and their children, and returns the first
	 * peripheral whose name matches exactly; a miss is logged and returns null.
	 */
	private SfrPeripheral getPeripheral(String name) {
		for (final SfrTreeNode mcu : fRootNode.getChildren()) {
			for (SfrTreeNode perifNode : mcu.getChildren()) {
				if ((perifNode instanceof SfrPeripheral) && ((SfrPeripheral) perifNode).getName().equals(name)) {
					return (SfrPeripheral) perifNode;
				}
			}
		}
		MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.sfrview", "Unknown peripheral " + name);

		return null;
	}

	/**
	 * Only direct children of the peripheral are checked, and the match is exact and
	 * case-sensitive.
	 */
	private SfrRegister getRegister(final SfrPeripheral peripheral, String name) {
		for (final SfrTreeNode registerNode : peripheral.getChildren()) {
			if (registerNode instanceof SfrRegister) {
				SfrRegister register = (SfrRegister) registerNode;
				if (register.getName().equals(name)) {
					return register;
				}
			}
		}
		MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.sfrview", "Unknown register " + name);

		return null;
	}

	/**
	 * Only direct children of the register are checked; a miss is logged and returns null.
	 */
	private SfrBitField getBitfield(final SfrRegister register, String name) {
		for (final SfrTreeNode bitNode : register.getChildren()) {
			if (bitNode instanceof SfrBitField) {
				SfrBitField bitField = (SfrBitField) bitNode;
				if (bitField.getName().equals(name))
					return bitField;
			}
		}
		MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.sfrview", "Unknown bitfield " + name);

		return null;
	}

	@Override
	public void exitGetVar(DisableConditionParser.GetVarContext ctx) {

		if (fAbortEvaluation)
			return;

		// Relies on the grammar producing exactly three parts of the form
		// peripheral->register->bitfield. Fewer parts are a syntax error, which is not walked.
		String var[] = ctx.getText().split("->");

		String peripheralName = var[0];
		String registerName = var[1];
		String bitFieldName = var[2];

		final SfrPeripheral peripheral = getPeripheral(peripheralName);
		if (peripheral == null) {
			fAbortEvaluation = true;
			return;
		}

		final SfrRegister register = getRegister(peripheral, registerName);
		if (register == null) {
			fAbortEvaluation = true;
			return;
		}

		// A write-only register is never read from the target, and any condition that refers to
		// one evaluates to INVALID.
		if ("WO".equals(register.getAccessPermission())) {
			MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.sfrview",
					"Disable condition relies on entry with WriteOnly permission " + register.getName());
			fAbortEvaluation = true;
			return;
		}

		final SfrBitField bitField = getBitfield(register, bitFieldName);
		if (bitField == null) {
			fAbortEvaluation = true;
			return;
		}

		// A register is refreshed only if it has no value yet or was last updated before the
		// latest suspend; otherwise the value already cached in the tree is used.
		if (SfrHexOrDecimal.NO_VALUE.equals(register.getValue()) || (register.getTimeOfLastUpdate() < fLastSuspendTime)) {
			/* Do not refresh if other disableCondition is active */
			String disableCondition = peripheral.getDisableCondition();
			if ((disableCondition == null) || disableCondition.trim().isEmpty()) {
				// There is no disable condition that could possibly block updating this entry -> update from target
			} else {
				Stack<String> conditionalPeripheralStack = getConditionalPeripheralStack();
				if (conditionalPeripheralStack == null) {
					MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.sfrview", "Failed to get stack");
					fAbortEvaluation = true;
					return;
				}
				// Cycle example: the value of peripheral A is needed and A's condition reads B,
				// while B's condition reads A. The stack holds A, then A and B, and the innermost
				// lookup of A finds A already listed, so it aborts, and INVALID propagates
				// outwards.
				for (String name: conditionalPeripheralStack) {
					if (peripheralName.equals(name)) {
						MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.sfrview", "Recursion in disableconditions " + peripheralName);
						fAbortEvaluation = true;
						return;
					}
				}
				// The name is pushed only while the nested constructor runs, because evaluation
				// happens inside that constructor; popping right after keeps sibling references
				// from seeing it.
				conditionalPeripheralStack.push(peripheralName);
				Expression expr = new Expression(fTargetDataProvider, fRootNode, disableCondition, fLastSuspendTime, this);
				conditionalPeripheralStack.pop();
				ResType res = expr.getResult();
				if (ResType.INVALID == res) {
					MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.sfrview", "Failed to evaluate dependant disableCondition '" + disableCondition + "'");
					fAbortEvaluation = true;
					return;
				}
				// A TRUE nested condition means the peripheral must not be read, so the outer
				// expression cannot be evaluated and becomes INVALID.
				if (ResType.TRUE == res) {
					MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.sfrview", "Not allowed to refresh cause dependant disable condition ihibits evaluation of this disable condition '"+ disableCondition + "'");
					fAbortEvaluation = true;
					return;
				}
			}

			if (!updateRegisterFromTarget(register)) {
				MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.sfrview", "Failed to read from target");
				fAbortEvaluation = true;
				return;
			}
		}

		// Pushes the bit field's current value as a long, either the cached value or the value
		// after the refresh above.
		fStack.push(bitField.getValue().longValue());
	}

	/**
	 * Reads the register's word size of bytes at its address and stores the converted value; when
	 * conversion returns null, the register keeps its previous value and false is returned.
	 */
	private boolean updateRegisterFromTarget(final SfrRegister register) {

		MemoryByte[] memByte = fTargetDataProvider.readMemory(SfrViewHelper.getRegisterAddress(register), SfrViewHelper.getWordSize(register));

		String val = SfrViewHelper.rawToValueString(memByte);
		if (val == null) {
			return false;
		}
		register.setValue(SfrHexOrDecimal.fromString(val));

		return true;
	}

	/**
	 * Enter callbacks are required by the listener interface but need no action, because values
	 * can only be combined once a node's children are finished.
	 */
	@Override
	public void enterOpLogOr(DisableConditionParser.OpLogOrContext ctx) {
	}

	@Override
	public void enterOpBwAnd(DisableConditionParser.OpBwAndContext ctx) {
	}

	@Override
	public void enterOpLogAnd(DisableConditionParser.OpLogAndContext ctx) {
	}

	@Override
	public void enterNumber(DisableConditionParser.NumberContext ctx) {
	}

	@Override
	public void enterVar(DisableConditionParser.VarContext ctx) {
	}

	@Override
	public void enterGetVar(DisableConditionParser.GetVarContext ctx) {
	}

	/**
	 * No stack action is needed here; the bit field value is pushed by exitGetVar.
	 */
	@Override
	public void exitVar(DisableConditionParser.VarContext ctx) {
	}

	@Override
	public void enterAddr(DisableConditionParser.AddrContext ctx) {
	}

	@Override
	public void exitAddr(DisableConditionParser.AddrContext ctx) {
	}

	@Override
	public void enterEveryRule(ParserRuleContext ctx) {
	}

	@Override
	public void exitEveryRule(ParserRuleContext ctx) {
	}

	@Override
	public void visitErrorNode(@NotNull ErrorNode node) {
	}

	@Override
	public void visitTerminal(@NotNull TerminalNode node) {
	}

	@Override
	public void enterOpBwOr(@NotNull DisableConditionParser.OpBwOrContext ctx) {
	}

	@Override
	public void enterOpRShift(DisableConditionParser.OpRShiftContext ctx) {
	}

	@Override
	public void enterHex(DisableConditionParser.HexContext ctx) {
	}

	@Override
	public void enterBinary(DisableConditionParser.BinaryContext ctx) {
	}

	@Override
	public void enterOpLShift(DisableConditionParser.OpLShiftContext ctx) {
	}

	@Override
	public void enterDisableCondition(DisableConditionParser.DisableConditionContext ctx) {
	}

	@Override
	public void exitDisableCondition(DisableConditionParser.DisableConditionContext ctx) {
	}

	@Override
	public void enterOpEq(DisableConditionParser.OpEqContext ctx) {
	}

	@Override
	public void enterOpNeq(DisableConditionParser.OpNeqContext ctx) {
	}

	@Override
	public void enterParentheses(DisableConditionParser.ParenthesesContext ctx) {
	}

	/**
	 * The inner expression has already left its single value on the stack, so parentheses need no
	 * action of their own.
	 */
	@Override
	public void exitParentheses(DisableConditionParser.ParenthesesContext ctx) {
	}
}
