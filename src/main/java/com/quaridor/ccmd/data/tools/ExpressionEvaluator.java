/*
 * Evaluates a text expression against an optional JSON context and returns the result as a string.
 * The constructor splits the expression into tokens on parentheses and the shared operator table,
 * and caches the token list per expression text in the session cache. evaluate works on a copy of
 * those tokens. findOperator picks the operator to apply next, or collapses a parenthesised group
 * by evaluating it with a nested evaluator. reduceAtCurrent computes that operator and splices its
 * result back, repeating until one token remains. initOperators must run before instances are
 * built, since tokenizing and operator priority both read the static tables it fills.
 */
package com.quaridor.ccmd.data.tools;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.action2.CacheManager;
import app.action2.JsonData;
import app.ui2.CryptoUtils;
import app.ui2.FieldDefinition;

public class ExpressionEvaluator {
    /**
     * Used as delimiters when splitting and to mark groups in findOperator; index 0 is the opening
     * parenthesis.
     */
    private String[] parenthesis = { "(", ")" };
    /**
     * Passed to ContentUtils.splitByDelimiters as the quote characters.
     */
    private String[] quoteChars = { "'", "\"" };
    private String[] signOperators = { "+", "-" };
    /**
     * These are the first entries of constOperators. With operatorPriority mapping "/" to "*" and
     * "-" to "+", multiplication and division reduce before addition and subtraction.
     */
    private static String[] arithmeticOperators = { "*", "/", "+", "-" };
    /**
     * Appended after the arithmetic and left-unary operators, so their order here sets relative
     * priority: " substr " comes first, "&" reduces before comparisons, comparisons before " && ",
     * " && " before " || ", and " distance_between " last.
     */
    private static String[] allOperators = { " substr ", " stringcontains ", " daysbetween ", " monthsbetween ", "&", "==", "!=", ">=", "<=", "=", ">", "<", "?", " && ", " || ", " distance_between " };
    /**
     * Shared by all instances and empty until initOperators runs. It then holds the full
     * priority-ordered list, which init also uses as delimiters.
     */
    private static String[] constOperators = new String[0];
    /**
     * Operators whose single operand sits to their left, such as " count"; filled by
     * loadLeftUnaryOperators.
     */
    private static List leftUnaryOperators = new ArrayList();
    private String expression;
    /**
     * Variables are resolved against this; evaluateWith swaps it temporarily.
     */
    private JsonData context;
    /**
     * Shared through the session cache with every evaluator of the same text, so it is copied
     * before reducing and never changed in place.
     */
    private List originalTokens;
    /**
     * Working copy that reductions shrink until one token is left.
     */
    private List tokens;
    /**
     * Operator to apply, or -1 when none; set by findOperator and may move one step right inside
     * reduceAtCurrent.
     */
    private int currentIndex;
    /**
     * The last "(" seen before the first ")" after it, and that ")"; -1 when absent. Used to drop
     * parentheses around a just-reduced operation.
     */
    private int openParenIndex;
    private int closeParenIndex;
    
    public ExpressionEvaluator( String expr ) {
        init( expr, null );
    }

    public ExpressionEvaluator( String expr, JsonData ctx ) {
        init( expr, ctx );
    }

