/*
 * Stand-in for card.io (a card scanner that needs a camera, which there is none of here): the
 * scanned card a scan result carries, as a Parcelable.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth = 0;
    public int expiryYear = 0;
    public String cvv;
    public String postalCode;

    public CreditCard() {
    }

    public CreditCard(String number, int month, int year, String code, String postalCode) {
        this.cardNumber = number;
        this.expiryMonth = month;
        this.expiryYear = year;
        this.cvv = code;
        this.postalCode = postalCode;
    }

    /** The number with every digit but the last four replaced by a bullet. */
    public String getRedactedCardNumber() {
        if (cardNumber == null) {
            return "";
        }
        int shown = Math.min(4, cardNumber.length());
        StringBuilder redacted = new StringBuilder();
        for (int i = 0; i < cardNumber.length() - shown; i++) {
            redacted.append('\u2022');
        }
        return redacted.append(cardNumber.substring(cardNumber.length() - shown)).toString();
    }

    /** True when the month is 1-12 and the expiry month is not before the current month. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return expiryYear > currentYear || (expiryYear == currentYear && expiryMonth >= currentMonth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(postalCode);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            return new CreditCard(source.readString(), source.readInt(), source.readInt(),
                    source.readString(), source.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
