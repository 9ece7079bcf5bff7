/*
 * Stand-in for the UHF reader module's SDK: a select mask. Option 4 = EPC bank, 2 = TID, 3 = USER;
 * address and length are in bits; length 0 matches every tag.
 */
package com.calvevia.hcpda.uhf.entity;

public class SelectEntity {

    private int option;
    private int address;
    private int length;
    private String data;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