    private void reduceAtCurrent() {
        // Stays "'?'" for an operator no branch handles, or for a comparison whose operands fit
        // none of its cases.
        String exprVal = "'?'";
        String op = null;
        String left = "";
        String right = "";
        String leftVal;
        String rightVal;
        double leftNumber = 1;
        double rightNumber = 1;
        boolean leftBoolean = false;
        boolean rightBoolean = false;
        boolean isOpenPairedParen = false;
        boolean isClosePairedParen = false;
        boolean isLeftUnary = false;
        boolean isRightUnary = true;
        boolean isUnary = false;
        boolean isNumeric = false;
        boolean isDate = false;
        int leftIndex = 0;
        int rightIndex = 0;
        if( currentIndex != -1 ) {
            if( currentIndex > 0 ) {
                left = (String)tokens.get( currentIndex - 1 );
            }

            op = ((String)tokens.get( currentIndex )).toLowerCase();

            if( currentIndex < tokens.size() - 1 ) {
                right = (String)tokens.get( currentIndex + 1 );
            }

            isLeftUnary  = isUnaryOperand( left );
            isRightUnary = isUnaryOperand( right );

            // An operator directly to the right becomes the one to apply, as a unary operator
            if( isRightUnary && !leftUnaryOperators.contains( op ) ) {
                // Example: with tokens "3","*","-","2", op "*" sees "-" on its right, so
                // currentIndex moves to "-". Its left is now "*", making it unary, and the negated
                // 2 replaces "-" and "2", leaving "3","*" and that value.
                currentIndex++;
                op = ((String)tokens.get( currentIndex )).toLowerCase();
                if( currentIndex < tokens.size() - 1 ) {
                    right = (String)tokens.get( currentIndex + 1 );
                }
                if( currentIndex > 0 ) {
                    left = (String)tokens.get( currentIndex - 1 );
                }
                isLeftUnary = true;
                isRightUnary = false;
            }

            // Unary when nothing, an operator or a parenthesis lies to the left and an operand
            // lies to the right, so a leading "-" in "- 5" negates 5 instead of subtracting.
            isUnary = ( ( isLeftUnary || left.equals( "" ) ) && !isRightUnary );

            leftVal  = resolveValue( left );
            rightVal = resolveValue( right );
        
            if( leftVal.contains( "|~" ) ) {
                leftVal  = ContentUtils.resolve( leftVal );
            }
            if( rightVal.contains( "|~" ) ) {
                rightVal = ContentUtils.resolve( rightVal );
            }
        
            // Each operand is read every way at once: as a date (null if unparseable), a number (0
            // if not) and a boolean (false if not). The switch then picks the reading that fits
            // the operator.
            Date var1Date = FieldDefinition.parseDate( leftVal, null );
            Date var2Date = FieldDefinition.parseDate( rightVal, null );
            leftNumber    = ContentUtils.toDouble( leftVal , 0 );
            rightNumber   = ContentUtils.toDouble( rightVal, 0 );
            leftBoolean   = ContentUtils.parseBoolean( leftVal, false );
            rightBoolean  = ContentUtils.parseBoolean( rightVal, false );

            // Numeric comparison needs a numeric right side and either a numeric left side or
            // unary form; otherwise == and != compare the strings.
            isNumeric = (( isUnary || ContentUtils.isNumber( leftVal )) && ContentUtils.isNumber( rightVal ) );
            isDate = ((var1Date != null) && (var2Date != null) );
        
            // Catches both format_ and is_format_ operators. The format is found by comparing op
            // with each known format name lowercased, with or without a trailing space, since op
            // was lowercased too.
            boolean isFormatOperator = op.contains( "format_" );
            if( isFormatOperator ) {
                String fmtName = "";
                for( Iterator iterator = FieldDefinition.getFormats().iterator(); iterator.hasNext(); ) {
                    FieldDefinition format = (FieldDefinition) iterator.next();
                    if( op.equals( " format_" + format.getName().toLowerCase() + " " ) ||
                        op.equals( " format_" + format.getName().toLowerCase() ) || 
                        op.equals( " is_format_" + format.getName().toLowerCase() + " " ) ||
                        op.equals( " is_format_" + format.getName().toLowerCase() )) {
                        fmtName = format.getName();
                        break;
                    }
                }
                // When the left operand is empty, exprVal keeps "'?'". When no format matched, it
                // is the left operand unchanged. In both cases fdef stays null, so is_format_
                // yields no boolean.
                FieldDefinition fdef = null;
                if( !TextUtils.isEmpty( leftVal ) ) {
                    if( !TextUtils.isEmpty( fmtName )) {
                        fdef = new FieldDefinition( fmtName );
                        exprVal = new StringBuilder().append("'").append(fdef.formatValue(leftVal)).append("'").toString();
                    } else {
                        exprVal = leftVal;
                    }
                }
                // The answer comes from getDefaultValue of the newly created definition: empty
                // gives "true", anything else "false".
                if(op.contains( "is_format_" ) && (fdef != null)) {
                    if(fdef.getDefaultValue().length() > 0) {
                        exprVal = "false";
                    } else {
                        exprVal = "true";
                    }
                }
            }

            // An exception in any branch, such as a bad number in distance_between or a bad range
            // in substr, becomes the result through its message instead of propagating.
            try {
                // Format operators match no case, so the value computed above is kept.
                switch( op ) {
                    case "+":
                        // In unary form only the right operand is used, so "+ 5" yields 5.
                        exprVal = ( isUnary ? 
                                    ContentUtils.formatDouble( rightNumber ) :
                                    ContentUtils.formatDouble( leftNumber + rightNumber ));
                        break;
                    
                    case "-":
                        exprVal = ( isUnary ? 
                                    ContentUtils.formatDouble( -rightNumber ) : 
                                    ContentUtils.formatDouble( leftNumber - rightNumber ));
                        break;
                    
                    case "*":
                        exprVal = ContentUtils.formatDouble( leftNumber * rightNumber );
                        break;
                        
                    // Division by zero does not throw here: double division gives an infinity or
                    // NaN, which formatDouble then renders.
                    case "/":
                        exprVal = ContentUtils.formatDouble( leftNumber / rightNumber );
                        break;
                    
                    // Both spellings are listed because the token may lack the trailing space. A
                    // left operand containing "{" is parsed as JSON and replaced by its size; any
                    // other value passes through unchanged.
                    case " count":
                    case " count ":
                        if( leftVal != null ) {
                            if( leftVal.contains( "{" )) {
                                JsonData oll = new JsonData( leftVal );
                                exprVal = new StringBuilder().append("").append(oll.size()).toString();
                            } else {
                                exprVal = leftVal;
                            }
                        }
                        break;
                        
                    // Difference from the left date to the right date, through
                    // ContentUtils.dateDifference with unit "d" (monthsbetween uses "mo"). Gives
                    // an empty string when either operand is not a date.
                    case " daysbetween ":
                        if((var1Date != null) && (var2Date != null)) {
                            exprVal = new StringBuilder().append("").append(ContentUtils.dateDifference( "d", var1Date, var2Date)).toString();
                        } else {
                            exprVal = "";
                        }
                        break;
                         
                    case " monthsbetween ":
                        if((var1Date != null) && (var2Date != null)) {
                            exprVal = new StringBuilder().append("").append(ContentUtils.dateDifference( "mo", var1Date, var2Date)).toString();
                        } else {
                            exprVal = "";
                        }
                        break;       
                        
                    // Each operand is read as JSON with latitude and longitude entries. A value
                    // that is not a number makes Double.parseDouble throw, and the catch below
                    // turns that into the result.
                    case " distance_between ":
                        JsonData ld = new JsonData( leftVal );
                        JsonData rd = new JsonData( rightVal );
                        double latitude1 =  Double.parseDouble(ld.getStringOrEmpty("latitude"));
                        double longitude1 = Double.parseDouble(ld.getStringOrEmpty("longitude"));
                        double latitude2 =  Double.parseDouble(rd.getStringOrEmpty("latitude"));
                        double longitude2 = Double.parseDouble(rd.getStringOrEmpty("longitude"));
                        exprVal = new StringBuilder().append("").append(CryptoUtils.earthDistance( latitude1, longitude1, latitude2, longitude2)).toString();
                        break;

                    case "=":
                    case "==":
                        if(isNumeric) {
                            exprVal = ContentUtils.booleanToString( leftNumber == rightNumber);
                        } else {
                            exprVal = ContentUtils.booleanToString( leftVal.equals( rightVal ));
                        }
                        break;
                         
                    case "!=":
                        if(isNumeric) {
                            exprVal = ContentUtils.booleanToString( leftNumber != rightNumber);
                        } else {
                            exprVal = ContentUtils.booleanToString( !leftVal.equals( rightVal ));
                        }
                        break;

                    // Dates are tried before numbers, so two values that both parse as dates
                    // compare chronologically. When neither reading applies and either side is
                    // empty, the result stays "'?'".
                    case ">":
                        if(isDate) {
                            exprVal = ContentUtils.booleanToString( var1Date.after( var2Date ));
                        } else if( isNumeric ) {
                            exprVal = ContentUtils.booleanToString( leftNumber > rightNumber);
                        } else if(!TextUtils.isEmpty( leftVal ) && !TextUtils.isEmpty( rightVal ) ) {
                            exprVal = ContentUtils.booleanToString( leftVal.compareTo( rightVal ) > 0);
                        }
                        break;
                    
                    case "<":
                        if(isDate) {
                            exprVal = ContentUtils.booleanToString( var1Date.before( var2Date ));
                        } else if(isNumeric) {
                            exprVal = ContentUtils.booleanToString( leftNumber < rightNumber);
                        } else if(!TextUtils.isEmpty( leftVal ) && !TextUtils.isEmpty( rightVal ) ) {
                            exprVal = ContentUtils.booleanToString( leftVal.compareTo( rightVal ) < 0);
                        }
                        break;
                    
                    // Unlike > and <, >= and <= never compare as dates; non-numeric values compare
                    // lexicographically with String.compareTo.
                    case ">=":
                        if(isNumeric) {
                            exprVal = ContentUtils.booleanToString( leftNumber >= rightNumber);
                        } else if(!TextUtils.isEmpty( leftVal ) && !TextUtils.isEmpty( rightVal ) ) {
                            exprVal = ContentUtils.booleanToString( leftVal.compareTo( rightVal ) >= 0);
                        }
                        break;
                    
                    case "<=":
                        if(isNumeric) {
                            exprVal = ContentUtils.booleanToString( leftNumber <= rightNumber);
                        } else if(!TextUtils.isEmpty( leftVal ) && !TextUtils.isEmpty( rightVal ) ) {
                            exprVal = ContentUtils.booleanToString( leftVal.compareTo( rightVal ) <= 0);
                        }
                        break;

                    case " stringcontains ":
                    // "?" is a short form of stringcontains: true when the right text occurs in
                    // the left.
                    case "?":
                        exprVal = ContentUtils.booleanToString( leftVal.contains( rightVal ));
                        break;
                    
                    // ContentUtils.parseRange turns the right operand into start and end indices
                    // for a left operand of this length. -99999 marks a missing index, in which
                    // case the result stays "'?'".
                    case " substr ":
                        int leftValLength = leftVal.length();
                        JsonData rangeParams = ContentUtils.parseRange( leftValLength, rightVal );
                        int s = rangeParams.getInt( "start_index", -99999 );
                        int e = rangeParams.getInt( "end_index", -99999 );
                        if( ( s != -99999 ) && ( e != -99999 )) {
                            exprVal = new StringBuilder().append("'").append( leftVal.substring( s, e )).append("'").toString();
                        }
                        break;
                    
                    case " stringlength":
                    case " stringlength ":
                        if( leftVal != null ) {
                            exprVal = ContentUtils.integerToString( leftVal.length() );
                        }
                        break;

                    // Both sides are parsed with false as default, so a non-boolean operand counts
                    // as false. Both operands were already resolved, so nothing is skipped.
                    case " || ":
                        exprVal = ContentUtils.booleanToString(leftBoolean || rightBoolean);
                        break;

                    case " && ":
                        exprVal = ContentUtils.booleanToString(leftBoolean && rightBoolean);
                        break;

                    // Joins the resolved operands and quotes them, so values x and y give 'xy'.
                    case "&":
                        exprVal = "'" + leftVal + rightVal + "'";
                        break;
                }
            } catch( Exception dex ) {
                exprVal = dex.getMessage();
            }

            // Works out the token span the result replaces. Normally this runs from the left
            // operand to the right one; unary form consumes no left operand and a left-unary
            // operator consumes no right operand.
            leftIndex  = currentIndex  - 1;
            rightIndex = currentIndex + 1;
            if( isUnary ) {
                leftIndex  = currentIndex;
            }
            if( leftUnaryOperators.contains( op )) {
                rightIndex--;
            }
            // Parentheses directly around the span are removed with it. For "(","2","+","3",")"
            // with "+" at 2, the span 1..3 widens to 0..4 because "(" is at 0 and ")" at 4, so the
            // whole group becomes the sum.
            if( openParenIndex > -1 ) {
                isOpenPairedParen  = leftIndex - 1 == openParenIndex;
                isClosePairedParen = rightIndex + 1 == closeParenIndex;
                if( isOpenPairedParen && isClosePairedParen ) {
                    leftIndex--;
                    rightIndex++;
                }
            }
        } else {
            // No operator: a single token is kept as is. Otherwise all tokens are resolved and
            // concatenated into one quoted string, which replaces the whole list from index 0.
            if( tokens.size() == 1 ) {
                exprVal = (String)tokens.get( 0 );
            } else {
                String result = "";
                for( Iterator iterator = tokens.iterator(); iterator.hasNext(); ) {
                    String token = (String)iterator.next();
                    result += resolveValue( token );
                }
                exprVal = "'" + result + "'";
            }
            rightIndex = tokens.size() - 1;
        }

        replaceRange( leftIndex, rightIndex, exprVal );
    }
    
