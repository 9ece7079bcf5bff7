/* Stand-in for the UHF reader module's SDK: one tag as seen by an inventory round. */
package com.calvevia.hcpda.uhf.entity;

/**
 * A plain holder filled once per tag by UHFReader, which never sets userHex and sets the TID and
 * reserved values only in TID mode.
 */
public class UHFTagEntity {

    private String ecpHex;
    private String tidHex;
    private String pcHex;
    private String userHex;
    private String reservedHex;
    private int rssi;
    private int ant;
    private int count;

    public String getEcpHex() {
        return ecpHex;
    }

    public void setEcpHex(String ecpHex) {
        this.ecpHex = ecpHex;
    }

    public String getTidHex() {
        return tidHex;
    }

    public void setTidHex(String tidHex) {
        this.tidHex = tidHex;
    }

    public String getPcHex() {
        return pcHex;
    }

    public void setPcHex(String pcHex) {
        this.pcHex = pcHex;
    }

    public String getUserHex() {
        return userHex;
    }

    public void setUserHex(String userHex) {
        this.userHex = userHex;
    }

    public String getReservedHex() {
        return reservedHex;
    }

    public void setReservedHex(String reservedHex) {
        this.reservedHex = reservedHex;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getAnt() {
        return ant;
    }

    public void setAnt(int ant) {
        this.ant = ant;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
