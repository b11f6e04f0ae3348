package com.mivirel.android.domiciliosbogota.util;

public class CardValidator {
    /**
     * Ordered to match the indexes getCardType returns, 0 for Visa through 4 for Diner's
     * Club/Carte Blanche.
     */
    private static final String[] cardNames = {"Visa", "Mastercard", "American Express", "En Route"
            , "Diner's CLub/Carte Blanche"};

    /**
     * Determines the card type from the card number
     *
     * @param ccNumber The card number input
     * @return returnResult The card type index (Visa, mastercard, etc...), or -1 if unknown
     */

    public static int getCardType(String ccNumber) {
        int returnResult = -1;

        if (ccNumber == null || ccNumber.isEmpty()) {
            return returnResult;
        }

        // Callers must pass at least four characters: substring(0, 4) throws
        // StringIndexOutOfBoundsException on shorter input, before the numeric check runs.
        String firstOneDigit = ccNumber.substring (0, 1);
        String firstTwoDigits = ccNumber.substring (0, 2);
        String firstThreeDigits = ccNumber.substring (0, 3);
        String firstFourDigits = ccNumber.substring (0, 4);

        if (isNumeric(ccNumber)) {
            if (firstOneDigit.equals("4")) {
                if (ccNumber.length() == 13 || ccNumber.length() == 16) {
                    //VISA
                    returnResult = 0;
                }
            } else if (firstTwoDigits.compareTo("51") >= 0 && firstTwoDigits.compareTo("55") <= 0) {
                if (ccNumber.length() == 16) {
                    //Mastercard
                    returnResult = 1;
                }
            } else if (firstTwoDigits.equals("34") || firstTwoDigits.equals("37")) {
                if (ccNumber.length() == 15) {
                    //American Express
                    returnResult = 2;
                }
            } else if (firstFourDigits.equals("2014") || firstFourDigits.equals("2149")) {
                if (ccNumber.length() == 15) {
                    //En Route
                    returnResult = 3;
                }
            } else if (firstTwoDigits.equals("36") || firstTwoDigits.equals("38")
                    || firstThreeDigits.compareTo("300") >= 0 && firstThreeDigits.compareTo("305") <= 0) {
                if (ccNumber.length() == 14) {
                    //Diner's CLub or Carte Blanche
                    returnResult = 4;
                }
            }
        }
        return returnResult;
    }

    /**
     * Verifies if a String is numeric
     *
     * @param strNum The card number input
     * @return true or false depending the action
     */
    public static boolean isNumeric(String strNum) {
        boolean ret = true;
        try {
            // Any text Double.parseDouble accepts counts as numeric. A null argument throws
            // NullPointerException, which is not caught here.
            Double.parseDouble(strNum);
        }catch (NumberFormatException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