    /**
     * Boolean literals are normalised through ContentUtils; any other token goes through variable
     * substitution against context.
     */
    private String resolveValue( String token ) {
        return (ContentUtils.isBooleanValue(token)
                ? ContentUtils.normalizeLiteral(token)
                : substitute( token ));
    }

    /**
     * Evaluates the tokens strictly between the parentheses as a new expression with this
     * context, then replaces the whole group. "()" becomes "true", as an empty expression
     * evaluates to true.
     */
    private void collapseRange( int leftIndex, int rightIndex ) {

        String result = "";

        for( int i = leftIndex + 1; i < rightIndex; i++ ) {
            result += tokens.get( i );
        }

        // The nested evaluator splits the joined text afresh, caching it under that text. Its
        // result then replaces both the parentheses and their contents.
        ExpressionEvaluator evaluator = new ExpressionEvaluator( result, context );
        result = evaluator.evaluate();

        replaceRange( leftIndex, rightIndex, result );
    }

    private void init( String expr, JsonData ctx ) {
        expression = expr;
        context = ctx;

        CacheManager   cm          = CacheManager.Companion.getInstance();
        // Delimiters are the parentheses followed by constOperators, so splitting depends on
        // initOperators having already run.
        String[]       operators   = new String[ constOperators.length + parenthesis.length ];

        System.arraycopy( parenthesis,     0, operators, 0,                     parenthesis.length );
        System.arraycopy( constOperators,  0, operators, parenthesis.length, constOperators.length );

        // Token lists are cached per expression text in the "session" scope. A missing or empty
        // entry makes the text be split and cached again.
        originalTokens = (List) cm.get("session", expr);
        if( originalTokens == null || originalTokens.size() == 0) {
            originalTokens = ContentUtils.splitByDelimiters( expr, null, operators, quoteChars, true);
            CacheManager.Companion.getInstance().put("session", expr, originalTokens);
        }
    }
    
