/*
 * Turns query filter, ordering and result strings into expression trees built by an
 * ExpressionFactory. Each string is split into tokens by scan and assembled by parse, an
 * operator-precedence parser with two stacks, into a tree of Node objects. eval then walks that
 * tree and asks the factory for constants, paths, operators, variable bindings, extensions and
 * aggregates. The Resolver tells scan and eval which words are parameters, variables, classes or
 * listeners, and gives each ordering its sort direction. Cached variables and parameters, bound
 * variables, the class metadata reached by paths and the aggregate flag stay on the instance
 * across calls, so reset must run before the parser is reused for another query.
 */
package kodo.query;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.jdo.JDOException;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.util.FatalException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.Strings;

/******************************************************************
* Parses filter, ordering and result strings into query expressions.
*
* <b>Notes:</b>
* <ul>
* <li>Calling of methods on objects in the expressions is not allowed
* unless the method is provided by a FilterListener.</li>
* <li>strings use double quotes; single quotes denote characters.</li>
* <li>aggregates are provided by AggregateListener classes.</li>
* <li>the following extensions are supported:
* <ul>
* <li><code>container.contains(var)</code>:
* A <code>contains</code> with a variable binds the variable if it
* is not already bound.</li>
* <li><code>{map}.containsKey(key)</code>:
* <code>Map.containsKey</code>, binds a key variable if it is not
* already bound</li>
* <li><code>{map}.containsValue(val)</code>:
* <code>Map.containsValue</code>, binds a value variable if it is
* not already bound</li>
* <li><code>object.isEmpty()</code>:
* determines whether a <code>Collection</code> or
* <code>Map</code> is empty</li>
* <li><code>(class)object</code>: casts are supported</li>
* </ul>
* </li>
* <li>indexing and slicing arrays and collections is not supported.</li>
* </ul>
*******************************************************************/
class FilterParser
	{

	// token types
	private static final int END = 0;
	private static final int NUMBER = 1;
	private static final int ID = 2; // unknown; could be method, variable,
									 // field, etc
	private static final int STRING = 3;
	private static final int TIMES = 4;
	private static final int DIVIDE_BY = 5;
	private static final int ADD = 6;
	private static final int SUBTRACT = 7;
	private static final int MOD = 8;
	private static final int GREATER = 9;
	private static final int LESS = 10;
	private static final int GREATER_EQUAL = 11;
	private static final int LESS_EQUAL = 12;
	private static final int EQUAL_EQUAL = 13;
	private static final int NOT_EQUAL = 14;
	private static final int LOGICAL_AND = 15;
	private static final int CONDITIONAL_AND = 16;
	private static final int LOGICAL_OR = 17;
	private static final int CONDITIONAL_OR = 18;
	private static final int BITWISE_INVERT = 19;
	private static final int NOT = 20;
	private static final int LEFT_PAREN = 21;
	private static final int RIGHT_PAREN = 22;
	private static final int NULL = 23; // null literal
	private static final int IS_EMPTY = 24; // isEmpty() method
	private static final int CONTAINS = 25; // contains() method
	/**
	 * Codes jump from 25 to 28; the gap matches the UNUSED_26 and UNUSED_27 placeholders in
	 * TYPE_LOOKUP.
	 */
	private static final int CAST = 28; // cast
	private static final int DOT = 29;
	private static final int BOOLEAN = 30; // true or false literal
	private static final int THIS = 31; // this variable
	private static final int VARIABLE = 32; // declared variable
	private static final int PARAMETER = 33; // parameter
	private static final int CHARACTER = 34; // character literal
	private static final int CONTAINS_KEY = 35;
	private static final int CONTAINS_VALUE = 36;
	/**
	 * scan never produces the *_VAR codes; parse rewrites CONTAINS, CONTAINS_KEY and
	 * CONTAINS_VALUE to them when the argument node is a VARIABLE, so eval can bind that variable.
	 */
	private static final int CONTAINS_VAR = 37;
	private static final int CONTAINS_KEY_VAR = 38;
	private static final int CONTAINS_VALUE_VAR = 39;
	/**
	 * A FilterListener whose isExpression() is true yields EXP_EXTENSION, otherwise VAL_EXTENSION;
	 * in both cases the node's value holds the listener.
	 */
	private static final int EXP_EXTENSION = 40;
	private static final int VAL_EXTENSION = 41;
	private static final int AGGREGATE = 42;
	
	/**
	 * Node.toString indexes this array by type code, so each name must sit at the position equal
	 * to its constant's value.
	 */
	private static final String[] TYPE_LOOKUP = new String[]
		{
		"END", "NUMBER", "ID", "STRING", "TIMES", "DIVIDE_BY", "ADD",
		"SUBTRACT", "MOD", "GREATER", "LESS", "GREATER_EQUAL",
		"LESS_EQUAL", "EQUAL_EQUAL", "NOT_EQUAL", "LOGICAL_AND",
		"CONDITIONAL_AND", "LOGICAL_OR", "CONDITIONAL_OR",
		"BITWISE_INVERT", "NOT", "LEFT_PAREN", "RIGHT_PAREN", "NULL",
		"IS_EMPTY", "CONTAINS", "UNUSED_26", "UNUSED_27", "CAST", "DOT",
		"BOOLEAN", "THIS", "VARIABLE", "PARAMETER", "CHARACTER",
		"CONTAINS_KEY", "CONTAINS_VALUE", "CONTAINS_VAR",
		"CONTAINS_KEY_VAR", "CONTAINS_VALUE_VAR", "EXP_EXTENSION",
		"VAL_EXTENSION", "AGGREGATE"
		};

	/**
	 * Modes for getValue when a node evaluates to a variable: VAR_OK returns it as is, VAR_PATH
	 * wraps it in a new path carrying its metadata, and VAR_ERROR throws a UserException.
	 */
	private static final int VAR_OK = 0;
	private static final int VAR_PATH = 1;
	private static final int VAR_ERROR = 2;

	private static Localizer _loc = Localizer.forPackage (FilterParser.class);

	// instance variables
	private final Resolver _resolver;
	private final ExpressionFactory _factory;
	private final ClassMetaData _meta;
	/**
	 * Variables already bound by a contains, containsKey or containsValue; created lazily and
	 * cleared by reset.
	 */
	private Set _boundVars = null;
	/**
	 * _seenVars and _seenParams cache one Value per name, so repeated uses of a name within a
	 * query share one instance.
	 */
	private Map _seenVars = null;
	private Map _seenParams = null;
	/**
	 * One-word lookahead: when scan reads a word after '(' and finds no cast, it keeps the word
	 * here so the next scan returns it before reading the tokenizer again.
	 */
	private String _nextWord = null;
	/**
	 * True only while the last scanned token was an extension, aggregate or isEmpty, the only
	 * places where an empty argument list is accepted.
	 */
	private boolean _noArgsOK = false;
	/**
	 * Starts with the candidate class metadata and gains each class reached through a path step,
	 * cast, variable or parameter.
	 */
	private final Set _accessPathMetaDatas = new HashSet ();
	/**
	 * Set by scan only when it meets an aggregate while _result is true, that is, during
	 * parseResult.
	 */
	private boolean _aggregate = false;
	private boolean _result = false;


	/******************************************************************
	* Construct.
	*
	* @param factory the expression factory to use
	* @param resolver gives this class information about params and
	*   variables used in the filter string
	* @param meta the metadata of the candidate class
	*******************************************************************/
	public FilterParser (ExpressionFactory factory, Resolver resolver, 
		ClassMetaData meta)
		{
		_factory = factory;
		_resolver = resolver;
		_meta = meta;
		// The candidate class is always an access-path class; reset adds it back after clearing
		// the set.
		_accessPathMetaDatas.add (meta);
		}
	

	/******************************************************************
	* Parse the given filter and ordering.
	*
	* @param filter a boolean query expression made up of field names
	*   of the candidate instance, literals, operators, and variables
	* @param ordering a set of ascending/descending ordering
	*   expressions, each made up of field names and literals,
	*   operators, and variables. 
	*******************************************************************/
	public Expression parseFilter (String filter, String[] ordering)
		{
		Node compFilter = null;
		// A null or blank filter yields the factory's empty expression. All ordering strings are parsed
		// before anything is evaluated, so their syntax errors surface first.
		if (filter != null && filter.trim ().length () > 0)
			compFilter = parse (filter);

		Node[] compOrdering = null;
		if (ordering != null)
			{
			// Each ordering string becomes its own tree. An empty array gives no orderings, and
			// addOrdering then returns the filter expression unchanged.
			compOrdering = new Node[ordering.length];
			for (int i = 0; i < ordering.length; i++)
				compOrdering[i] = parse (ordering[i]);
			}

		Expression exp = null;
		try
			{
			if (compFilter == null)
				exp = _factory.emptyExpression ();
			else
				exp = getExpression (compFilter);
			}
		catch (JDOException je)
			{
			// JDOExceptions pass through unchanged. Any other exception is wrapped with the filter
			// text, for example a ClassCastException when a boolean expression such as a > 1 is
			// used as an operand of +.
			throw je;
			}
		catch (Exception e)
			{
			throw new UserException (_loc.get ("bad-filter", filter), e);
			}

		try
			{
			// Orderings are evaluated after the filter, so parameters cached while evaluating the
			// filter are reused by them.
			return addOrdering (exp, compOrdering);
			}
		catch (JDOException je)
			{
			throw je;
			}
		catch (Exception e)
			{
			throw new UserException (_loc.get ("bad-ordering"), e);
			}
		}


	/******************************************************************
	* Parse the given result statement.
	*
	* @param results array of grouping or projection strings
	*******************************************************************/
	public Value[] parseResult (String[] results)
		{
		try
			{
			// Returns before _result is set, so null or empty input leaves the parser state
			// untouched.
			if (results == null || results.length == 0)
				return new Value[0];

			Value[] vals = new Value[results.length];
			// _result lets scan mark the query as aggregate when a result contains an aggregate;
			// the finally block clears it again even when parsing fails.
			_result = true;

			try
				{
				for (int i = 0; i < results.length; i++)
					vals[i] = getValue (parse (results[i]), VAR_PATH);
				}
			catch (JDOException je)
				{
				throw je;
				}
			catch (Exception e)
				{
				throw new UserException (_loc.get ("bad-result", 
					Strings.join (results, ", ")), e);
				}

			return vals;
			}
		finally
			{
			_result = false;
			}
		}


	/******************************************************************
	* Get all the ClassMetaData that are being used in access paths
	* for this query, including those for casts.
	*******************************************************************/
	public ClassMetaData[] getAccessPathMetaDatas ()
		{
		// Copies the set into a new array; the order follows HashSet iteration and is not defined.
		return (ClassMetaData[]) _accessPathMetaDatas.toArray
			(new ClassMetaData[_accessPathMetaDatas.size ()]);
		}


	/******************************************************************
	* Return whether this query uses aggregation.
	*******************************************************************/
	public boolean isAggregate ()
		{
		// Only aggregates in parseResult strings set this flag; an aggregate in a filter or
		// ordering leaves it false.
		return _aggregate;
		}


	/******************************************************************
	* Reset helper variables so this parser is ready to parse
	* a new filter.
	*******************************************************************/
	public void reset ()
		{
		// Clearing the caches makes the next query build fresh Values for every variable and
		// parameter and forget which variables are bound.
		_seenParams = null;
		_seenVars = null;
		_boundVars = null;
		_accessPathMetaDatas.clear ();
		_accessPathMetaDatas.add (_meta);
		_aggregate = false;
		_result = false;
		}


	/******************************************************************
	* Compile the given query string into a parse tree.
	*******************************************************************/
	private Node parse (String filter)
		{
		// Configures the tokenizer: '/', '%', '$' and '.' become single-character tokens, single
		// quotes delimit character literals, and '_' and ':' count as word characters, so a name
		// such as ext:foo forms one word.
		BigTokenizer tokenizer = new BigTokenizer
			(new StringReader (filter));
		tokenizer.ordinaryChar ('/');
		tokenizer.ordinaryChar ('%');
		tokenizer.ordinaryChar ('$');
		tokenizer.ordinaryChar ('.');
		tokenizer.quoteChar ('\'');
		tokenizer.wordChars ('_', '_');
		tokenizer.wordChars (':', ':'); // for extensions

		// termStack holds tokens still waiting to be reduced, and nodeStack holds finished
		// subtrees. The END sentinel at the bottom of termStack has stack precedence 0, so every
		// token can be shifted over it.
		Stack termStack = new Stack ();
		Stack nodeStack = new Stack ();
		Node endNode = new Node ();
		endNode.type = END;
		termStack.push (endNode);

		Node top;
		Node incoming;
		Node popped;
		try
			{
			top = endNode;
			incoming = scan (tokenizer);
			// Loops until the sentinel is on top and the input is exhausted. A token is shifted
			// when the top's stack precedence is at most its input precedence; otherwise tokens
			// are popped and reduced. Example a + b * c: '*' (input 12) is shifted over '+' (stack
			// 11), so b * c is reduced first and becomes the right child of +.
			while (top.type != END || incoming.type != END)
				{
				if (stackPrecedence (top.type)
					<= inputPrecedence (incoming.type))
					{
					termStack.push (incoming);
					top = (Node) termStack.peek ();
					incoming = scan (tokenizer);
					} else
					{
					do
						{
						popped = (Node) termStack.pop ();
						switch (popped.type)
							{
							// Operands move straight to nodeStack.
							case NUMBER:
							case ID:
							case STRING:
							case NULL:
							case BOOLEAN:
							case THIS:
							case VARIABLE:
							case PARAMETER:
							case CHARACTER:
								{
								nodeStack.push (popped);
								break;
								}

							case TIMES:
							case DIVIDE_BY:
							case ADD:
							case SUBTRACT:
							case MOD:
							case GREATER:
							case LESS:
							case GREATER_EQUAL:
							case LESS_EQUAL:
							case EQUAL_EQUAL:
							case NOT_EQUAL:
							case LOGICAL_AND:
							case CONDITIONAL_AND:
							case LOGICAL_OR:
							case CONDITIONAL_OR:
								{
								// The right operand is on top of nodeStack, so it is popped first.
								popped.right = (Node) nodeStack.pop ();
								popped.left = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								break;
								}

							case BITWISE_INVERT:
								{
								// A '~' anywhere in the query ends parsing with
								// UnsupportedOptionException.
								throw new UnsupportedOptionException ();
								}

							case NOT:
							case CAST:
								{
								// NOT and CAST are unary and take only the subtree after them; a
								// CAST node's value already holds the target class.
								popped.left = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								break;
								}

							case IS_EMPTY:
								{
								// The method node replaces the DOT beneath it on termStack: its
								// target is the subtree before the dot, so that DOT is popped and
								// dropped. For x.isEmpty() the empty parentheses reduce to
								// nothing, and IS_EMPTY then takes x as its left child.
								popped.left = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								termStack.pop (); // dot
								break;
								}

							case CONTAINS:
								{
								popped.right = (Node) nodeStack.pop ();
								// Rewritten when the argument is a declared variable, so eval can
								// bind it: items.contains(v), with v a variable, becomes
								// CONTAINS_VAR.
								if (popped.right.type == VARIABLE)
									popped.type = CONTAINS_VAR;
								popped.left = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								termStack.pop (); // dot
								break;
								}

							case DOT:
								{
								Node rightNode = (Node) nodeStack.pop ();
								Node leftNode = (Node) nodeStack.pop ();
								// this.name reduces to just the name node, which eval resolves
								// like a bare field of the candidate. When the right side is an
								// extension or aggregate, a DOT node with this as its target is
								// kept instead.
								if (leftNode.type == THIS
									&& rightNode.type != EXP_EXTENSION
									&& rightNode.type != VAL_EXTENSION
									&& rightNode.type != AGGREGATE)
									{
									// cast it to an id since "this" is not 
									// a meaningful path
									rightNode.type = ID;
									nodeStack.push (rightNode);
									} else
									{
									popped.left = leftNode;
									popped.right = rightNode;
									nodeStack.push (popped);
									}
								break;
								}

							// A RIGHT_PAREN adds nothing to the tree. Its input precedence of 0
							// forces reductions down to the matching LEFT_PAREN, which has no case
							// here and is discarded when popped.
							case RIGHT_PAREN:
								{
								break;
								}

							case CONTAINS_KEY:
								{
								popped.right = (Node) nodeStack.pop ();
								if (popped.right.type == VARIABLE)
									popped.type = CONTAINS_KEY_VAR;
								popped.left = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								termStack.pop (); // dot
								break;
								}

							case CONTAINS_VALUE:
								{
								popped.right = (Node) nodeStack.pop ();
								if (popped.right.type == VARIABLE)
									popped.type = CONTAINS_VALUE_VAR;
								popped.left = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								termStack.pop (); // dot
								break;
								}

							case EXP_EXTENSION:
							case VAL_EXTENSION:
								{
								// The listener decides the shape. An expected argument is the
								// latest subtree, so it is popped first. An expected target is the
								// subtree before the dot, and the dot is dropped, as for the
								// built-in methods.
								FilterListener listener =
									(FilterListener) popped.value;
								if (listener.expectsArgument ())
									popped.right = (Node) nodeStack.pop ();
								if (listener.expectsTarget ())
									{
									popped.left = (Node) nodeStack.pop ();
									termStack.pop (); // dot
									}
								nodeStack.push (popped);
								break;
								}

							case AGGREGATE:
								{
								// Aggregates take no target; an expected argument becomes the
								// right child.
								AggregateListener agg = (AggregateListener)
									popped.value;
								if (agg.expectsArgument ())
									popped.right = (Node) nodeStack.pop ();
								nodeStack.push (popped);
								break;
								}
							}
						// Reduction continues while the new top's stack precedence is at least the
						// popped token's input precedence. Because both have precedence 0, a
						// LEFT_PAREN is popped right after its matching RIGHT_PAREN.
						top = (Node) termStack.peek ();
						} while (stackPrecedence (top.type)
						>= inputPrecedence (popped.type));
					}
				}
			} catch (JDOException je)
			{
			throw je;
			} catch (Exception e)
			{
			// Failures during parsing, such as popping an empty stack on malformed input, are
			// reported as a bad-filter UserException carrying the query text.
			throw new UserException (_loc.get ("bad-filter", filter), e);
			}

		// The root of the finished tree is on top of nodeStack.
		return (Node) nodeStack.pop ();
		}


	/******************************************************************
	* Return the next token.
	*******************************************************************/
	private Node scan (BigTokenizer tokenizer) throws IOException
		{
		int token;
		// A word saved by the cast check in the '(' case is returned before any more input is
		// read.
		if (_nextWord != null)
			{
			token = -3; // word
			tokenizer.sval = _nextWord;
			_nextWord = null;
			} else
			{
			token = tokenizer.nextToken ();
			}

		Node result = new Node ();
		switch (token)
			{
			case -1: // end of input
				result.type = END;
				break;
			case -3: // word
				// null, this, true and false are keywords. The boolean literals carry the shared
				// Boolean.TRUE and Boolean.FALSE instances, which eval compares by identity.
				if ("null".equals (tokenizer.sval))
					{
					result.type = NULL;
					} else if ("this".equals (tokenizer.sval))
					{
					result.type = THIS;
					} else if ("true".equals (tokenizer.sval))
					{
					result.type = BOOLEAN;
					result.value = Boolean.TRUE;
					} else if ("false".equals (tokenizer.sval))
					{
					result.type = BOOLEAN;
					result.value = Boolean.FALSE;
					} else
					{
					String id = tokenizer.sval;

					// if id is followed by a lparen, we assume we have
					// a method
					boolean method = tokenizer.nextToken () == '(';
					tokenizer.pushBack ();

					if (method)
						{
						// see if we have a custom filter listener
						boolean custom = id.startsWith ("ext:");
						// An ext: prefix is stripped and skips the built-in contains and isEmpty,
						// so the name is looked up among aggregates and filter listeners instead.
						if (custom)
							id = id.substring (4);

						if (!custom && id.equals ("contains"))
							result.type = CONTAINS;
						else if (!custom && id.equals ("isEmpty"))
							result.type = IS_EMPTY;
						else if (id.equals ("containsKey"))
							result.type = CONTAINS_KEY;
						else if (id.equals ("containsValue"))
							result.type = CONTAINS_VALUE;
						else
							{
							// sub-path is a method; see if we have a
							// custom aggregate
							AggregateListener agg = _resolver.
								getAggregateListener (id);
							if (agg != null)
								{
								result.type = AGGREGATE;
								result.value = agg;
								if (_result)
									_aggregate = true;
								} else
								{
								// else see if we have a custom filter
								FilterListener filt = _resolver.
									getFilterListener (id);
								if (filt != null)
									{
									if (filt.isExpression ())
										result.type = EXP_EXTENSION;
									else
										result.type = VAL_EXTENSION;
									result.value = filt;
									} else if (custom)
									{
									// we have an ext: directive but no
									// listener
									throw new UserException (_loc.get
										("invalid-custom", id));
									}
								}
							}
						}

					// END is the Node default, so this means no method matched. An
					// unmatched method name is then handled like any other word.
					if (result.type == END) // not a known method
						{
						// Parameters are checked before variables, so a name that is both becomes
						// a PARAMETER.
						if (_resolver.isParameter (id))
							result.type = PARAMETER;
						else if (_resolver.isVariable (id))
							result.type = VARIABLE;
						else
							{
							if (id.endsWith ("--"))
								throw new UserException (_loc.get
									("assign-ops"));
							else if (id.equals ("new"))
								throw new UserException (_loc.get
									("new-op"));
							// Any other word, including field names and unknown method names,
							// becomes an ID that eval resolves later.
							result.type = ID;
							}
						// Parameters, variables and IDs all keep their name as the node value.
						result.value = id;
						}
					}
				break;
			case -2: // number
				result.type = NUMBER;
				// The tokenizer's bdval supplies the number object that eval later passes to
				// newConstant.
				result.value = tokenizer.bdval;
				break;
			case '\'':
				result.type = CHARACTER;
				// Only the first character of a single-quoted literal is kept, so 'ab' yields 'a'.
				// An empty '' makes charAt throw, and parse reports that as bad-filter.
				result.value = new Character (tokenizer.sval.charAt (0));
				break;
			case '"':
				result.type = STRING;
				result.value = tokenizer.sval;
				break;
			case '!':
				// Two-character operators read one more token and push it back when it does not
				// complete the pair.
				token = tokenizer.nextToken ();
				if (token == '=')
					result.type = NOT_EQUAL;
				else
					{
					tokenizer.pushBack ();
					result.type = NOT;
					}
				break;
			case '%':
				result.type = MOD;
				break;
			case '&':
				token = tokenizer.nextToken ();
				if (token == '&')
					result.type = CONDITIONAL_AND;
				else
					{
					tokenizer.pushBack ();
					result.type = LOGICAL_AND;
					}
				break;
			// A '(' may open a group, an empty argument list or a cast; one or two lookahead
			// tokens decide which.
			case '(':
				token = tokenizer.nextToken ();
				// Empty parentheses are accepted only right after an extension, aggregate or
				// isEmpty. The ')' is pushed back, so the pair arrives as LEFT_PAREN then
				// RIGHT_PAREN.
				if (token == ')' && _noArgsOK)
					{
					tokenizer.pushBack ();
					result.type = LEFT_PAREN;
					} else if (token == ')')
					{
					throw new UserException (_loc.get ("methods"));
					} else if (token == -3
					&& !_resolver.isParameter (tokenizer.sval)
					 && !_resolver.isVariable (tokenizer.sval))
					{
					// ambiguous case: could be a cast ( (Foo) bar ) or
					// it could be a parenthesized constant
					// ( (aField) == (CONSTANT) )
					String id = tokenizer.sval;
					token = tokenizer.nextToken ();
					Class castTo;
					// A cast needs '(' word ')', where the word is not this, a parameter or a
					// variable, and the resolver finds a class for it: (Employee) e becomes CAST
					// with that class as its value. Otherwise the token after the word is pushed
					// back and the word itself waits in _nextWord, so both are still returned.
					if (token == ')' && !"this".equals (id)
						&& (castTo = _resolver.classForName (id)) !=
						null)
						{
						result.type = CAST;
						result.value = castTo;
						} else
						{
						tokenizer.pushBack ();
						_nextWord = id;
						result.type = LEFT_PAREN;
						}
					} else
					{
					// Anything else after '(' is pushed back, and the '(' opens a group.
					tokenizer.pushBack ();
					result.type = LEFT_PAREN;
					}
				break;
			case ')':
				result.type = RIGHT_PAREN;
				break;
			case '*':
				result.type = TIMES;
				break;
			case '+':
				result.type = ADD;
				// ++ is rejected as an assignment operator; a single + pushes back the token it
				// peeked.
				token = tokenizer.nextToken ();
				if (token == '+')
					throw new UserException (_loc.get ("assign-ops"));
				tokenizer.pushBack ();
				break;
			case '-':
				result.type = SUBTRACT;
				break;
			case '.':
				result.type = DOT;
				break;
			case '/':
				result.type = DIVIDE_BY;
				break;
			case '<':
				token = tokenizer.nextToken ();
				if (token == '=')
					result.type = LESS_EQUAL;
				else
					{
					tokenizer.pushBack ();
					result.type = LESS;
					}
				break;
			// A lone '=' is an assignment and is refused; only == is accepted.
			case '=':
				token = tokenizer.nextToken ();
				if (token == '=')
					{
					result.type = EQUAL_EQUAL;
					} else
					{
					throw new UserException (_loc.get ("assign-ops"));
					}
				break;
			case '>':
				token = tokenizer.nextToken ();
				if (token == '=')
					result.type = GREATER_EQUAL;
				else
					{
					tokenizer.pushBack ();
					result.type = GREATER;
					}
				break;
			case '|':
				token = tokenizer.nextToken ();
				if (token == '|')
					result.type = CONDITIONAL_OR;
				else
					{
					tokenizer.pushBack ();
					result.type = LOGICAL_OR;
					}
				break;
			case '~':
				result.type = BITWISE_INVERT;
				break;
			// Any other character, such as '$', is reported as an unknown token.
			default:
				throw new UserException (_loc.get ("token?",
					new Character ((char) token)));
			}

		// Recomputed for every token, so the allowance for () lasts only for the very next scan.
		_noArgsOK = (result.type == EXP_EXTENSION || result.type ==
			VAL_EXTENSION || result.type == AGGREGATE || result.type ==
			IS_EMPTY);
		return result;
		}


	/******************************************************************
	* Evaluate the given parse tree.
	*******************************************************************/
	private Object eval (Node node)
		{
		// Returns either a Value or an Expression. Callers choose getValue or getExpression, and a
		// result of the wrong kind raises ClassCastException in that caller.
		Value val1 = null;
		Value val2 = null;
		Path path;
		Expression exp1;
		Expression exp2;
		ClassMetaData meta;

		switch (node.type)
			{
			case NUMBER:
			case BOOLEAN:
			case STRING:
			case CHARACTER:
				return _factory.newConstant (node.value);

			case ID:
				// A bare ID is a field of the candidate class: a new path starts at the candidate
				// metadata and takes one step.
				path = _factory.newPath ();
				path.setMetaData (_meta);
				traversePath (path, (String) node.value);
				return path;

			case TIMES:
				// Arithmetic and ordering comparisons refuse bare variables (VAR_ERROR); a
				// variable's data must be reached through a path such as v.price.
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.multiply (val1, val2);

			case DIVIDE_BY:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.divide (val1, val2);

			case ADD:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.add (val1, val2);

			case SUBTRACT:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.subtract (val1, val2);

			case MOD:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.mod (val1, val2);

			case GREATER:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.greaterThan (val1, val2);

			case LESS:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.lessThan (val1, val2);

			case GREATER_EQUAL:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.greaterThanEqual (val1, val2);

			case LESS_EQUAL:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.lessThanEqual (val1, val2);

			case EQUAL_EQUAL:
				// If the left side is a boolean expression, getValue's cast fails, and the
				// comparison is folded against a boolean literal on the right: (a > 1) == false
				// becomes not(a > 1). Any other right side rethrows the ClassCastException.
				try
					{
					val1 = getValue (node.left, VAR_PATH);
					}
				catch (ClassCastException cce)
					{
					exp1 = getExpression (node.left);
					if (node.right.value == Boolean.TRUE)
						return exp1;
					else if (node.right.value == Boolean.FALSE)
						return _factory.not (exp1);
					throw cce;
					}
				// Same folding when only the right side is an expression, with the literal on the
				// left.
				try
					{
					val2 = getValue (node.right, VAR_PATH);
					}
				catch (ClassCastException cce)
					{
					exp1 = getExpression (node.right);
					if (node.left.value == Boolean.TRUE)
						return exp1;
					else if (node.left.value == Boolean.FALSE)
						return _factory.not (exp1);
					throw cce;
					}
				return _factory.equal (val1, val2);

			case NOT_EQUAL:
				// Mirror of ==: comparing an expression to true negates it, and comparing it to
				// false keeps it as is.
				try
					{
					val1 = getValue (node.left, VAR_PATH);
					}
				catch (ClassCastException cce)
					{
					exp1 = getExpression (node.left);
					if (node.right.value == Boolean.TRUE)
						return _factory.not (exp1);
					else if (node.right.value == Boolean.FALSE)
						return exp1;
					throw cce;
					}
				try
					{
					val2 = getValue (node.right, VAR_PATH);
					}
				catch (ClassCastException cce)
					{
					exp1 = getExpression (node.right);
					if (node.left.value == Boolean.TRUE)
						return _factory.not (exp1);
					else if (node.left.value == Boolean.FALSE)
						return exp1;
					throw cce;
					}
				return _factory.notEqual (val1, val2);

			// The single and double forms build the same factory call.
			case CONDITIONAL_AND:
			case LOGICAL_AND:
				exp1 = getExpression (node.left);
				exp2 = getExpression (node.right);
				return _factory.and (exp1, exp2);

			case CONDITIONAL_OR:
			case LOGICAL_OR:
				exp1 = getExpression (node.left);
				exp2 = getExpression (node.right);
				return _factory.or (exp1, exp2);

			case NOT:
				return _factory.not (getExpression (node.left));

			case NULL:
				return _factory.getNull ();

			case IS_EMPTY:
				return _factory.isEmpty (getValue (node.left, VAR_ERROR));

			case CONTAINS:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.contains (val1, val2);

			case CAST:
				// VAR_OK keeps a variable unwrapped so it can be cast. When the repository has
				// metadata for the target class, that metadata is recorded and set on the value,
				// so later path steps resolve fields against the cast type, as in ((Manager)
				// emp).reports.
				val1 = getValue (node.left, VAR_OK);
				val1 = _factory.cast (val1, (Class) node.value);
				meta = _meta.getRepository ().getMetaData
					((Class) node.value, _meta.getPMClassLoader (),
					false);
				if (meta != null)
					{
					_accessPathMetaDatas.add (meta);
					val1.setMetaData (meta);
					}
				return val1;

			case DOT:
				// A path on the left is extended in place; any other value, such as a variable,
				// parameter or cast, starts a new path that inherits its metadata. For a.b.c the
				// left child a.b is already a Path, so c is appended to it.
				val1 = getValue (node.left, VAR_OK);
				if (val1 instanceof Path)
					path = (Path) val1;
				else
					{
					path = _factory.newPath (val1);
					path.setMetaData (val1.getMetaData ());
					}
				traversePath (path, (String) node.right.value);
				return path;

			case THIS:
				val1 = _factory.getThis ();
				val1.setMetaData (_meta);
				return val1;

			case VARIABLE:
				return getVariable ((String) node.value, false);

			case PARAMETER:
				return getParameter ((String) node.value);

			case CONTAINS_KEY:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.containsKey (val1, val2);

			case CONTAINS_VALUE:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getValue (node.right, VAR_ERROR);
				return _factory.containsValue (val1, val2);

			case CONTAINS_VAR:
				// The variable is fetched with bind set to true. If an earlier contains already
				// bound it, this is an ordinary membership test against the variable wrapped in a
				// path; otherwise it is marked bound and bindVariable ties it to the container. In
				// a.contains(v) && b.contains(v) the left call binds v and the right one tests it.
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getVariable ((String) node.right.value, true);
				if (isBound (val2))
					return _factory.contains (val1, getValue (node.right, 
						VAR_PATH));
				else
					{
					bind (val2);
					return _factory.bindVariable (val2, val1);
					}

			case CONTAINS_KEY_VAR:
				// Same pattern for map keys and values: the first binding use binds the variable,
				// and later uses test with containsKey or containsValue.
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getVariable ((String) node.right.value, true);
				if (isBound (val2))
					return _factory.containsKey (val1, getValue 
						(node.right, VAR_PATH));
				else
					{
					bind (val2);
					return _factory.bindKeyVariable (val2, val1);
					}

			case CONTAINS_VALUE_VAR:
				val1 = getValue (node.left, VAR_ERROR);
				val2 = getVariable ((String) node.right.value, true);
				if (isBound (val2))
					return _factory.containsValue (val1, 
						getValue (node.right, VAR_PATH));
				else
					{
					bind (val2);
					return _factory.bindValueVariable (val2, val1);
					}

			case EXP_EXTENSION:
			case VAL_EXTENSION:
				FilterListener listener = (FilterListener) node.value;
				// Target and argument are evaluated only when the listener expects them and are
				// otherwise passed as null; variables are wrapped in paths.
				if (listener.expectsTarget ())
					val1 = getValue (node.left, VAR_PATH);
				if (listener.expectsArgument ())
					val2 = getValue (node.right, VAR_PATH);
				if (listener.isExpression ())
					return _factory.extensionExpression (listener, val1, 
						val2);
				else
					return _factory.newExtension (listener, val1, val2);

			case AGGREGATE:
				AggregateListener agg = (AggregateListener) node.value;
				// An aggregate's argument sits in the right child; with no argument, null is
				// passed to newAggregate.
				if (agg.expectsArgument ())
					val1 = getValue (node.right, VAR_PATH);
				return _factory.newAggregate (agg, val1);
			}

		// Reached for any node type that has no case above.
		throw new FatalException (_loc.get ("bad-tree"));
		}


	/******************************************************************
	* Evaluate the node and get a Value. If the Value is a variable,
	* it is wrapped in a path when varResult is VAR_PATH, and an
	* exception is thrown when varResult is VAR_ERROR.
	*******************************************************************/
	private Value getValue (Node node, int varResult)
		{
		// The cast throws ClassCastException when the node evaluates to an Expression; the == and
		// != cases in eval rely on that.
		Value val = (Value) eval (node);
		if (val.isVariable ())
			{
			if (varResult == VAR_PATH)
				{
				Path path = _factory.newPath (val);
				path.setMetaData (val.getMetaData ());
				return path;
				} else if (varResult == VAR_ERROR)
				throw new UserException (_loc.get ("unexpected-var",
					node.value));
			}
		// With VAR_OK a variable is returned unchanged.
		return val;
		}


	/******************************************************************
	* Evaluate the node and get an Expression. If the evaluation
	* results in a value, an equality expression is returned.
	*******************************************************************/
	private Expression getExpression (Node node)
		{
		Object exp = eval (node);
		// A value used where a condition is needed is compared with true, so a bare boolean field
		// active means active == true.
		if (exp instanceof Value)
			return _factory.equal ((Value) exp, _factory.newConstant
				(Boolean.TRUE));
		else
			return (Expression) exp;
		}


	/******************************************************************
	* Build an ordering expression from the given node structure.
	*******************************************************************/
	private Expression addOrdering (Expression exp, Node[] nodes)
		{
		if (nodes == null)
			return exp;

		for (int i = 0; i < nodes.length; i++)
			{
			// Ordering i takes its sort direction from the resolver by position. Each orderBy
			// wraps the previous expression, so orderings apply in array order; variables are
			// refused here.
			Value value = getValue (nodes[i], VAR_ERROR);
			exp = _factory.orderBy (exp, value, _resolver.
				getSortDirection (i));
			}
		return exp;
		}


	/**
	 * Insert the named field into the given path.
	 */
	private void traversePath (Path path, String field)
		{
		// The path's current metadata is the class the field must belong to. A path without
		// metadata, such as one started from a parameter whose type has none, cannot be navigated.
		ClassMetaData meta = path.getMetaData ();
		if (meta == null)
			throw new UserException (_loc.get ("path-no-meta", field));

		FieldMetaData fmd = meta.getField (field);
		if (fmd == null)
			throw new UserException (_loc.get ("no-field", meta, field));

		// When the field's declared type has metadata, the path moves to that class so the next
		// step resolves against it; otherwise the path keeps its current metadata.
		meta = fmd.getDeclaredTypeMetaData ();
		if (meta != null)
			{
			_accessPathMetaDatas.add (meta);
			path.setMetaData (meta);
			}

		path.get (fmd);
		}


	/**
	 * Returns the variable with the given id. If we have not seen this
	 * variable during this query, it's class and metadata are loaded.
	 *
	 * @param id the declared variable name
	 * @param bind whether the variable should be used in a binding call
	 *   such as contains, containsKey and containsValue
	 */
	private Value getVariable (String id, boolean bind)
		{
		// Each name is resolved once per query and later calls return the cached Value, so the
		// bind flag matters only on a variable's first use. A variable first used unbound keeps
		// that unbound instance in a later contains.
		if (_seenVars != null && _seenVars.containsKey (id))
			return (Value) _seenVars.get (id);

		Class type = _resolver.getVariableClass (id);
		if (type == null)
			throw new UserException (_loc.get ("no-var", id));

		// Variables look up their metadata with true as the last argument, whereas casts and
		// parameters pass false and check the result for null.
		ClassMetaData meta = _meta.getRepository ().getMetaData (type, 
			_meta.getPMClassLoader (), true);
		_accessPathMetaDatas.add (meta);

		Value var;
		if (bind)
			var = _factory.newBoundVariable (id, type);
		else
			var = _factory.newUnboundVariable (id, type);
		var.setMetaData (meta);

		if (_seenVars == null)
			_seenVars = new HashMap ();
		_seenVars.put (id, var);
		return var;
		}

	/**
	 * Mark the given variable as bound.
	 */
	private void bind (Value var)
		{
		// Bound state is kept per Value in _boundVars. Because getVariable caches one Value per
		// name, isBound finds that same instance again.
		if (_boundVars == null)
			_boundVars = new HashSet ();
		_boundVars.add (var);
		}

	private boolean isBound (Value var)
		{
		return _boundVars != null && _boundVars.contains (var);
		}


	/**
	 * Returns the parameter with the given id. If we have not seen this
	 * parameter during this query, it's class and metadata are loaded.
	 *
	 * @param id the declared parameter name
	 */
	private Value getParameter (String id)
		{
		if (_seenParams != null && _seenParams.containsKey (id))
			return (Value) _seenParams.get (id);

		Class type = _resolver.getParameterClass (id);
		if (type == null)
			throw new UserException (_loc.get ("no-param", id));

		// A parameter whose type has no metadata gets null metadata and is not added to the access
		// paths.
		ClassMetaData meta = _meta.getRepository ().getMetaData (type, 
			_meta.getPMClassLoader (), false);
		if (meta != null)
			_accessPathMetaDatas.add (meta);

		Value param = _factory.newParameter (id, type);
		param.setMetaData (meta);

		if (_seenParams == null)
			_seenParams = new HashMap ();
		_seenParams.put (id, param);
		return param;
		}


	/**
	 * Precedence of a token on the operator stack.
	 */ 
	private static int stackPrecedence (int token)
		{
		// Drives parse together with inputPrecedence. An operator whose stack value is one above
		// its input value, such as + (11 vs 10) or == (7 vs 6), is left-associative: a - b - c
		// reduces a - b before the second - is shifted. && and & have stack 4 and input 5, so a
		// chain of them is shifted and grouped from the right.
		switch (token)
			{
			case END:
				return 0;
			case NUMBER:
			case ID:
			case STRING:
			case NULL:
			case BOOLEAN:
			case THIS:
			case VARIABLE:
			case PARAMETER:
			case CHARACTER:
				// Operands have stack value 18, above every operator's input value, so each is
				// reduced to nodeStack before the next operator is shifted.
				return 18;
			case DOT:
				return 16;
			case TIMES:
			case DIVIDE_BY:
			case MOD:
			case NOT:
			case CONTAINS:
			case CONTAINS_KEY:
			case CONTAINS_VALUE:
			case CONTAINS_VAR:
			case CONTAINS_KEY_VAR:
			case CONTAINS_VALUE_VAR:
			case EXP_EXTENSION:
			case IS_EMPTY:
				return 13;
			case ADD:
			case SUBTRACT:
				return 11;
			case GREATER:
			case LESS:
			case GREATER_EQUAL:
			case LESS_EQUAL:
				return 9;
			case EQUAL_EQUAL:
			case NOT_EQUAL:
				return 7;
			case CONDITIONAL_AND:
			case LOGICAL_AND:
				return 4;
			case CONDITIONAL_OR:
			case LOGICAL_OR:
				return 3;
			case BITWISE_INVERT:
				return 1;
			// A waiting '(' has the lowest value, so everything inside it is shifted; only a ')'
			// (input 0) reduces down to it.
			case LEFT_PAREN:
				return 0;
			case RIGHT_PAREN:
				return 18;
			case AGGREGATE:
			case VAL_EXTENSION:
				return 17;
			case CAST:
				return 15;
			default:
				return -1;
			}
		}


	/**
	 * Precedence of an incoming token.
	 */
	private static int inputPrecedence (int token)
		{
		switch (token)
			{
			// Operands, prefix NOT and method-like tokens enter at 16, at or above the stack value
			// of '.' and of every binary operator, so they are shifted right after one.
			case NUMBER:
			case ID:
			case STRING:
			case NULL:
			case BOOLEAN:
			case THIS:
			case VARIABLE:
			case PARAMETER:
			case NOT:
			case CONTAINS: // contains() method
			case CONTAINS_KEY:
			case CONTAINS_VALUE:
			case CONTAINS_VAR:
			case CONTAINS_KEY_VAR:
			case CONTAINS_VALUE_VAR:
			case EXP_EXTENSION:
			case VAL_EXTENSION:
			case AGGREGATE:
			case IS_EMPTY:
			case CHARACTER:
				return 16;
			case DOT:
				return 15;
			case TIMES:
			case DIVIDE_BY:
			case MOD:
				return 12;
			case ADD:
			case SUBTRACT:
				return 10;
			case GREATER:
			case LESS:
			case GREATER_EQUAL:
			case LESS_EQUAL:
				return 8;
			case EQUAL_EQUAL:
			case NOT_EQUAL:
				return 6;
			case CONDITIONAL_AND:
			case LOGICAL_AND:
				return 5;
			case CONDITIONAL_OR:
			case LOGICAL_OR:
				return 2;
			// END and ')' enter at 0, forcing every pending operator above the sentinel or the
			// matching '(' to reduce.
			case END:
				return 0;
			case BITWISE_INVERT:
				return 1;
			// '(' enters at 18, the highest stack value, so it is always shifted.
			case LEFT_PAREN:
				return 18;
			case RIGHT_PAREN:
				return 0;
			case CAST:
				return 14;
			default:
				return -1;
			}
		}


	/******************************************************************
	* Simple testing mechanism that parses a filter against the
	* given class name. 
	*******************************************************************/
	public static void main (String[] args) throws Exception
		{
		// Test harness: builds metadata for the class named in args[0] and prints the parse tree
		// of args[1] as nested node elements. The factory is null, so only parse runs and eval
		// never does.
		JDOConfiguration conf = new JDOConfigurationImpl ();
		JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl (conf);
		ClassMetaData meta = repos.getMetaData (Class.forName (args[0]), 
			null, true);

		// In this resolver, names starting with param are parameters and names starting with var
		// are variables. classForName accepts any name, so every (Word) that is neither of those
		// is read as a cast.
		FilterParser parser = new FilterParser (null, new Resolver ()
			{
			public boolean isParameter (String name)
				{
				return name.startsWith ("param");
				}

			public boolean isVariable (String name)
				{
				return name.startsWith ("var");
				}

			public Class getParameterClass (String name)
				{
				return Object.class;
				}

			public Class getVariableClass (String name)
				{
				return Object.class;
				}

			public Class classForName (String name)
				{
				return Object.class;
				}

			public boolean getSortDirection (int orderingIndex)
				{
				return true;
				}

			public FilterListener getFilterListener (String tag)
				{
				return null;
				}

			public AggregateListener getAggregateListener (String tag)
				{
				return null;
				}
			}, meta);
		System.out.println (parser.parse (args[1]));
		}

	/**
	 * A pseudonode representing a mix between a constant value
	 * and a statement in the filter.
	 */
	private static class Node implements Serializable
		{

		/**
		 * The token type.
		 */
		public int type = 0;

		/**
		 * The value of that token, if any.
		 */
		public Object value = null;

		/**
		 * The operator's left branch.
		 */
		public Node left = null;

		/**
		 * The operator's right branch, if any.
		 */
		public Node right = null;

		public String toString ()
			{
			StringBuffer buf = new StringBuffer ();
			toString (buf, 0);
			return buf.toString ();
			}

		/**
		 * Writes the node as an element holding its value and, where present, left and right
		 * children, indented two spaces per level.
		 */
		private void toString (StringBuffer buf, int tabs)
			{
			appendTabs (buf, tabs);
			buf.append ("<node type=\"").append (TYPE_LOOKUP[type]).
				append ("\">\n");
			appendTabs (buf, tabs + 1);
			buf.append ("<value>").append (value).append ("</value>\n");
			if (left != null)
				{
				appendTabs (buf, tabs + 1);
				buf.append ("<left>\n");
				left.toString (buf, tabs + 2);
				appendTabs (buf, tabs + 1);
				buf.append ("</left>\n");
				}
			if (right != null)
				{
				appendTabs (buf, tabs + 1);
				buf.append ("<right>\n");
				right.toString (buf, tabs + 2);
				appendTabs (buf, tabs + 1);
				buf.append ("</right>\n");
				}
			appendTabs (buf, tabs);
			buf.append ("</node>\n");
			}

		private void appendTabs (StringBuffer buf, int tabs)
			{
			for (int i = 0; i < tabs; i++)
				buf.append ("  ");
			}
		}
	}
