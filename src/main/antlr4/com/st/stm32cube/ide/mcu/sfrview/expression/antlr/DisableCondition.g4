// Grammar of a peripheral's disableCondition (SVD). Alternatives are listed from the tightest
// binding to the loosest, so the operators keep C precedence.
grammar DisableCondition;

disableCondition : expression EOF ;

expression
	: '(' expression ')'			# Parentheses
	| expression '<<' expression	# OpLShift
	| expression '>>' expression	# OpRShift
	| expression '==' expression	# OpEq
	| expression '!=' expression	# OpNeq
	| expression '&' expression		# OpBwAnd
	| expression '|' expression		# OpBwOr
	| expression '&&' expression	# OpLogAnd
	| expression '||' expression	# OpLogOr
	| var							# GetVar
	| NUMBER						# Number
	| HEX							# Hex
	| BINARY						# Binary
	;

var : addr '->' addr '->' addr ;

addr : NAME ;

HEX : '0' [xX] [0-9a-fA-F]+ ;
BINARY : '#' [01]+ ;
NUMBER : [0-9]+ ;
NAME : [a-zA-Z_] [a-zA-Z_0-9]* ;
WS : [ \t\r\n]+ -> skip ;