    public static void initOperators() {
        // Order matters: constOperators is built from the left-unary operators, so those must be
        // loaded first.
        loadLeftUnaryOperators();
        loadConstOperators();
    }
    
    private static void loadConstOperators() {
        CacheManager      cm     = CacheManager.Companion.getInstance();
        // A cached, non-empty array is reused; otherwise the array is built and cached.
        constOperators = (String [])cm.get( "session", "constOperators" );
        if((constOperators == null) || (constOperators.length == 0)) {

            if( constOperators == null ) {
                constOperators = new String[ 0 ];
            }

            String[] leftUnaryOperators = (String[]) ExpressionEvaluator.leftUnaryOperators.toArray( new String[ ExpressionEvaluator.leftUnaryOperators.size()] );
            List tempOperators = new ArrayList();
            // Insertion order is priority order, since operatorPriority returns an index into this
            // array: arithmetic first, then left-unary, then the rest.
            Collections.addAll( tempOperators, arithmeticOperators);
            Collections.addAll( tempOperators, leftUnaryOperators);
            Collections.addAll( tempOperators, allOperators);
            String[] operators = (String[]) tempOperators.toArray( new String[ tempOperators.size() ]);
            constOperators = operators;
            CacheManager.Companion.getInstance().put( "session", "constOperators", constOperators);
        }
    }
    
