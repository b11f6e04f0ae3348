/*
 * Computes a delivery fee from an order value and a rule string of the form
 * "head|condition:formula|...|L:cap", where P stands for the value. evaluate and
 * evaluateWithRounding use checkCondition to find the last pair whose condition holds. They
 * compute that pair's formula with evaluateArithmetic or evaluateArithmeticWithLimit, then cap the
 * result. The cap lives in the static limit field, which the entry methods reset and set before
 * the arithmetic step reads it.
 */
package com.mivirel.android.domiciliosbogota.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeliveryFeeUtils {
    /**
     * Static; cleared at the start of each evaluation and set when the expression has an L pair.
     */
    static double limit = 0;

    /**
     * Example with value 6000 and "x|P<5000:3000|P>=5000:P*0.1|L:8000": the first segment is
     * dropped and the cap becomes 8000. The second pair matches, and P*0.1 gives 600, below the
     * cap. With value 100000 the formula gives 10000, so the cap of 8000 is returned.
     */
    public static double evaluate(double value, String expresion) {
        String resultSplit = "0";
        limit = 0;
        String[] segments = expresion.split("\\|");
        ArrayList<String> pairs = new ArrayList<String>();
        for (String s : segments) {
            // Drops the first segment, and also any later segment whose text equals it, since the
            // test compares text rather than position.
            if (!s.equals(segments[0]))
                pairs.add(s);
        }
        for (String pair : pairs) {
            // Spaces are stripped before splitting on ":", so "P > 1000 : 3000" reads as condition
            // "P>1000" and formula "3000".
            pair = pair.replaceAll("\\s", "");
            String [] realResult = pair.split(":");
            // An L pair, in either case, only sets the cap and never competes as a condition. Its
            // place in the string does not matter, but with several L pairs the last one wins.
            if(realResult[0].equalsIgnoreCase("L")){
                limit = Double.parseDouble(realResult[1]);
            }else {
                // Every matching pair overwrites resultSplit, so the last matching pair wins. If
                // none matches, the fee is 0.
                if (checkCondition(value, realResult[0]))
                    resultSplit = realResult[1];
            }
        }
        return evaluateArithmetic(value,resultSplit);
    }
    /**
     * Picks the pair the same way as evaluate. Only the arithmetic step differs: the multiplier of
     * a "*" is parsed as a double rather than a float before the product is rounded.
     */
    public static double evaluateWithRounding(double value, String expresion) {
        String resultSplit = "0";
        limit = 0;
        String[] segments = expresion.split("\\|");
        ArrayList<String> pairs = new ArrayList<String>();
        for (String s : segments) {
            if (!s.equals(segments[0]))
                pairs.add(s);
        }
        for (String pair : pairs) {
            pair = pair.replaceAll("\\s", "");
            String [] realResult = pair.split(":");
            if(realResult[0].equalsIgnoreCase("L")){
                limit = Double.parseDouble(realResult[1]);
            }else {
                if (checkCondition(value, realResult[0]))
                    resultSplit = realResult[1];
            }
        }
        return evaluateArithmeticWithLimit(value,resultSplit);
    }

    /**
     * Returns true for the bare condition "P" in either case. Otherwise it splits the text into
     * comparisons joined by "o" (or) and "y" (and). It folds them strictly left to right with no
     * precedence, so "P<100oP>500yP<900" reads as ((P<100 or P>500) and P<900).
     */
    private static boolean checkCondition(double value, String condition) {
        boolean result =false;
        if(condition.equalsIgnoreCase("P")){
            result = true;
        }else {
            ArrayList<String[]> conditions=new ArrayList<String[]>();
            // findAll and split use the same pattern, so operators and operands line up. "<=" and
            // ">=" come before "=", ">" and "<" in the pattern, so each matches as one token.
            String conectors[] = findAll(condition, "\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
            String elements[] = condition.split("\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
            if (conectors.length > 0) {
                for (int x = 0; x < conectors.length; x++) {
                    String operator = conectors[x];
                    String andOr = "0";
                    // For a connector, the comparison operator is the next match, which the loop
                    // then skips; the n-th comparison takes elements 2n and 2n+1. Example:
                    // "P>1000yP<5000" gives [P,>,1000,0], then [P,<,5000,2].
                    if (operator.equalsIgnoreCase("o") || operator.equalsIgnoreCase("y")) {
                        andOr = operator.equals("o") ? "1" : "2";
                        operator = conectors[++x];
                    }
                    // conditions.size() counts the comparisons already built, so n indexes this
                    // comparison's left operand. A comparison whose operands would run past the
                    // end of elements is not added.
                    int n = conditions.size() * 2;
                    if (n + 1 < elements.length) {
                        conditions.add(new String[]{elements[n], operator, elements[n + 1], andOr});
                    }
                }
            } else {
                conditions.add(new String[]{elements[0]});
            }

            boolean resultCalc = false, andOr = false;
            for (String[] conjunction : conditions) {
                // Only the left operand has P replaced, by the value's string form such as 1500.0,
                // so P must stand on the left of each comparison.
                conjunction[0] = conjunction[0].replaceAll("P", String.valueOf(value));
                // A joined comparison first saves the running result in resultCalc, because result
                // is overwritten below before the two are combined.
                if (conjunction[3].equalsIgnoreCase("1")||conjunction[3].equalsIgnoreCase("2")) {
                    andOr = true;
                    resultCalc = result;
                }
                if (conjunction[1].equals("="))
                    result = (Double.parseDouble(conjunction[0]) == Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals(">"))
                    result = (Double.parseDouble(conjunction[0]) > Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals("<"))
                    result = (Double.parseDouble(conjunction[0]) < Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals(">="))
                    result = (Double.parseDouble(conjunction[0]) >= Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals("<="))
                    result = (Double.parseDouble(conjunction[0]) <= Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals("+"))
                    result = (Double.parseDouble(conjunction[0]) > Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals("-"))
                    result = (Double.parseDouble(conjunction[0]) > Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals("*"))
                    result = (Double.parseDouble(conjunction[0]) > Double.parseDouble(conjunction[2])) ? true : false;
                if (conjunction[1].equals("/"))
                    result = (Double.parseDouble(conjunction[0]) > Double.parseDouble(conjunction[2])) ? true : false;
                if (andOr && conjunction[3].equals("2")) {
                    result = resultCalc && result ? true : false;
                }
                if (andOr && conjunction[3].equals("1")) {
                    result = resultCalc || result ? true : false;
                }
            }
        }
        return result;
    }

    /**
     * Evaluates like evaluateArithmetic, with "*" and "/" before "+" and "-", each product rounded
     * to a whole number, and the same cap. The difference is that the multiplier is parsed as a
     * double. Example: value 1000 and "P*2+3000" give 2000 + 3000 = 5000.
     */
    private static double evaluateArithmeticWithLimit(double value, String condition){
        double result = 0, aux = 0;
        ArrayList<String[]> conditions=new ArrayList<String[]>();
        String conectors[] = findAll(condition, "\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        String elements[] = condition.split("\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        if(conectors.length > 0) {
            for (int x = 0; x < conectors.length; x++) {
                String operator = conectors[x];
                if (x < elements.length) {
                    if (x + 1 < elements.length)
                        conditions.add(new String[]{elements[x], operator, elements[x + 1]});
                    else
                        conditions.add(new String[]{conectors[x * 2], operator, "0"});
                }
            }
        }else{
            conditions.add(new String[]{elements[0]});
        }
        if(conditions.size() > 0) {
            if(conditions.get(0).length == 1){
                result = Double.parseDouble(conditions.get(0)[0]);
            }else {
                double term = Double.parseDouble(conditions.get(0)[0].replaceAll("P", String.valueOf(value))), sign = 1;
                for (String[] conjunction : conditions) {
                    aux = Double.parseDouble(conjunction[2].replaceAll("P", String.valueOf(value)));
                    if (conjunction[1].equals("+") || conjunction[1].equals("-")) {
                        result += sign * term;
                        sign = conjunction[1].equals("-") ? -1 : 1;
                        term = aux;
                    }
                    if (conjunction[1].equals("*"))
                        term = Math.round(term * aux);
                    if (conjunction[1].equals("/"))
                        term = term / aux;
                }
                result += sign * term;
            }
        }
        // The cap applies only when an L pair set it above zero. Results at or below the cap,
        // including negative ones, pass unchanged.
        if(limit > 0 && result > limit){
            return limit;
        }else{
            return result;
        }
    }
    /**
     * Operators apply in the usual order: "*" and "/" before "+" and "-", each left to right, and
     * P may stand on either side. Text with no operator, e.g. "3000", is parsed as a constant.
     */
    private static double evaluateArithmetic(double value, String condition){
        double result = 0;
        ArrayList<String[]> conditions=new ArrayList<String[]>();
        String conectors[] = findAll(condition, "\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        String elements[] = condition.split("\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        if(conectors.length > 0) {
            // Each operator becomes a triple of its left operand, itself and its right operand, so
            // "3000+P*2" gives [3000,+,P] and then [P,*,2].
            for (int x = 0; x < conectors.length; x++) {
                String operator = conectors[x];
                if (x < elements.length) {
                    if (x + 1 < elements.length)
                        conditions.add(new String[]{elements[x], operator, elements[x + 1]});
                    else
                        conditions.add(new String[]{conectors[x * 2], operator, "0"});
                }
            }
        }else{
            conditions.add(new String[]{elements[0]});
        }
        if(conditions.size() > 0) {
            if(conditions.get(0).length == 1){
                result = Double.parseDouble(conditions.get(0)[0]);
            }else {
                // term is the product or quotient being built; sign is the "+" or "-" before it.
                double term = Double.parseDouble(conditions.get(0)[0].replaceAll("P", String.valueOf(value))), sign = 1;
                for (String[] conjunction : conditions) {
                    conjunction[2] = conjunction[2].replaceAll("P", String.valueOf(value));
                    // A "+" or "-" adds the finished term, with its sign, into result and starts a
                    // new term from the right operand. Tracing "3000+P*2" with value 1000: term
                    // 3000; "+" adds 3000 and starts term 1000; "*" makes it 2000; the final step
                    // adds it, for 5000.
                    if (conjunction[1].equals("+") || conjunction[1].equals("-")) {
                        result += sign * term;
                        sign = conjunction[1].equals("-") ? -1 : 1;
                        term = Double.parseDouble(conjunction[2]);
                    }
                    if (conjunction[1].equals("*"))
                        term = Math.round((term * Float.parseFloat(conjunction[2])));
                    if (conjunction[1].equals("/"))
                        term = term / Double.parseDouble(conjunction[2]);
                }
                result += sign * term;
            }
        }
        if(limit > 0 && result > limit){
            return limit;
        }else{
            return result;
        }
    }

    /**
     * Returns every non-overlapping match of regex in elements, in order. An input with no match
     * gives an empty array.
     */
    public static String[] findAll(String elements, String regex) {
        ArrayList<String> matches = new ArrayList<String>();

        Matcher m = Pattern.compile(regex).matcher(elements);
        while (m.find()) {
            matches.add(m.group(0));
        }

        return matches.toArray(new String[matches.size()]);
    }
}
