/*
 * Holds two option lists, banks and prizes, each entry an id paired with a name.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

/**
 * Declares no toString, so printing it gives the default Object form, while each list entry prints
 * its own fields.
 */
public class CreditCardsActivitySearch implements Serializable{
    public List<BankNamesData> bankNames;
    public List<PrizeNamesData> prizeNames;


    /**
     * Inner class: each entry keeps a reference to its enclosing search object and is written
     * along with it when serialized.
     */
    public class BankNamesData  implements Serializable{
        public String bankId;
        public String bankName;

        @Override
        public String toString() {
            return "BankNamesData{" +
                    "bankId='" + bankId + '\'' +
                    ", bankName='" + bankName + '\'' +
                    '}';
        }
    }

    public class PrizeNamesData implements Serializable{
        public String prizeId;
        public String prizeName;

        @Override
        public String toString() {
            return "PrizeNamesData{" +
                    "prizeId='" + prizeId + '\'' +
                    ", prizeName='" + prizeName + '\'' +
                    '}';
        }
    }
}