    private static void loadLeftUnaryOperators() {
        CacheManager      cm     = CacheManager.Companion.getInstance();
        // Cached under "LeftUnaryOperators" and rebuilt only when absent or empty.
        leftUnaryOperators = (List)cm.get( "session", "LeftUnaryOperators");
        if( (leftUnaryOperators == null) || ( leftUnaryOperators.size() == 0 )) {
            if( leftUnaryOperators == null ) {
                leftUnaryOperators = new ArrayList();
            }
            leftUnaryOperators.clear();
            // Each operator is registered with and without a trailing space, so either spelling
            // counts as left-unary.
            leftUnaryOperators.add(" stringlength ");
            leftUnaryOperators.add(" stringlength");
            leftUnaryOperators.add(" count ");
            leftUnaryOperators.add(" count");
            // For each known format, lowercased format_ and is_format_ forms are added with a
            // leading space, with and without a trailing one. These match the forms
            // reduceAtCurrent compares op against.
            for( Iterator iterator = FieldDefinition.getFormats().iterator(); iterator.hasNext(); ) {
                FieldDefinition fd = (FieldDefinition) iterator.next();
                String fname = "FORMAT_" + fd.getName();
                fname = fname.toLowerCase();
                leftUnaryOperators.add( " " + fname + " ");
                leftUnaryOperators.add( " " + fname);
                fname = "IS_FORMAT_" + fd.getName();
                fname = fname.toLowerCase();
                leftUnaryOperators.add( " " + fname + " ");
                leftUnaryOperators.add( " " + fname);
            }
            CacheManager.Companion.getInstance().put( "session", "LeftUnaryOperators", leftUnaryOperators);
        }
    }
    
