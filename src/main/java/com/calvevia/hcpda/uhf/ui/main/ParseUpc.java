/*
 * Decodes a 96-bit SGTIN EPC given as hex. normalizeEpc trims the text and cuts it to 24 hex
 * digits. parseToGtin14 checks the header, reads the partition to split company prefix from item
 * reference, then builds the 13 GTIN digits and appends a check digit, while
 * parseSerialNumber reads the low 38 bits. Bad input surfaces as IllegalArgumentException, or as
 * NumberFormatException from BigInteger for non-hex text.
 */
package com.calvevia.hcpda.uhf.ui.main;

import java.math.BigInteger;

public class ParseUpc {

    /**
     * Parse SGTIN-96 EPC to GTIN-14
     * 
     * @param epcHex Full EPC HEX string
     * @return GTIN-14 string (14 digits)
     */
    public static String parseToGtin14(String epcHex) {
        epcHex = normalizeEpc(epcHex);
        BigInteger val = new BigInteger(epcHex, 16);
        
        // 1. Verify Header (Top 8 bits)
        int header = val.shiftRight(88).intValue();
        if (header != 0x30) {
            throw new IllegalArgumentException("Not a valid SGTIN-96 EPC");
        }
        
        // 2. Get Partition (Next 3 bits)
        int partition = val.shiftRight(82).intValue() & 0x07;
        
        // Partition table: {companyPrefixBits, itemReferenceBits, companyPrefixDigits, itemReferenceDigits}
        int[][] table = {
            {40, 4, 12, 1}, // 0: Company(12), Item(1)
            {37, 7, 11, 2}, // 1: Company(11), Item(2)
            {34, 10, 10, 3}, // 2: Company(10), Item(3)
            {30, 14, 9, 4}, // 3: Company(9), Item(4)
            {27, 17, 8, 5}, // 4: Company(8), Item(5)
            {24, 20, 7, 6}, // 5: Company(7), Item(6)
            {20, 24, 6, 7}, // 6: Company(6), Item(7)
            {17, 27, 5, 8} // 7: Company(5), Item(8)
        };
        
        // Company and item bits always sum to 44, so the item reference always ends at bit 38,
        // just above the serial. For partition 5, the company sits at bits 58 to 81 and the item
        // at bits 38 to 57.
        int companyBits = table[partition][0];
        int itemBits = table[partition][1];
        
        // 3. Extract Company Prefix
        int compStart = 82 - companyBits;
        BigInteger companyVal = val.shiftRight(compStart).and(BigInteger.ONE.shiftLeft(companyBits).subtract(BigInteger.ONE));
        
        // 4. Extract Item Reference
        int itemStart = 82 - companyBits - itemBits;
        BigInteger itemVal = val.shiftRight(itemStart).and(BigInteger.ONE.shiftLeft(itemBits).subtract(BigInteger.ONE));
        
        // 5. Concatenate: indicator digit (first of the Item Reference) + Company + rest of the
        // Item Reference. Each field is zero-padded to its partition's digit count, so the 13
        // digits keep their leading zeros: company 0614141 and item 012345 give 0061414112345.
        String itemStr = String.format("%0" + table[partition][3] + "d", itemVal);
        String prefixStr = itemStr.charAt(0)
                + String.format("%0" + table[partition][2] + "d", companyVal) + itemStr.substring(1);
        
        // 6. Calculate Check Digit
        int checkDigit = calculateUPCCheckDigit(prefixStr);
        
        // 7. Return GTIN-14
        return prefixStr + checkDigit;
    }

    /**
     * Weights the digits at even indexes by 3 and the rest by 1, so the last of an odd count of
     * digits gets 3. For 03600029145 the sum is 51 + 13 = 64, giving (10 - 4) % 10 = 6.
     */
    private static int calculateUPCCheckDigit(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            int digit = data.charAt(i) - '0';
            if (i % 2 == 0) { // Odd positions (1st, 3rd, 5th...)
                sum += digit * 3;
            } else { // Even positions
                sum += digit;
            }
        }
        return (10 - (sum % 10)) % 10;
    }

    /**
     * Parse Serial Number from EPC
     * 
     * @param epcHex Full EPC HEX string
     * @return Serial Number string
     */
    public static String parseSerialNumber(String epcHex) {
        epcHex = normalizeEpc(epcHex);
        BigInteger val = new BigInteger(epcHex, 16);
        
        // SGTIN-96 structure: Serial number occupies the least significant 38 bits of EPC bank
        int serialBits = 38;
        
        BigInteger mask = BigInteger.ONE.shiftLeft(serialBits).subtract(BigInteger.ONE);
        BigInteger serialVal = val.and(mask);
        
        // The largest 38-bit value has 12 decimal digits, so the padding never has to truncate.
        String serial = serialVal.toString();
        // Pad with zeros to 12 digits
        while (serial.length() < 12) {
            serial = "0" + serial;
        }
        
        return serial;
    }

    private static String normalizeEpc(String epcHex) {
        if (epcHex == null) {
            throw new IllegalArgumentException("EPC is null");
        }
        epcHex = epcHex.trim().replace(" ", "");
        // SGTIN-96 struct is 96 bits -> 12 bytes -> 24 hex characters
        if (epcHex.length() < 24) {
            throw new IllegalArgumentException("EPC shorter than 96 bits");
        }
        // Characters past the first 24 are dropped without any check.
        return epcHex.substring(0, 24);
    }

    public static void main(String[] args) {
        String epc = "30340BDCA8461256D1415FBC";
        
        String gtin14 = parseToGtin14(epc);
        System.out.println("GTIN-14: " + gtin14);
        
        String serial = parseSerialNumber(epc);
        System.out.println("Serial:  " + serial);
    }
}
