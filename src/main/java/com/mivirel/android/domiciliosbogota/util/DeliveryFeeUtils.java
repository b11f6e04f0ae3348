package com.mivirel.android.domiciliosbogota.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates fee rules written as "head|condition:expression|...|L:cap". The text before the first
 * "|" is ignored, and P stands for the input value.
 */
public class DeliveryFeeUtils {
    /**
     * Static and set only when an expression has an L pair, so a later expression without one
     * keeps the earlier cap.
     */
    static double limit = 0;

    public static double evaluate(double value, String expresion) {
        String resultSplit = "";
        String[] arrayList = expresion.split("\\|");
        ArrayList<String> pairs = new ArrayList<String>();
        for (String s : arrayList) {
            // Drops the first segment and also any later segment equal to it.
            if (!s.equals(arrayList[0]))
                pairs.add(s);
        }
        for (String pair : pairs) {
            // All whitespace is removed, so "P >= 100 : P*0.1" reads as "P>=100:P*0.1".
            pair = pair.replaceAll("\\s", "");
            String [] realResult = pair.split(":");
            if(realResult[0].equalsIgnoreCase("L")){
                limit = Double.parseDouble(realResult[1]);
            }else {
                // Every matching pair overwrites resultSplit, so the last matching pair wins. If
                // none matches, resultSplit stays empty and fails to parse as a number.
                if (checkCondition(value, realResult[0]))
                    resultSplit = realResult[1];
            }
        }
        return evaluateArithmetic(value,resultSplit);
    }
    /**
     * Same parsing as evaluate, but the result comes from evaluateArithmeticWithLimit.
     */
    public static double evaluateWithRounding(double value, String expresion) {
        String resultSplit = "";
        String[] arrayList = expresion.split("\\|");
        ArrayList<String> pairs = new ArrayList<String>();
        for (String s : arrayList) {
            if (!s.equals(arrayList[0]))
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
     * "P" alone is always true. Otherwise comparisons are chained with "o" (or) and "y" (and),
     * evaluated left to right with no precedence.
     */
    private static boolean checkCondition(double value, String condition) {
        boolean result =false;
        if(condition.equalsIgnoreCase("P")){
            result = true;
        }else {
            ArrayList<String[]> conditions=new ArrayList<String[]>();
            // "<=" and ">=" precede "<", ">" and "=" in the alternation, so two-character
            // operators are matched whole. A "-" always splits, so operands cannot be negative
            // literals.
            String conectors[] = findAll(condition, "\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
            String elements[] = condition.split("\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
            if (conectors.length > 0) {
                for (int x = 0; x < conectors.length; x++) {
                    String operator = conectors[x];
                    String andOr = "0";
                    // For a connector, the comparison operator is the next match. Example:
                    // "P>1000yP<5000" gives [P,>,1000,0], then [P,<,5000,2]. The third loop pass
                    // fails the bounds check and adds nothing.
                    if (operator.equalsIgnoreCase("o") || operator.equalsIgnoreCase("y")) {
                        andOr = operator.equals("o") ? "1" : "2";
                        operator = conectors[x + 1];
                    }
                    if (x * 2 <= elements.length && x * 2 + 1 <= elements.length) {
                        conditions.add(new String[]{elements[x * 2], operator, elements[(x * 2) + 1], andOr});
                    }
                }
            } else {
                conditions.add(new String[]{elements[0]});
            }

            boolean resultCalc = false, andOr = false;
            for (String[] conjunction : conditions) {
                // The value is substituted as Java prints a double, e.g. 3000 becomes "3000.0".
                conjunction[0] = conjunction[0].replaceAll("P", String.valueOf(value));
                // Keeps the result so far, so it can be combined with this comparison below.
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
                // For value 3000 with the example above: true, then true AND 3000<5000, giving
                // true.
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

    private static double evaluateArithmeticWithLimit(double value, String condition){
        double result = 0, aux = 0;
        ArrayList<String[]> conditions=new ArrayList<String[]>();
        String conectors[] = findAll(condition, "\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        String elements[] = condition.split("\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        if(conectors.length > 0) {
            for (int x = 0; x < conectors.length; x++) {
                String operator = conectors[x];
                if (x * 2 <= elements.length) {
                    if (x * 2 + 1 <= elements.length)
                        conditions.add(new String[]{elements[x * 2], operator, elements[(x * 2) + 1]});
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
                for (String[] conjunction : conditions) {
                    conjunction[0] = conjunction[0].replaceAll("P", String.valueOf(value));
                    aux = Double.parseDouble(conjunction[2]);
                    if (conjunction[1].equals("+"))
                        result = Double.parseDouble(conjunction[0]) + aux;
                    if (conjunction[1].equals("-"))
                        result = Double.parseDouble(conjunction[0]) - aux;
                    if (conjunction[1].equals("*"))
                        result = Math.round(Double.parseDouble(conjunction[0]) * aux);
                    if (conjunction[1].equals("/"))
                        result = Double.parseDouble(conjunction[0]) / aux;
                }
            }
        }
        if(limit > 0 && result > limit){
            return limit;
        }else{
            return aux;
        }
    }
    /**
     * Each operator pair is computed independently and overwrites result, so only the last pair
     * counts. Text with no operator, e.g. "3000", is parsed as a constant.
     */
    private static double evaluateArithmetic(double value, String condition){
        double result = 0;
        ArrayList<String[]> conditions=new ArrayList<String[]>();
        String conectors[] = findAll(condition, "\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        String elements[] = condition.split("\\+|\\*|\\-|\\/|\\<=|\\>=|\\=|\\>|\\<|o|y");
        if(conectors.length > 0) {
            for (int x = 0; x < conectors.length; x++) {
                String operator = conectors[x];
                if (x * 2 <= elements.length) {
                    if (x * 2 + 1 <= elements.length)
                        conditions.add(new String[]{elements[x * 2], operator, elements[(x * 2) + 1]});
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
                for (String[] conjunction : conditions) {
                    conjunction[0] = conjunction[0].replaceAll("P", String.valueOf(value));
                    if (conjunction[1].equals("+"))
                        result = Double.parseDouble(conjunction[0]) + Double.parseDouble(conjunction[2]);
                    if (conjunction[1].equals("-"))
                        result = Double.parseDouble(conjunction[0]) - Double.parseDouble(conjunction[2]);
                    // The multiplier is parsed as a float, and the product is rounded to a whole
                    // number. For value 25000 and "P*0.1": 25000 × 0.1f ≈ 2500.00004, which rounds
                    // to 2500.
                    if (conjunction[1].equals("*"))
                        result = Math.round((Double.parseDouble(conjunction[0]) * Float.parseFloat(conjunction[2])));
                    if (conjunction[1].equals("/"))
                        result = Double.parseDouble(conjunction[0]) / Double.parseDouble(conjunction[2]);
                }
            }
        }
        // A positive limit caps the fee. A limit of 0 means no cap.
        if(limit > 0 && result > limit){
            return limit;
        }else{
            return result;
        }
    }

    /**
     * Returns every match in order, or an empty array when there is none.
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