    // True when the token is an operator or a parenthesis, either trimmed or padded with spaces
    private boolean isUnaryOperand( String token ) {
        // The token is checked trimmed first, then padded with one space on each side, so both "*"
        // and a padded entry like " && " are found.
        token = token.trim();
        boolean isOperator = ContentUtils.contains2( constOperators, token );
        boolean isParen    = ContentUtils.contains2( parenthesis, token );
        boolean result     = isOperator || isParen;
        token = new StringBuilder().append(" ").append(token).append(" ").toString();
        isOperator = ContentUtils.contains2( constOperators, token );
        isParen    = ContentUtils.contains2( parenthesis, token );
        result     = result || (isOperator || isParen);
        return result;
    }

    private void replaceRange( int leftIndex, int rightIndex, String newVal ) {
        // Removes tokens from rightIndex down to leftIndex+1, going downward so the lower indices
        // stay valid, then overwrites leftIndex. An index above the list size resets the list to
        // "?". An index equal to the size, such as a missing right operand at the end, is skipped.
        if( leftIndex < rightIndex ) {
            int i = rightIndex;
            for( ; i > leftIndex; i-- ) {
                if( i > tokens.size() ) {
                    tokens.clear();
                    tokens.add( "?" );
                    return;
                }
                if( i <= tokens.size() - 1 ) {
                    tokens.remove( i );
                }
            }
        }
        tokens.set( leftIndex, newVal );
    }

    private String substitute( String token) {
        return substituteVariables( token, "" );
    }
    
    public String evaluate() {
        String result = "";
        // An empty expression evaluates to "true".
        if(expression.equals( "")) {
            result = "true";
        } else {
            // Copied so reductions never alter originalTokens, which the cache shares across
            // evaluators of the same text.
            tokens = new ArrayList( originalTokens );
            while( true ) {
                findOperator();
                reduceAtCurrent();
                if( tokens.size() == 1 ) {
                    result = (String)tokens.get( 0 );
                    break;
                }
            }
            // A final resolve turns a lone variable name or boolean literal into its value.
            result = resolveValue( result );
        }
        return result;
    }
    
    public String evaluateWith( JsonData ctx ) {
        // Runs evaluate with ctx in place of the constructor's context, then puts the earlier
        // context back.
        JsonData saved = context;
        context = ctx;
        String result = evaluate();
        context = saved;
        return result;
    }
    
    public boolean evaluateBoolean() {
        String result = evaluate();
        // Any result that does not parse as a boolean counts as false.
        return ContentUtils.parseBoolean(result, false);
    }

    public String substituteVariables( String variable, String result ) {
        // Resolution is delegated to ContentUtils.resolveVariable with the current context.
        result = ContentUtils.resolveVariable(variable, context);
        return result;
    }

    /**
     * Index in constOperators, lower meaning reduced earlier; -1 for non-operators. "-" shares the
     * index of "+" and "/" that of "*", so "5 - 2 + 1" reduces left to right and gives 4.
     */
    public int operatorPriority( String token ) {
        if( "-".equals( token ) ) {
            token = "+";
        } else if( "/".equals( token ) ) {
            token = "*";
        }
        return ContentUtils.indexOf2( constOperators, token );
    }

    // Collapses parenthesised groups without operators and scans again until an operator is found
    public void findOperator() {
        while( true ) {
            currentIndex  = -1;
            openParenIndex = -1;
            closeParenIndex = -1;
            // priority is not reset at "(", so inside a group only an operator of strictly higher
            // priority than any seen before it becomes current; otherwise the group is collapsed
            // whole. In "a","*","(","b","+","c",")" the "+" loses to "*", so the group is
            // evaluated first. Strict comparison makes the leftmost of equal operators win.
            int priority = 999;
            for( int i = 0; i < tokens.size(); i++ ) {
                String token = (String)tokens.get( i );
                int opratorIndex = operatorPriority( token );
                if(( opratorIndex > -1 ) && ( opratorIndex < priority )) {
                    currentIndex = i;
                    priority   = opratorIndex;
                } else {
                    // Each "(" restarts the group, so the group found is the innermost: the last
                    // "(" before the first ")".
                    if( token.equals( parenthesis[0] )) {
                        openParenIndex = i;
                        currentIndex  = -1;
                    }
                    if( token.equals( parenthesis[1] ) && ( openParenIndex > -1 )) {
                        closeParenIndex = i;
                        break;
                    }
                }
            }
            // collapseRange leaves the group's result as one token, and the loop scans again.
            if(( currentIndex == -1 ) && ( openParenIndex > -1 ) && ( closeParenIndex > -1 )) {
                collapseRange( openParenIndex, closeParenIndex );
            } else {
                return;
            }
        }
    }

    @Override
    public String toString() {
        // Shows the source text in parentheses, such as "(a + b)".
        StringBuilder sb = new StringBuilder();
        sb.append( "(" ).append( expression ).append( ")" );
        return sb.toString();
    }
}
